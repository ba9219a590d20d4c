/*
 * Shows one hotspot's details and marks its position on a map, with a button that leads to the
 * hotspot's route. onActivityCreated fetches the hotspot through getHotspot and fills the text
 * views. It also stores the hotspot in the field that updateMap and onClick read, so those depend
 * on that step having run. A click either goes back or opens the route screen; an uncached route
 * is first requested from the server.
 */
package de.selnelin.app.hotspots;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.routes.RouteActivity;
import de.selnelin.app.util.BaseMapFragment;

import java.text.DateFormat;

import retrofit.client.Response;

import brimebex.Hotspot;
import brimebex.Route;

public class HotspotMapFragment extends BaseMapFragment implements View.OnClickListener {
    private Hotspot hotspot;

    @Override
    public int getLayoutId() {
        return R.layout.screen_hotspot_map;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        bindHotspotDetails(getView());
    }

    private void bindHotspotDetails(View view) {
        hotspot = getHotspot();

        ((TextView) view.findViewById(R.id.TvAltitude)).setText(String.valueOf(hotspot.getAltitude() != null ? hotspot.getAltitude().intValue() : 0));
        ((TextView) view.findViewById(R.id.TvLocation)).setText(hotspot.getZip() + " " + hotspot.getLocation() + " " + hotspot.getProvince());
        ((TextView) view.findViewById(R.id.TvAuthor)).setText(getString(R.string.created_by) + ": " + (hotspot.getAuthorShowName() && hotspot.getAuthorName() != null ? hotspot.getAuthorName() : getString(R.string.anonymous)));
        ((TextView) view.findViewById(R.id.TvCreated)).setText(getString(R.string.created_on) + ": " + DateFormat.getDateInstance().format(hotspot.getCreated()));

        View button = view.findViewById(R.id.BHotspotRoute);
        button.setOnClickListener(this);

        // The route button is hidden in every walk mode except NONE (walkMode is inherited from
        // the base fragment).
        if (walkMode != WalkMode.NONE) {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateMap() {
        getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(hotspot.getLat(), hotspot.getLon())));
        getMap().addMarker(createCenteredMarkerOptions(R.drawable.hotspot_marker).position(new LatLng(hotspot.getLat(), hotspot.getLon())));
    }

    @Override
    public void onClick(final View view) {
        // When the fragment's arguments set from_parent, the click returns to the previous screen
        // instead of starting a new route screen.
        if (getArguments().getBoolean("from_parent")) {
            goBack();
        } else {
            // The route is already in the local cache, so it can be opened at once.
            if (getCacheSession().getRouteDao().load(hotspot.getRouteId()) != null) {
                openRoute(view);
            } else {
                // Otherwise the route is fetched by id for the current user. On success, openRoute
                // looks the route up again by id and does not use the returned object.
                RestClient.getInstance().getRoute(hotspot.getRouteId(), Persistence.getUser().getId(), new ActivityCallback() {
                    @Override
                    public void success(Object o, Response response) {
                        onRouteLoaded((Route) o, response);
                    }

                    public void onRouteLoaded(Route route, Response raw) {
                        openRoute(view);
                    }
                });
            }
        }
    }

    private void openRoute(View view) {
        // Opens the route screen with a shared-element transition from the clicked view.
        startActivityWithSharedView(createIntent(RouteActivity.class, loadRoute(hotspot.getRouteId())), view, R.string.transition_screen);
    }
}
