/*
 * Lists every cached About entry in ascending Sorting order and opens the tapped one in
 * AboutActivity. loadData fills the list synchronously from the cache through createEmptyList,
 * which, despite its name, returns all entries.
 */
package de.selnelin.app.content;

import android.content.Intent;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.Content;

import java.util.ArrayList;
import java.util.List;

import brimebex.About;
import brimebex.AboutDao;

public class AboutListFragment extends ContentListFragment {

    @Override
    protected void onItemClick(View v, int position, Content item) {
        openAbout(v, position, item);
    }

    @Override
    protected void loadData() {
        setItems(createEmptyList());
    }

    @Override
    protected List<Content> createEmptyList() {
        List<Content> result = new ArrayList<>();
        List<About> abouts = getCacheSession().getAboutDao()
                .queryBuilder()
                .orderAsc(AboutDao.Properties.Sorting)
                .list();
        // The entries are copied one by one because a List<About> cannot be assigned to a
        // List<Content>, even though each About is added as a Content.
        for (About about : abouts) {
            result.add(about);
        }
        return result;
    }

    protected void openAbout(View v, int position, Content content) {
        Intent i = createIntent(AboutActivity.class, content);
        // The row's Cv view is the shared element that animates into the new activity under the
        // transition_screen name.
        startActivityWithSharedView(i, v.findViewById(R.id.Cv), R.string.transition_screen);
    }
}
