/*
 * One tour page that shows an array of drawable images one at a time. The array comes from the
 * "param1" argument set in newInstance or, after recreation, from the saved instance state. Each
 * tap advances to the next image, loaded with Picasso, and a tap on the last image calls the
 * host's onNextPage. The host context must implement TourCallback, which onAttach enforces.
 */
package de.selnelin.app.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import de.selnelin.app.App;
import de.selnelin.app.R;

public class TourPageFragment extends Fragment implements View.OnClickListener {

    private TourPageFragment.TourCallback callback;
    private int[] pageImages;
    private ImageView pageImageView;
    /**
     * Not saved in the instance state, so a recreated fragment starts again at its first image.
     */
    private int pageIndex = 0;

    /**
     * Instance field built from the class name, used only as the saved-state key for the image
     * array.
     */
    private final String stateKey = getClass().getName() + "drawables";

    public static TourPageFragment newInstance(int[] pageImages) {
        TourPageFragment fragment = new TourPageFragment();
        Bundle args = new Bundle();
        args.putIntArray("param1", pageImages);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the creation arguments.
        if (savedInstanceState != null){
            pageImages = savedInstanceState.getIntArray(stateKey);
        } else{
            if (getArguments() != null){
                pageImages = getArguments().getIntArray("param1");
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(stateKey, pageImages);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tour_page, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here because the view exists only after onCreateView has returned.
        pageImageView = (ImageView) getView().findViewById(R.id.Iv);
        pageImageView.setOnClickListener(this);
        showCurrentImage();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the callback fails at attach time with a message
            // naming the context.
            callback = (TourPageFragment.TourCallback)context;
        } catch (ClassCastException e){
            throw new ClassCastException(context.toString()
                    + " must implement TourCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment holds no reference to a departed activity.
        callback = null;
    }

    @Override
    public void onClick(View view) {
        // With 4 images, taps at indices 0, 1 and 2 advance to the next image; a tap at index 3
        // asks the host for the next page.
        if (pageIndex<pageImages.length-1){
            pageIndex++;
            showCurrentImage();
        } else {
           callback.onNextPage();
        }
    }

    private void showCurrentImage(){
        int imageDrawableId = pageImages[pageIndex];
        // fit with centerInside scales the image to the view's bounds while keeping its aspect
        // ratio.
        Picasso.with(App.context)
                .load(imageDrawableId)
                .fit()
                .centerInside()
                .into(pageImageView);
    }

    /**
     * Implemented by the hosting activity to move to the next tour page.
     */
    public interface TourCallback {
        void onNextPage();
    }
}
