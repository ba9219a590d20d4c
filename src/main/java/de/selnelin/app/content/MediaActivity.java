/*
 * Shows one media item with a description tab and a second tab holding an image or a video.
 * onCreate marks the item read, titles the action bar, builds both fragments, labels the second
 * tab and hands fragments, screens and tab buttons to bindTabs in matching order.
 */
package de.selnelin.app.content;

import android.os.Bundle;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.Screen;
import de.selnelin.app.util.WalkBaseActivity;
import de.selnelin.app.views.Tab;

import brimebex.Media;

public class MediaActivity extends WalkBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_media;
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
        // The item counts as read as soon as it is opened, before its data is loaded.
        Persistence.setRead(getItemId());
        Media media = getSession().getMediaDao().load(getItemId());
        getSupportActionBar().setTitle(media.getTitle());

        BaseFragment descriptionFragment = BaseFragment.createFragment(Screen.CONTENT_DESCRIPTION)
                .withItem(getItemId());
        BaseFragment contentFragment;
        Screen secondScreen;
        int tabTitle;

        // For NONE the header and tabs are hidden and the description is shown at once, then
        // control falls into the IMAGE case, so the content fragment, screen and tab title are
        // still assigned and bindTabs still runs behind hidden tabs. Any other type returns early
        // with only the title set.
        switch (media.getType()) {
            case NONE:
                findViewById(R.id.IvHeader).setVisibility(View.GONE);
                findViewById(R.id.LlTabs).setVisibility(View.GONE);
                showFragment(descriptionFragment);
                // no break: continues with the image tab setup
            case IMAGE:
                contentFragment = BaseFragment.createFragment(Screen.CONTENT_IMAGE);
                secondScreen = Screen.CONTENT_IMAGE;
                tabTitle = R.string.image;
                break;
            case VIDEO:
                contentFragment = BaseFragment.createFragment(Screen.CONTENT_VIDEO);
                secondScreen = Screen.CONTENT_VIDEO;
                tabTitle = R.string.video;
                break;
            default:
                return;
        }

        ((Tab) findViewById(R.id.BContent)).setText(tabTitle);
        // The media's content link becomes the content fragment's item argument, which that
        // fragment reads as its image address or video URI.
        contentFragment.withItem(media.getContentLink());

        // Index 0 of both arrays goes with BDescription and index 1 with BContent, so the two
        // arrays and the button ids must stay in the same order.
        bindTabs(new BaseFragment[]{descriptionFragment, contentFragment},
                new Screen[]{Screen.CONTENT_DESCRIPTION, secondScreen},
                R.id.BDescription, R.id.BContent);
    }
}
