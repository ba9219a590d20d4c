/*
 * Shows a route on a Google map, or as a compass pointing at the current walk target, with
 * overlays chosen by the walk mode. onActivityCreated loads the route, hotspots and questions, and
 * initViews binds views, then either downloads the track file or calls redraw. redraw also runs
 * after the map frame is measured in onResume, from updateMap and after a compass switch. Each
 * redraw clears the overlays tracked in the polyline, circle and marker collections before adding
 * new ones, so overlays never stack. The host must implement MapListener, and target data comes
 * only from a WalkAgainActivity host.
 */
package de.selnelin.app.routes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;

import de.selnelin.app.App;
import de.selnelin.app.R;
import de.selnelin.app.hotspots.EditHotspotActivity;
import de.selnelin.app.hotspots.HotspotActivity;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.questions.EditQuestionActivity;
import de.selnelin.app.questions.QuestionActivity;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.walk.WalkAgainActivity;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.BaseMapFragment;
import de.selnelin.app.util.Logger;
import de.selnelin.app.views.CompassView;
import de.selnelin.app.views.ViewMeasuredCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.WeakHashMap;

import retrofit.client.Response;
import brimebex.Hotspot;
import brimebex.Question;
import brimebex.Route;

public class RouteMapFragment extends BaseMapFragment implements View.OnClickListener, GoogleMap.OnMarkerClickListener {

    /**
     * Set from the host context in onAttach and cleared in onDetach; the skip and target clicks
     * call it without a null check.
     */
    private MapListener listener;
    private View mapFrame, compassLayout, skipButton;
    private ImageView targetHotspotImage;
    private TextView tvDistanceToTarget, tvAccuracy, tvSwitchCompass;
    private CompassView compassView;
    private Marker startMarker, endMarker;
    /**
     * Filled by loadTrack from the first, last and second track points; the start marker is drawn
     * only once a second point is known.
     */
    private Location startLocation, endLocation, firstWaypoint;
    /**
     * compassMode selects the compass layout over the map; zoomToBounds makes drawTrack fit the
     * camera to the track even during a walk and is kept across recreation through the saved
     * state.
     */
    private boolean compassMode, zoomToBounds;

    /**
     * Loaded once in onActivityCreated; while it is non-null the route, hotspot and question data
     * are not queried again.
     */
    Route route;
    private List<Hotspot> hotspots;
    private List<Question> questions;
    private final float polylineWidth = 8;
    private final float circleStrokeWidth = 4;
    /**
     * Radius in meters of the easy-mode hotspot circles, and of the disk in which their shown
     * centers are placed at random.
     */
    private final double circleRadius = 50;
    /**
     * Overlays and markers are held until clearOverlays removes them from the map.
     */
    private List<Polyline> polylines = new ArrayList<>();
    private List<Circle> circles = new ArrayList<>();
    /**
     * Random center for each hotspot, computed once so easy-mode circles stay in place across
     * redraws.
     */
    private WeakHashMap<Hotspot, LatLng> hotspotPositions = new WeakHashMap<>();
    /**
     * Marker maps let onMarkerClick turn a tapped marker back into its hotspot or question.
     */
    private HashMap<Marker, Hotspot> hotspotMarkers = new HashMap<>();
    private HashMap<Marker, Question> questionMarkers = new HashMap<>();
    /**
     * Lets updateMap center on the user only on its first call during a walk.
     */
    private boolean firstCameraMove = true;
    private final String zoomBoundsKey = getClass().getName() + " zoom to bounds";

    public RouteMapFragment() {
    }

    /**
     * The event values are read as a rotation vector; the azimuth in radians taken from them is
     * turned into the angle the compass draws toward the target.
     */
    public void updateCompassDirection(SensorEvent sensorEvent, Location lastLocation) {
        final double direction = computeBearing(getOrientation(sensorEvent.values)[0], lastLocation);
        this.compassView.setDirection(direction);
    }

    private double computeBearing(float theta, Location currentLocation) {
        double direction = 0;
        if (getTarget() != null && getTargetLocation() != null && currentLocation != null) {
            GeomagneticField field = new GeomagneticField((float) currentLocation.getLatitude(), (float) currentLocation.getLongitude(), (float) currentLocation.getAltitude(), System.currentTimeMillis());
            double degrees = Math.toDegrees(theta);//Convert to degree from -180 to 180(left negative, right positive)
            degrees += field.getDeclination(); //field.getDeclination() returns the difference between magnetic and geographic north at current position
            final float bearing = currentLocation.bearingTo(getTargetLocation());
            // Heading relative to true north minus the bearing to the target gives the angle to
            // draw. For example, a heading of 30°, a declination of 2° and a bearing of 90° give
            // 32 - 90 = -58°. The result stays 0 while there is no target or fix.
            direction = degrees - bearing;
        }
        return direction;
    }

    private Object getTarget() {
        // Returns null when the host is not a WalkAgainActivity, which turns off bearing, distance
        // and target image updates.
        return getActivity() != null && getActivity() instanceof WalkAgainActivity ? ((WalkAgainActivity) getActivity()).getCurrentTarget() : null;
    }

    private Location getTargetLocation() {
        final Object target = getTarget();
        Location targetLocation = new Location("");
        // Any target that is not a Hotspot is cast to Question.
        if (target instanceof Hotspot) {
            final Hotspot hotspot = (Hotspot) target;
            targetLocation.setLatitude(hotspot.getLat());
            targetLocation.setLongitude(hotspot.getLon());
        } else {
            final Question question = (Question) target;
            targetLocation.setLatitude(question.getLat());
            targetLocation.setLongitude(question.getLon());
        }
        return targetLocation;
    }

    /**
     * Returns azimuth, pitch and roll for the given rotation vector. When the device is
     * tilted steeply, the coordinate system is remapped so the azimuth stays usable.
     **/
    private float[] getOrientation(float[] rotationVector) {
        // SensorManager accepts the rotation matrix in its 4x4 form here, so 16 entries are used.
        final float[] rotationMatrix = new float[16];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
        float[] outputOrientation = new float[3];
        SensorManager.getOrientation(rotationMatrix, outputOrientation);
        // pitch beyond three quarters of -90 degrees
        if (outputOrientation[1] < -1.1780972450961724) {
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
            SensorManager.getOrientation(rotationMatrix, outputOrientation);
        }
        return outputOrientation;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stays hidden until updateAccuracy gets a fix while debugging is enabled.
        tvAccuracy = (TextView) view.findViewById(R.id.TvAccuracy);
        tvAccuracy.setVisibility(View.GONE);
    }

    public void updateAccuracy(Location lastLocation) {
        // Calls made before onViewCreated or without a location leave the view unchanged.
        if (tvAccuracy != null && lastLocation != null) {
            if (AppGlobals.debugEnabled) {
                tvAccuracy.setVisibility(View.VISIBLE);
                tvAccuracy.setText("Acc " + lastLocation.getAccuracy());
            } else {
                tvAccuracy.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved flag takes precedence over the fragment argument, which defaults to false.
        if (savedInstanceState != null) {
            zoomToBounds = savedInstanceState.getBoolean(zoomBoundsKey);
        } else {
            zoomToBounds = getArguments().getBoolean("zoom a map to the bounds of the track", false);
        }
        // Data is queried only while route is still null, so hotspot positions are computed once
        // per fragment instance.
        if (route == null) {
            route = getRoute();
            hotspots = getCacheSession().getHotspotDao()._queryRoute_Hotspots(getItemId());
            // Must follow the hotspot query, because positions are computed from the loaded list.
            createHotspotPositions();
            questions = getCacheSession().getQuestionDao()._queryRoute_Questions(getItemId());
            // Expert walks start on the compass.
            if (isExpertMode()) {
                compassMode = true;
            }
        }
        // initViews needs route and compassMode, so it runs after loading.
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(zoomBoundsKey, zoomToBounds);
    }

    private boolean isExpertMode() {
        return isWalking() && walkMode == WalkMode.EXPERT;
    }

    @Override
    public void onDetach() {
        listener = null;
        // A pending switch back to the compass is cancelled, so it cannot run against a detached
        // fragment.
        if (compassResetHandler != null) {
            compassResetHandler.removeCallbacksAndMessages(null);
            compassResetHandler = null;
        }
        clearOverlays();
        if (targetHotspotImage != null) {
            targetHotspotImage.setOnClickListener(null);
        }
        if (skipButton != null) {
            skipButton.setOnClickListener(null);
        }
        if (getMap() != null) {
            getMap().setOnMarkerClickListener(null);
        }
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Icon and title name the view that the action switches to, not the one shown.
        if (isExpertMode()) {
            menu.findItem(R.id.action_compass).setIcon(compassMode ? R.drawable.ic_action_map_alt : R.drawable.ic_action_compass);
            menu.findItem(R.id.action_compass).setTitle(compassMode ? R.string.action_map : R.string.action_compass);
        }
    }

    @Override
    public int getMenuId() {
        return isExpertMode() ? R.menu.menu_compass : super.getMenuId();
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_route_map_compass;
    }

    private void createHotspotPositions() {
        for (Hotspot hotspot : hotspots) {
            hotspotPositions.put(hotspot, randomPositionNear(hotspot));
        }
    }

    /**
     * Picks a point uniformly inside a disk of circleRadius meters. Scaling the radius by sqrt(w)
     * keeps points evenly spread over the area, dividing by 111000 converts meters into degrees of
     * latitude, and dividing the east offset by cos(latitude) widens it for longitude. For
     * example, with w = 0.25 the radius is 25 m, about 0.000225 degrees, and at latitude 60, where
     * the cosine is 0.5, an east offset of 0.0002 degrees becomes 0.0004 degrees of longitude.
     */
    private LatLng randomPositionNear(Hotspot hotspot) {
        final Random random = new Random();
        final double w = random.nextDouble();
        final double t = random.nextDouble();
        final double r = circleRadius / 111000.0d * Math.sqrt(w);
        final double u = t * 2 * Math.PI;
        final double x = r * Math.cos(u);
        final double y = r * Math.sin(u);
        final double cos = Math.cos(Math.toRadians(hotspot.getLat()));
        final double xx = x / cos;
        return new LatLng(hotspot.getLat() + y, hotspot.getLon() + xx);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement MapListener.
        listener = (MapListener) context;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_compass:
                compassMode = !compassMode;
                if (compassMode) {
                    showCompassView();
                    item.setIcon(R.drawable.ic_action_map_alt);
                    item.setTitle(R.string.action_map);
                } else {
                    showMapView();
                    item.setIcon(R.drawable.ic_action_compass);
                    item.setTitle(R.string.action_compass);
                }
                redraw();
                break;
        }
        // The item is always passed on to super, even after the compass action was handled.
        return super.onOptionsItemSelected(item);
    }

    private void showCompassView() {
        mapFrame.setVisibility(View.GONE);
        compassLayout.setVisibility(View.VISIBLE);
    }

    private void showMapView() {
        mapFrame.setVisibility(View.VISIBLE);
        compassLayout.setVisibility(View.GONE);
    }

    /**
     * Does nothing until both the map and the activity exist. walkMode holds one value, so at most
     * one block runs. NEW leaves out start and end markers, ADVANCED and EXPERT leave out hotspot
     * overlays, and EASY, ADVANCED and EXPERT also refresh the target image and distance.
     */
    public final void redraw() {
        if (getMap() != null && getActivity() != null) {
            clearOverlays();
            if (walkMode == WalkMode.NONE) {
                addHotspotOverlays();
                addStartEndMarkers();
                addQuestionMarkers();
                drawTrack();
            }
            if (walkMode == WalkMode.NEW) {
                addHotspotOverlays();
                addQuestionMarkers();
                drawTrack();
            }
            if (walkMode == WalkMode.FREE) {
                addHotspotOverlays();
                addStartEndMarkers();
                addQuestionMarkers();
                drawTrack();
            }
            if (walkMode == WalkMode.EASY) {
                addHotspotOverlays();
                addStartEndMarkers();
                addQuestionMarkers();
                drawTrack();
                loadTargetImage();
            }
            if (walkMode == WalkMode.ADVANCED) {
                addStartEndMarkers();
                addQuestionMarkers();
                drawTrack();
                loadTargetImage();
            }
            if (walkMode == WalkMode.EXPERT) {
                addStartEndMarkers();
                addQuestionMarkers();
                drawTrack();
                loadTargetImage();
            }

        }
    }

    /**
     * Afterwards the overlay lists and marker maps are empty and the start and end markers are
     * null, ready for the next redraw.
     */
    private void clearOverlays() {
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        for (Circle circle : circles) {
            circle.remove();
        }
        for (Marker marker : hotspotMarkers.keySet()) {
            marker.remove();
        }
        for (Marker marker : questionMarkers.keySet()) {
            marker.remove();
        }
        polylines.clear();
        circles.clear();
        hotspotMarkers.clear();
        questionMarkers.clear();

        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
        }
    }

    private void addHotspotOverlays() {
        // In NEW mode, hotspots queued for upload are put ahead of the cached ones in a copy, so
        // the field keeps only the cached list.
        List<Hotspot> hotspots = this.hotspots;
        switch (walkMode) {
            case NEW:
                hotspots = new ArrayList<>(hotspots);
                hotspots.addAll(0, loadNewHotspots());
                break;
        }
        if (hotspots != null) {
            final MarkerOptions markerOptions = createCenteredMarkerOptions(R.drawable.hotspot_marker);
            // Both colors use the same blue: the fill has alpha 256 / 8 = 32 and the stroke has
            // alpha 256 * 5 / 8 = 160, out of 255.
            final CircleOptions circleOptions = createCircleOptions(circleRadius, circleStrokeWidth, Color.argb(256 / 8, 0, 148, 255), Color.argb(256 * 5 / 8, 0, 148, 255));
            for (Hotspot hotspot : hotspots) {
                // Fake hotspots get no overlay at all.
                if (!hotspot.isFakeHotspot()) {
                    // Easy mode shows only a circle around the random center, so the exact spot is
                    // not drawn. Every other mode places a marker at the exact coordinates and
                    // registers it for clicks.
                    if (walkMode == WalkMode.EASY) {
                        if (!hotspotPositions.isEmpty()) {
                            LatLng position = hotspotPositions.get(hotspot);
                            final Circle circle = getMap().addCircle(circleOptions.center(position));
                            circles.add(circle);
                        }
                    } else {
                        final Marker marker = getMap().addMarker(markerOptions.position(new LatLng(hotspot.getLat(), hotspot.getLon())));
                        hotspotMarkers.put(marker, hotspot);
                    }
                }
            }
        }
    }

    private List<Hotspot> loadNewHotspots() {
        return getQueueSession().getHotspotDao()._queryRoute_Hotspots(getItemId());
    }

    private void addStartEndMarkers() {
        // The track is loaded on demand when no earlier loadTrack has set a start point.
        if (startLocation == null) {
            loadTrack();
        }
        if (startLocation != null && firstWaypoint != null) {
            startMarker = getMap().addMarker(createCenteredMarkerOptions(R.drawable.ic_start).position(new LatLng(startLocation.getLatitude(), startLocation.getLongitude())));
        }
        if (endLocation != null) {
            // The anchor fractions put the point at 15/32 of the icon's width and 25/32 of its
            // height on the end location.
            endMarker = getMap().addMarker(createMarkerOptions(R.drawable.ic_end, 15f / 32, 25f / 32).position(new LatLng(endLocation.getLatitude(), endLocation.getLongitude())));
        }
    }

    private Location[] loadTrack() {
        // The track depends on the walk mode; when it is null, the previously cached locations are
        // left as they were.
        final Location[] track = route.getTrack(walkMode);
        if (track == null) {
            return null;
        } else {
            startLocation = track[0];
            endLocation = track[track.length - 1];
            if (track.length > 1) {
                // A one-point track sets start and end to the same point and leaves firstWaypoint
                // unchanged.
                firstWaypoint = track[1];
            }
            return track;
        }
    }

    private void addQuestionMarkers() {
        List<Question> questions = this.questions;
        switch (walkMode) {
            case NEW:
                // As with hotspots, queued questions come first in a copy and the cached list
                // stays unchanged.
                questions = new ArrayList<>(questions);
                questions.addAll(0, loadNewQuestions());
                break;
        }
        final MarkerOptions markerOptions = createCenteredMarkerOptions(R.drawable.question_marker);
        for (Question question : questions) {
            final Marker marker = getMap().addMarker(markerOptions.position(new LatLng(question.getLat(), question.getLon())));
            questionMarkers.put(marker, question);
        }
    }

    private List<Question> loadNewQuestions() {
        return getQueueSession().getQuestionDao()._queryRoute_Questions(getItemId());
    }

    private void drawTrack() {
        // The track is reloaded on each redraw, which also refreshes the cached start and end
        // points.
        Location[] track = loadTrack();
        if (track != null) {
            final PolylineOptions polylineOptions = createPolylineOptions(polylineWidth, getResources().getColor(R.color.dark_cyan));
            for (Location location : track) {
                polylineOptions.add(new LatLng(location.getLatitude(), location.getLongitude()));
            }
            final Polyline polyline = getMap().addPolyline(polylineOptions);
            polylines.add(polyline);
            // The camera fits the track when a route is only being viewed or when zoomToBounds is
            // set; during other walks the camera is left to updateMap and recenterIfVisible.
            if (WalkMode.NONE == walkMode || zoomToBounds) {
                zoomToTrack(track);
            }
        }
    }

    private void zoomToTrack(Location[] track) {
        // Bounds start from the first and last points and widen over every point. Several points
        // fit the camera to the box, one point centers the camera without changing zoom, and an
        // empty track leaves the camera as it is.
        if (track.length > 1) {
            double minLat = track[0].getLatitude();
            double minLon = track[0].getLongitude();
            double maxLat = track[track.length - 1].getLatitude();
            double maxLon = track[track.length - 1].getLongitude();
            for (Location location : track) {
                if (location.getLatitude() < minLat) {
                    minLat = location.getLatitude();
                } else if (location.getLatitude() > maxLat) {
                    maxLat = location.getLatitude();
                }
                if (location.getLongitude() < minLon) {
                    minLon = location.getLongitude();
                } else if (location.getLongitude() > maxLon) {
                    maxLon = location.getLongitude();
                }
            }
            final LatLng southWest = new LatLng(minLat, minLon);
            final LatLng northEast = new LatLng(maxLat, maxLon);
            // A bounds update with padding needs the map's size, so the move waits for
            // ViewMeasuredCallback until the frame has been measured.
            if (mapFrame.getMeasuredHeight() > 0) {
                moveToBounds(southWest, northEast);
            } else {
                new ViewMeasuredCallback(mapFrame) {

                    @Override
                    protected void onViewMeasured() {
                        moveToBounds(southWest, northEast);
                    }

                };
            }
        } else if (track.length == 1) {
            getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(track[0].getLatitude(), track[0].getLongitude())));
        }
    }

    private void moveToBounds(LatLng southWest, LatLng northEast) {
        getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(southWest, northEast),
                getResources().getDimensionPixelSize(R.dimen.bounds_padding)));
    }

    private void initViews() {
        final View view = getView();
        mapFrame = view.findViewById(R.id.FlMap);
        compassView = (CompassView) view.findViewById(R.id.compass);
        compassLayout = view.findViewById(R.id.LlCompass);
        skipButton = view.findViewById(R.id.BSkip);
        skipButton.setOnClickListener(this);
        targetHotspotImage = (ImageView) view.findViewById(R.id.IvTargetHotspot);
        tvDistanceToTarget = (TextView) view.findViewById(R.id.TvDistanceToTarget);
        final FrameLayout targetLayout = (FrameLayout) view.findViewById(R.id.LlTarget);
        targetHotspotImage.setOnClickListener(this);
        final View button = view.findViewById(R.id.BSwitchCompas);
        button.setOnClickListener(this);
        // The in-layout compass switch is shown only in expert mode.
        if (walkMode != WalkMode.EXPERT) {
            button.setVisibility(View.GONE);
        }
        tvSwitchCompass = (TextView) view.findViewById(R.id.TvSwitchCompas);
        // Modes without a target hide the target panel and the compass.
        if (walkMode == WalkMode.NONE || walkMode == WalkMode.NEW || walkMode == WalkMode.FREE) {
            targetLayout.setVisibility(View.GONE);
            compassLayout.setVisibility(View.GONE);
        } else {
            targetLayout.setVisibility(View.VISIBLE);
        }
        if (compassMode) {
            showCompassView();
        } else {
            showMapView();
        }
        // The track file is downloaded only when there is no walk target, no cached track and the
        // mode is not NEW. The response is saved on a background thread, then the main thread
        // redraws, or shows a toast when saving threw IOException. In every other case the map is
        // redrawn at once.
        if (getTarget() == null && !route.hasDownloadedTrack() && walkMode != WalkMode.NEW) {
            RestClient.getInstance().getFile(route.getRouteData(), new ActivityCallback<Void>(true) {
                @Override
                public void success(Void aVoid, final Response response) {
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            try {
                                Persistence.saveCachedTrack(route, response);
                                return true;
                            } catch (IOException e) {
                                Logger.logException(e);
                            }
                            return false;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result) {
                                redraw();
                            } else {
                                showToast(R.string.toast_invalid_track);
                            }
                        }

                    }.execute();
                }

            });
        } else {
            redraw();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // redraw must be done after measuring mapFrame to zoom correctly in redraw
        new ViewMeasuredCallback(mapFrame) {
            @Override
            protected void onViewMeasured() {
                redraw();
            }
        };
    }

    public void loadTargetImage() {
        final Object target = getTarget();
        // Requires a target, an attached fragment and bound views; otherwise the image and
        // distance stay unchanged.
        if (target != null && isAdded() && targetHotspotImage != null) {
            updateDistance();
            long id;
            if (target instanceof Hotspot) {
                Hotspot hotspot = (Hotspot) target;
                id = hotspot.getId();
                if (hotspot.isFakeHotspot()) {
                    // A fake hotspot whose title equals the Start string, ignoring case, gets the
                    // distance icon; any other fake hotspot gets the map icon.
                    int imageId = hotspot.getTitle().equalsIgnoreCase(getString(R.string.Start)) ? R.drawable.ic_action_distance : R.drawable.ic_action_map_alt;
                    Picasso.with(App.context).load(imageId).fit().centerCrop().noFade().into(targetHotspotImage);
                } else {
                    // The server image is the default; a local file path takes its place when
                    // present.
                    Uri uri = Uri.parse(AppGlobals.baseUrl + hotspot.getImgS());
                    if (hotspot.getImgSLocal() != null) {
                        uri = Uri.parse("file://" + hotspot.getImgSLocal());
                    }
                    Picasso.with(App.context).load(uri).fit().centerCrop().noFade().into(targetHotspotImage);
                }
            } else {
                Question question = (Question) target;
                id = question.getId();
                if (targetHotspotImage != null) {
                    Picasso.with(App.context).load(R.drawable.ic_help).fit().centerCrop().noFade().into(targetHotspotImage);
                }
            }
            if (skipButton != null) {
                // The skip button is hidden when the target id is -2 and shown for every other id.
                if (id == -2L) {
                    skipButton.setVisibility(View.INVISIBLE);
                } else {
                    skipButton.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    private int updateDistance() {
        // Returns -1 and leaves the text unchanged when there is no target or no last known
        // location.
        int distance = -1;
        final Location location = AppUtils.getBestLastKnownLocation(getActivity());
        if (getTarget() != null && location != null) {
            distance = (int) location.distanceTo(getTargetLocation());
            final String formattedDistance = formatDistance(distance);
            if (tvDistanceToTarget != null) {
                tvDistanceToTarget.setText(formattedDistance);
            }
        }
        return distance;
    }

    private String formatDistance(int i) {
        // Above 1000 m the distance is shown in whole kilometers using integer division: 1000
        // gives "1000 m", 1999 gives "1 Km" and 2500 gives "2 Km".
        String formattedDistance = i + " m";
        if (i > 1000) {
            formattedDistance = (i / 1000) + " Km";
        }
        return formattedDistance;
    }

    @Override
    protected void updateMap() {
        // Each map update registers this fragment for marker clicks.
        getMap().setOnMarkerClickListener(this);
        if (firstCameraMove && isWalking()) {
            firstCameraMove = false;
            final Location location = AppUtils.getBestLastKnownLocation(getActivity());
            if (location != null) {
                getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        }
        redraw();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Hotspot markers open in every mode; question markers open only while walking outside NEW
        // mode. Returning false leaves the tap to the map's default handling.
        if (hotspotMarkers.containsKey(marker)) {
            openHotspot(hotspotMarkers.get(marker));
            return true;
        }
        if (isWalking() && walkMode != WalkMode.NEW && questionMarkers.containsKey(marker)) {
            openQuestion(questionMarkers.get(marker));
            return true;
        }
        return false;
    }

    private void openHotspot(Hotspot hotspot) {
        if (!hotspot.isFakeHotspot()) {
            // Queued hotspots open in the editor; the others open in the viewer with the
            // from_route flag.
            if (hotspot.getQueue()) {
                launchActivity(createIntent(EditHotspotActivity.class, hotspot));
            } else {
                Intent intent = createIntent(HotspotActivity.class, hotspot);
                intent.putExtra("from_route", true);
                launchActivity(intent);
            }
        }
    }

    private void openQuestion(Question question) {
        if (question.getQueue()) {
            launchActivity(createIntent(EditQuestionActivity.class, question));
        } else {
            // A question whose id is in the pending set shows the answered toast; any other
            // question opens only when the user is near it.
            if (!AppGlobals.pendingIds.contains(question.getId())) {
                if (AppUtils.isQuestionNearby(question)) {
                    launchActivity(createIntent(QuestionActivity.class, question));
                } else {
                    showToast(R.string.toast_not_close_enough_questions);
                }
            } else {
                showToast(R.string.question_answered);
            }
        }
    }

    /**
     * Holds the pending switch back to the compass; onDetach cancels it and sets it to null.
     */
    private static Handler compassResetHandler;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.IvTargetHotspot:
                listener.onTargetClick();
                break;
            case R.id.BSwitchCompas:
                toggleCompass();
                break;
            case R.id.BSkip:
                listener.onSkip();
                break;
        }
    }

    /**
     * Switching to the map schedules a return to the compass after 10000 ms, and each new switch
     * cancels the pending one first. The runnable toggles only if the map is still shown.
     */
    private void toggleCompass() {
        compassMode = !compassMode;
        if (compassMode) {
            showCompassView();
            tvSwitchCompass.setText(R.string.action_map);
        } else {
            showMapView();
            tvSwitchCompass.setText(R.string.action_compass);
            // switch back to the compass if the map is still shown after a while
            if (compassResetHandler != null) {
                compassResetHandler.removeCallbacksAndMessages(null);
            }
            compassResetHandler = new Handler();
            compassResetHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!compassMode) {
                                                        toggleCompass();
                                                    }
                                                }
                                            }
                    , 10000L);
        }
    }

    /**
     * Acts only during a visible walk with a ready map; in NEW mode it also redraws, so newly
     * queued hotspots and questions appear.
     */
    public void recenterIfVisible() {
        if (isWalking() && isVisible() && getMap() != null) {
            centerOnUser();
            if (walkMode == WalkMode.NEW) {
                redraw();
            }
        }
    }

    private void centerOnUser() {
        Location location = AppUtils.getBestLastKnownLocation(getActivity());
        // The camera moves only when the user's position lies outside the visible bounds, so
        // panning inside the view is left alone.
        if (location != null && getMap().getProjection().getVisibleRegion() != null) {
            LatLng userPosition = new LatLng(location.getLatitude(), location.getLongitude());
            LatLngBounds bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
            if (userPosition.latitude < bounds.southwest.latitude || userPosition.latitude > bounds.northeast.latitude || userPosition.longitude < bounds.southwest.longitude || userPosition.longitude > bounds.northeast.longitude) {
                getMap().animateCamera(CameraUpdateFactory.newLatLng(userPosition));
            }
        }

    }

    public interface MapListener {
        void onSkip();

        void onTargetClick();
    }

}
