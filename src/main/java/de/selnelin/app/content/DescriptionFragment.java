/*
 * Renders the description HTML of one media item into the screen's WebView. The item is loaded
 * from the cache by the fragment's item id in onActivityCreated, when the inflated view exists.
 */
package de.selnelin.app.content;

import android.os.Bundle;
import android.webkit.WebView;

import de.selnelin.app.R;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseFragment;

import brimebex.Media;

public class DescriptionFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.screen_content_description;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Media media = getCacheSession().getMediaDao().load(getItemId());
        AppUtils.loadHtml((WebView) getView().findViewById(R.id.Wv),
                media.getDescription());

    }
}
