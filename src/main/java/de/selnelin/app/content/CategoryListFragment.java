/*
 * Shows the media items of one category and opens a tapped item in MediaActivity.
 * onActivityCreated takes the category from the fragment's item argument and sets it as the
 * toolbar title. The query in createEmptyList filters on that stored field, so loading has to come
 * after onActivityCreated.
 */
package de.selnelin.app.content;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.Content;

import java.util.ArrayList;
import java.util.List;

import brimebex.Media;
import brimebex.MediaDao;

public class CategoryListFragment extends ContentListFragment {
    private String category;

    @Override
    protected void onItemClick(View v, int position, Content item) {
        openMedia(v, position, item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        category = getItemArg();
        getMainActivity().getToolbar().setTitle(category);
    }

    @Override
    protected void loadData() {
        setItems(createEmptyList());
    }

    @Override
    protected List<Content> createEmptyList() {
        List<Content> result = new ArrayList<>();
        // Keeps only this category's items that are not hidden in the pool. They are sorted by
        // Sorting, then Category, then Title, so items with equal Sorting values fall back to
        // alphabetical title order.
        List<Media> medias = getCacheSession().getMediaDao()
                .queryBuilder()
                .where(MediaDao.Properties.Category.eq(category))
                .where(MediaDao.Properties.HiddenInPool.eq(false))
                .orderAsc(MediaDao.Properties.Sorting)
                .orderAsc(MediaDao.Properties.Category)
                .orderAsc(MediaDao.Properties.Title)
                .list();
        // Copied item by item because List<Media> is not assignable to List<Content>.
        for (Media media : medias) {
            result.add(media);
        }
        return result;
    }

    protected void openMedia(View v, int position, Content content) {
        Intent i = createIntent(MediaActivity.class, content);
        startActivityWithSharedView(i, v.findViewById(R.id.Cv), R.string.transition_screen);
    }
}
