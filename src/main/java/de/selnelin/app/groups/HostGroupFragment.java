/*
 * Collects a route, a walk mode and an optional image for a group whose title arrives in the
 * fragment arguments, and keeps these choices through recreation of the fragment. Routes come back
 * from NewRouteActivity or SelectRouteActivity through onActivityResult, which sets
 * selectedRouteId and isNewRoute. refreshRouteView then loads that route from the queue or the
 * cache database and, if the user picked no image, shows the route's image. onViewCreated restores
 * the fields before onActivityCreated binds the views and reads them. createGroup inserts the
 * group into the local upload queue, starts UploadService and passes the group to the main
 * activity with result code 6037.
 */
package de.selnelin.app.groups;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.routes.NewRouteActivity;
import de.selnelin.app.service.UploadService;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseFragment;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.NetworkUtils;
import de.selnelin.app.util.PhotoProvider;

import java.io.IOException;
import java.util.Date;

import brimebex.Group;
import brimebex.Route;

/**
 * Lets the user host a new group with a route, a walk mode and an image.
 */
public class HostGroupFragment extends BaseFragment implements View.OnClickListener {

    private Uri selectedImageUri;
    private RadioGroup walkModeGroup;
    private ImageView photoView;
    private TextView routeTitleView;
    /**
     * This is the default walk mode button. On recreation it is replaced by the saved checked id,
     * and the matching RadioButton is checked in onViewCreated.
     */
    private int selectedWalkModeId = R.id.RbFree;
    private boolean imageSelected;
    private String groupName;
    /**
     * All bundle keys are prefixed with the class's simple name.
     */
    private final String radioButtonStateKey = getClass().getSimpleName() + "selected_radio_button";
    private final String imageStateKey = getClass().getSimpleName() + "selected_image";
    private final String imageSelectedStateKey = getClass().getSimpleName() + "image_selected";
    private final String newRouteStateKey = getClass().getSimpleName() + "new route";
    private final String routeStateKey = getClass().getSimpleName() + "selected_route";
    private final String hostNameStateKey = getClass().getSimpleName() + "host_name";

    /**
     * A value of 0 means no route has been chosen: createGroup refuses to create at 0, and
     * refreshRouteView only loads ids above 0.
     */
    private long selectedRouteId;
    /**
     * True when the route was recorded as a new one. It is then read from the queue database
     * instead of the cache, and createGroup links it by routeId and updates its status instead of
     * setting copyRouteId.
     */
    private boolean isNewRoute;

    @Override
    public int getLayoutId() {
        return R.layout.screen_host_group;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view = getView();
        setupImagePicker(view);
        view.findViewById(R.id.BNewRoute).setOnClickListener(this);
        view.findViewById(R.id.BSelectRoute).setOnClickListener(this);
        view.findViewById(R.id.BCreateGroup).setOnClickListener(this);
        view.findViewById(R.id.CvInfo).setOnClickListener(this);
        photoView = (ImageView) view.findViewById(R.id.Iv);
        routeTitleView = (TextView) view.findViewById(R.id.TvRoute);
        walkModeGroup = (RadioGroup) view.findViewById(R.id.RgWalkMode);

        // The placeholder is set first and replaced only when an image was chosen before
        // recreation; otherwise refreshRouteView may load the route's image.
        photoView.setImageResource(R.drawable.placeholder_photo);
        if (imageSelected) {
            AppUtils.loadImage(selectedImageUri, photoView, R.drawable.placeholder_photo, App.context);
        }
        // groupName is already set here because onViewCreated runs before onActivityCreated.
        getActionBar().setTitle(groupName);
        refreshRouteView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state takes priority over the arguments so that choices made before a
        // configuration change survive.
        if (savedInstanceState != null) {
            groupName = savedInstanceState.getString(hostNameStateKey);
            selectedWalkModeId = savedInstanceState.getInt(radioButtonStateKey);
            selectedImageUri = Uri.parse(savedInstanceState.getString(imageStateKey));
            imageSelected = savedInstanceState.getBoolean(imageSelectedStateKey);
            selectedRouteId = savedInstanceState.getLong(routeStateKey);
            isNewRoute = savedInstanceState.getBoolean(newRouteStateKey);
        }
        else {
            Bundle arguments = getArguments();
            // Without saved state, the group title is read from the "item" argument.
            groupName = arguments.getString("item");
        }

        ((RadioButton)view.findViewById(selectedWalkModeId)).setChecked(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(hostNameStateKey, groupName);
        // The checked id is read from the RadioGroup at save time, because selectedWalkModeId only
        // holds the value restored at start.
        outState.putInt(radioButtonStateKey, walkModeGroup.getCheckedRadioButtonId());
        outState.putString(imageStateKey, selectedImageUri != null ? selectedImageUri.toString() : "");
        outState.putBoolean(imageSelectedStateKey, imageSelected);
        outState.putBoolean(newRouteStateKey, isNewRoute);

        // The route id is written only once a route is chosen, and on restore getLong returns 0
        // for an absent key, which means no route.
        if (selectedRouteId > 0) {
            outState.putLong(routeStateKey, selectedRouteId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CvInfo:
                showDifficultyInfo();
                break;
            case R.id.BSelectImage:
                pickImage();
                break;
            case R.id.BNewRoute:
                // The codes 1002 and 1003 used here are the ones onActivityResult checks to accept
                // a chosen route.
                startActivityWithTransition(createIntent(NewRouteActivity.class)
                                .putExtra("from_group", true), 1002,
                        v, R.string.transition_screen);
                break;
            case R.id.BSelectRoute:
                startActivityWithTransition(createIntent(SelectRouteActivity.class),
                        1003, v, R.string.transition_screen);
                break;
            case R.id.BCreateGroup:
                createGroup();
                break;
        }
    }

    private void showDifficultyInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.difficulty_info_title);
        builder.setMessage(R.string.difficulty_info_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    protected void onImageSelected(Uri uri) {
        // Marking the image as chosen stops refreshRouteView from replacing it with the route's
        // image and makes createGroup attach it.
        imageSelected = true;
        selectedImageUri = uri;
        AppUtils.loadImage(selectedImageUri, photoView, R.drawable.placeholder_photo, App.context);
    }

    private void createGroup() {
        // The checks run in order: a route must be chosen, and then getConnectionType must not
        // return 0.
        if (selectedRouteId == 0) {
            showToast(R.string.toast_no_route);
        }
        else if (NetworkUtils.getConnectionType(App.context) == 0) {
            setTitleRes(R.string.group_creation_not_allowed_offline);
        }
        else {
            // FREE is kept for RbFree and for any checked id not listed below.
            WalkMode walkMode = WalkMode.FREE;
            switch (walkModeGroup.getCheckedRadioButtonId()) {
                case R.id.RbEasy:
                    walkMode = WalkMode.EASY;
                    break;
                case R.id.RbAdvanced:
                    walkMode = WalkMode.ADVANCED;
                    break;
                case R.id.RbExpert:
                    walkMode = WalkMode.EXPERT;
                    break;
            }

            Group group = new Group();
            // A new route is linked directly by routeId with upload status 2, while an existing
            // route is referenced through copyRouteId with status 3.
            if (isNewRoute) {
                group.setUploadStatus(2);
                group.setRouteId(selectedRouteId);
            }
            else {
                group.setUploadStatus(3);
                group.setCopyRouteId(selectedRouteId);
            }

            group.setCreated(new Date());
            group.setTitle(groupName);
            group.setAuthorId(Persistence.getUser().getId());
            // The mode is stored as the enum ordinal, so reordering WalkMode changes the meaning
            // of stored values.
            group.setMode(walkMode.ordinal());

            try {
                // The group, and the status change on a new route, must be in the queue before
                // UploadService starts. The insert gives the group the id its image file is named
                // after.
                getQueueSession().getGroupDao().insert(group);
                if (imageSelected) {
                    // If this throws IOException, the group stays queued without its image, no
                    // upload is started and the user sees the failure toast.
                    PhotoProvider.setLargeImage(selectedImageUri, imageSelected, group, App.context);
                    // The group is persisted again after it has been passed to setLargeImage.
                    group.update();
                }
                if (isNewRoute) {
                    // The new route is loaded from the queue session, the same source
                    // refreshRouteView uses when isNewRoute is true.
                    Route route = getQueueSession().getRouteDao().load(selectedRouteId);
                    route.setStatus(3);
                    route.update();
                }

                getActivity().startService(createIntent(UploadService.class));
                // The route reference is cleared before the group is packed into the result
                // intent.
                group.setRoute(null);
                getMainActivity().deliverResult(6037, buildItemIntent(group));
            }
            catch (IOException e) {
                Logger.logException(e);
                showToast(R.string.toast_photo_selection_failed);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && (requestCode == 1002
                || requestCode == 1003)) {
            // Request code 1002 comes from NewRouteActivity and 1003 from SelectRouteActivity,
            // which passes on its own request code under "request" (1002 for a route recorded
            // there). This decides which database the route is loaded from later.
            isNewRoute = requestCode == 1002 || data.getIntExtra("request", 0) == 1002;
            // A missing "item" extra yields -1, which refreshRouteView skips because it only loads
            // ids above 0.
            selectedRouteId = data.getLongExtra("item", -1);
            refreshRouteView();
        }
    }

    private void refreshRouteView() {
        if (selectedRouteId > 0) {
            // Recorded routes are read from the queue session and selected routes from the cache
            // session.
            Route route = (isNewRoute ? getQueueSession() : getCacheSession()).getRouteDao().load(selectedRouteId);

            routeTitleView.setText(route.getTitle());
            routeTitleView.setVisibility(View.VISIBLE);
            getActionBar().setTitle(groupName);

            // With no picked image, the route's image is shown and kept in selectedImageUri.
            // imageSelected stays false, so createGroup does not attach it.
            if (!imageSelected) {
                selectedImageUri = getImageUri(route);
                AppUtils.loadImage(selectedImageUri, photoView, R.drawable.placeholder_photo, App.context);
            }
        }
    }
}
