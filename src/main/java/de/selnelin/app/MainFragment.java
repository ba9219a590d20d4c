/*
 * Shows a splash image on the main screen and, when it is tapped, opens the cached About entry
 * titled "Deutscher Wanderverband" in AboutActivity with a shared-element transition. Picasso
 * loads the drawable once the view exists. The tap handler queries the cache anew on each tap, so
 * it starts working as soon as that entry has been stored, even if the image was shown earlier.
 */
package de.selnelin.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import de.selnelin.app.content.AboutActivity;
import de.selnelin.app.util.BaseFragment;

import brimebex.About;
import brimebex.AboutDao;

public class MainFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.screen_main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lookup happens here rather than in onCreate because a fragment's view does not exist
        // until onCreateView has run.
        final ImageView imageView = (ImageView) getView().findViewById(R.id.Iv);
        Picasso.with(App.context)
                .load(R.drawable.ladescreen22)
                .fit()
                .centerInside()
                .into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title match decides which About row is opened. If no cached row has this
                // title the query yields null.
                About item = getCacheSession().getAboutDao()
                        .queryBuilder()
                        .where(AboutDao.Properties.Title.eq("Deutscher Wanderverband"))
                        .unique();
                // A null result means the entry is not cached yet, so a waiting message is shown
                // instead of starting an activity without data.
                if (item == null) {
                    showToast(R.string.warten);
                } else {
                    Intent intent = createIntent(AboutActivity.class, item);
                    startActivityWithSharedView(intent, imageView, R.string.transition_screen);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
