/*
 * Displays one About entry. It loads the entry by the id the activity was started with, puts its
 * title in the action bar and renders its description HTML in a WebView. The dialog and selection
 * callbacks required by WalkBaseActivity do nothing here.
 */
package de.selnelin.app.content;

import android.os.Bundle;
import android.webkit.WebView;

import de.selnelin.app.R;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.WalkBaseActivity;

import brimebex.About;

public class AboutActivity extends WalkBaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onDialogOk(int requestId) {

    }

    @Override
    protected void onSelect(int requestId, long code) {

    }

    @Override
    protected void onDeselect(int requestId, long code) {

    }

    @Override
    protected void onErrorDismissed(int requestId) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id must match an existing row, because the title and description are read from the
        // result without a null check.
        About about = getSession().getAboutDao().load(getItemId());
        getSupportActionBar().setTitle(about.getTitle());
        AppUtils.loadHtml((WebView) findViewById(R.id.Wv), about.getDescription());
    }
}
