/*
 * Builds the info pool list from all media not hidden in the pool, in Sorting, Category, Title
 * order. Uncategorized items (category "-") appear one by one, and every other non-empty category
 * appears once, represented by its first item in that order. A row shows the item title for
 * uncategorized items and the category name otherwise. Tapping an uncategorized row opens
 * MediaActivity; tapping a category row replaces this fragment with the per-category list.
 */
package de.selnelin.app.content;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.selnelin.app.App;
import de.selnelin.app.MainMenuItem;
import de.selnelin.app.R;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.BaseListFragment;
import de.selnelin.app.util.Screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import brimebex.Media;
import brimebex.MediaDao;

public class MediaListFragment extends BaseListFragment<Media> {

    @Override
    protected ItemViewHolder createViewHolder(View view) {
        return createHolder(view);
    }

    @Override
    protected void onItemClick(View v, int position, Media item) {
        openItem(v, position, item);
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_info_pool;
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.item_content;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(App.context, LinearLayoutManager.VERTICAL, false);
    }

    protected MediaHolder createHolder(View view) {
        return new MediaHolder(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getMainActivity().getToolbar().setTitle(MainMenuItem.INFO_POOL.getTitleRes());
    }

    @Override
    protected void loadData() {
        setItems(createEmptyList());
    }

    @Override
    protected List<Media> createEmptyList() {
        // Holds the categories that already have a row, so later items of the same category are
        // skipped.
        Set<String> categories = new HashSet<>();
        List<Media> items = getCacheSession().getMediaDao()
                .queryBuilder()
                .where(MediaDao.Properties.HiddenInPool.eq(false))
                .orderAsc(MediaDao.Properties.Sorting)
                .orderAsc(MediaDao.Properties.Category)
                .orderAsc(MediaDao.Properties.Title)
                .list();
        List<Media> result = new ArrayList<>();
        // "-" marks uncategorized items; other categories appear once each
        for (Media item : items) {
            // Example: for items A("-"), B("Birds"), C("Birds"), D(""), A is kept as
            // uncategorized, B is kept as the Birds row, C is dropped because Birds is already in
            // the set, and D is dropped because its category is empty.
            if (item.getCategory().equals("-")) {
                result.add(item);
            } else if (!categories.contains(item.getCategory()) && !item.getCategory().isEmpty()) {
                categories.add(item.getCategory());
                result.add(item);
            }
        }
        return result;
    }

    protected void openItem(View v, int position, Media item) {

        // The same "-" test as in createEmptyList and bindItem, so a row labelled with a title
        // opens that item and a row labelled with a category opens the category.
        if (item.getCategory().equals("-")) {
            startActivityWithSharedView(createIntent(MediaActivity.class, item), v.findViewById(R.id.Cv),
                    R.string.transition_screen);
        } else {
            // The category string goes along as the item argument of the per-category screen.
            replaceFragment(BaseFragment
                    .createFragment(Screen.MEDIA_PER_CATEGORY)
                    .withItem(item.getCategory()));
        }
    }

    private class MediaHolder extends ItemViewHolder {

        private TextView titleView;

        private MediaHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.TvTitle);
        }

        @Override
        protected void bindItem(int position, Media item) {
            // Uncategorized rows show their own title; category rows show the category name
            // instead of the representative item's title.
            if (item.getCategory().equals("-")) {
                titleView.setText(item.getTitle());
            } else {
                titleView.setText(item.getCategory());
            }
        }

    }
}
