/*
 * Plays one video whose URI string is the fragment's item argument, in a VideoView with a
 * MediaController for playback controls. onActivityCreated assigns the view, and the lifecycle
 * callbacks then start, resume, pause and stop playback, so the field has to be set before onStart
 * runs.
 */
package de.selnelin.app.content;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.util.BaseFragment;

public class VideoFragment extends BaseFragment {
    private VideoView videoView;

    @Override
    public int getLayoutId() {
        return R.layout.screen_content_video;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        videoView = (VideoView) getView().findViewById(R.id.Vv);
        MediaController controller = new MediaController(App.context);
        // Anchoring the controller to the VideoView positions its playback controls over the
        // video.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(getItemArg()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Playback begins each time the fragment becomes visible, without waiting for a tap on the
        // controls.
        videoView.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        videoView.resume();
    }

    @Override
    public void onPause() {
        // Playback is paused before the superclass call, so it stops as soon as the fragment
        // leaves the foreground.
        videoView.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        videoView.stopPlayback();
        super.onStop();
    }
}
