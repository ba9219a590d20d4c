/*
 * Displays one image whose address is the fragment's item argument, passing a placeholder drawable
 * to AppUtils.loadImage. The fragment's root view itself is cast to ImageView, so the layout's
 * root must be an ImageView.
 */
package de.selnelin.app.content;

import android.os.Bundle;
import android.widget.ImageView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseFragment;

public class ImageFragment extends BaseFragment {
    @Override
    public int getLayoutId() {
        return R.layout.screen_content_image;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppUtils.loadImage(getItemArg(), (ImageView) getView(), R.drawable.placeholder, App.context);
    }
}
