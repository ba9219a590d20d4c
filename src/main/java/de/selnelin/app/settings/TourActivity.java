/*
 * A guided tour made of four pages in a pager that cannot be swiped, each page a TourPageFragment
 * cycling through its own images. A fragment that reaches its last image calls onNextPage here,
 * which advances the pager and shows the back button. The close button finishes the activity and
 * the back button returns to the first page. Opening the tour stores "tour_showed" as true in the
 * app's shared preferences.
 */
package de.selnelin.app.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.util.CustomViewPager;
import de.selnelin.app.util.WalkBaseActivity;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class TourActivity extends WalkBaseActivity implements View.OnClickListener, TourPageFragment.TourCallback {

    private CustomViewPager viewPager;
    private View backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.BClose).setOnClickListener(this);
        backBtn = findViewById(R.id.BBack);
        backBtn.setOnClickListener(this);
        // Hidden at start because the tour opens on its first page.
        backBtn.setVisibility(View.GONE);
        viewPager = (CustomViewPager) findViewById(R.id.Vp);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        List<int[]> pageDrawables = createTourPages();

        TourPagerAdapter adapter = new TourPagerAdapter(pageDrawables, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // With swiping off, the page changes only through onNextPage and the back button.
        viewPager.setPagingEnabled(false);
        indicator.setViewPager(viewPager);

        SharedPreferences sharedPref = Persistence.getSharedPreferences();
        // Set as soon as the tour opens, not when it is finished.
        sharedPref.edit().putBoolean("tour_showed", true).commit();
    }

    /**
     * Each array is one page's image sequence, in display order; the pages hold 4, 5, 5 and 1
     * images.
     */
    private List<int[]> createTourPages() {
        int[] tour1 = {R.drawable.t1_1,R.drawable.t1_2,R.drawable.t1_3,R.drawable.t1_4};
        int[] tour2 = {R.drawable.t2_1,R.drawable.t2_2,R.drawable.t2_3,R.drawable.t2_4,R.drawable.t2_5};
        int[] tour3 = {R.drawable.t3_1,R.drawable.t3_2,R.drawable.t3_4,R.drawable.t3_5,R.drawable.t3_6};
        int[] tour4 = {R.drawable.t4_1};
        List<int[]> result = new ArrayList<int[]>();
        result.add(tour1);
        result.add(tour2);
        result.add(tour3);
        result.add(tour4);
        return result;
    }

    @Override
    protected void onSelect(int position, long id) {

    }

    @Override
    protected void onDeselect(int position, long id) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tour;
    }

    @Override
    protected void onDialogOk(int requestCode) {

    }

    @Override
    protected void onErrorDismissed(int dialogId) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.BClose:
                finish();
                break;
            case R.id.BBack:
                // Jumps back to the first page with animation; the fragments keep their own image
                // positions.
                viewPager.setCurrentItem(0,true);
                backBtn.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNextPage() {
        // Example: when page 0's last image is tapped, currentItem becomes 1, the pager scrolls
        // there and the back button appears.
        int currentItem = viewPager.getCurrentItem();
        if (currentItem < viewPager.getAdapter().getCount()){
            currentItem++;
            viewPager.setCurrentItem(currentItem, true);
        }
        if (currentItem > 0){
            backBtn.setVisibility(View.VISIBLE);
        } else {
            backBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one TourPageFragment per position, passing that page's image array.
     */
    private static class TourPagerAdapter extends FragmentPagerAdapter {

        private List<int[]> pageImageSets;

        public TourPagerAdapter(List<int[]> pageDrawables, FragmentManager fm) {
            super(fm);
            pageImageSets = pageDrawables;
        }

        @Override
        public int getCount() {
            return pageImageSets.size();
        }

        @Override
        public Fragment getItem(int position) {
            return TourPageFragment.newInstance(pageImageSets.get(position));
        }
    }

}
