/*
 * Shows one badge from the cache database, with its name, description and large image, and offers
 * close and share buttons. The badge is found by the item id that BaseActivity read from the saved
 * state or the intent. Share sends an ACTION_SEND intent through a chooser. It carries the image
 * URL as the stream, the app name as title and subject, and the name and description as text.
 */
package de.selnelin.app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.selnelin.app.R;
import de.selnelin.app.model.Database;

import brimebex.Badge;

public class BadgeActivity extends BaseActivity implements View.OnClickListener {

    private Badge badge;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_badge;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is set by super.onCreate, so that call must come first. It is null when the
        // intent had no "item" extra or a negative one.
        badge = Database.getInstance(getApplicationContext()).getCache().getBadgeDao().load(getItemId());
        ((TextView) findViewById(R.id.TvTitle)).setText(badge.getName());
        ((TextView) findViewById(R.id.TvDescription)).setText(badge.getDescription());
        // The badge's image path is appended to the shared base URL, and the placeholder drawable
        // is handed to the loader.
        AppUtils.loadImage(AppGlobals.baseUrl + badge.getImgL(), (ImageView) findViewById(R.id.Iv), R.drawable.placeholder, this);
        findViewById(R.id.BClose).setOnClickListener(this);
        findViewById(R.id.BShare).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BClose:
                finish();
                return;

            case R.id.BShare:
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The stream extra is the same remote URL the screen loaded, not a local file.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(AppGlobals.baseUrl + badge.getImgL()));
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, badge.getName() + "\n" + badge.getDescription());
                startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
                return;

            default:
                return;
        }
    }
}
