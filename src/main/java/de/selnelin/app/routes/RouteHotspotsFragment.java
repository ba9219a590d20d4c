/*
 * Hotspot grid for one route. It loads the route's hotspots, ordered by creation time, from the
 * cache or the queue database depending on the walk mode, and can append a second route's hotspots
 * from the cache. Tapping a hotspot opens it either in the editor or in the detail screen. Request
 * codes steer the results: create and edit results reload the list, and an OK from details
 * notifies the host through RouteListener. The host must implement RouteListener, because onAttach
 * casts the context to it.
 */
package de.selnelin.app.routes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.hotspots.AbstractHotspotGrid;
import de.selnelin.app.hotspots.EditHotspotActivity;
import de.selnelin.app.hotspots.HotspotActivity;
import de.selnelin.app.model.WalkMode;
import de.selnelin.app.routes.walk.WalkAgainActivity;
import de.selnelin.app.util.AppGlobals;

import java.util.ArrayList;
import java.util.List;

import brimebex.Hotspot;
import brimebex.HotspotDao;
import brimebex.Route;

/**
 * Route hotspot list.
 */
public class RouteHotspotsFragment extends AbstractHotspotGrid implements View.OnClickListener {

    /**
     * Codes requestCreate and requestEdit trigger a reload in onActivityResult.
     */
    private final int requestCreate = 0;
    private final int requestEdit = 1;
    /**
     * Kept apart from 0 and 1 so detail results never trigger a reload.
     */
    private final int requestDetails = 75;

    /**
     * Set in onAttach and cleared in onDetach, so onHotspotChanged is only called while the
     * fragment is attached.
     */
    private RouteListener listener;
    private Route route;

    public RouteHotspotsFragment() {
    }

    @Override
    protected void onItemClick(View view, int position, Hotspot hotspot) {
        openHotspot(view, position, hotspot);
    }

    @Override
    public int getLayoutId() {
        return R.layout.screen_route_hotspots;
    }

    /**
     * Returns the walk's current target only when the host is WalkAgainActivity and that target is
     * a Hotspot; otherwise null.
     */
    private Hotspot getTargetHotspot(){
        if (getActivity()!=null && getActivity() instanceof WalkAgainActivity){
            WalkAgainActivity walkAgainActivity =  (WalkAgainActivity)getActivity();
            Object target = walkAgainActivity.getCurrentTarget();
            if (target !=null && target instanceof Hotspot){
                return (Hotspot)target;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View newButton = getView().findViewById(R.id.BNew);
        route = getRoute();
        // The button for a new hotspot appears only in NEW walk mode on a route being edited;
        // getRoute must return a route here.
        if ((walkMode == WalkMode.NEW) && route.isEditing()) {
            newButton.setOnClickListener(this);
        } else {
            newButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = createIntent(EditHotspotActivity.class);
        // The key spelling "wich_db" must match what the editor reads; it carries the route's db
        // value to the editor.
        intent.putExtra("route_id", getItemId()).putExtra("wich_db", route.getDb());
        startActivityWithTransition(intent, requestCreate, v, R.string.transition_screen);
    }

    protected void openHotspot(View view, int position, Hotspot hotspot) {
        // In any walk mode, queued hotspots open in the editor with the walk mode attached; all
        // others open read-only.
        if ((walkMode != WalkMode.NONE) && hotspot.getQueue()) {
            Intent intent = createIntent(EditHotspotActivity.class, hotspot)
                                .putExtra("from_route", true);
            walkMode.setFor(intent);
            startActivityWithTransition(intent, requestEdit, view, R.string.transition_image);
        } else {
            Intent intent =createIntent(HotspotActivity.class, hotspot)
                                .putExtra("from_route", true);
            Hotspot currentTarget = getTargetHotspot();
            // The flag is set only for the current target that is not yet in AppGlobals.doneIds.
            // The receiver must use this exact sentence as the key.
            if ( (currentTarget != null)
                    && (hotspot.getId().equals(currentTarget.getId()))
                    && !AppGlobals.doneIds.contains(currentTarget.getId()) ){
                intent.putExtra("indicates if the hotspot is the current target", true);
            }
            startActivityWithTransition(intent, requestDetails, view, R.string.transition_image);
        }
    }

    @Override
    protected void loadData() {
        List<Hotspot> hotspotList;

        // Without a walk mode hotspots come from the cache, where the route's server copy and an
        // opened offline route are stored; in any walk mode, from the queue, where the walk's route
        // and the hotspots added on it are kept.
        if (walkMode == WalkMode.NONE) {
            hotspotList = getCacheSession().getHotspotDao().queryBuilder()
                    .where(HotspotDao.Properties.RouteId.eq(getItemId())).
                            orderAsc(HotspotDao.Properties.Created).list();
        } else {
            hotspotList = getQueueSession().getHotspotDao().queryBuilder()
                    .where(HotspotDao.Properties.RouteId.eq(getItemId())).
                            orderAsc(HotspotDao.Properties.Created).list();
        }

        // getLong yields 0 when the key is absent, so no second route is merged. An arguments
        // bundle must be set.
        long secondaryRouteId = getArguments().getLong("newRouteId");

        if (secondaryRouteId > 0) {
            // The walked route's hotspots are in the cache, as in the walk's targets.
            List<Hotspot> additionalHotspots = getCacheSession().getHotspotDao().queryBuilder()
                    .where(HotspotDao.Properties.RouteId.eq(secondaryRouteId))
                    .orderAsc(HotspotDao.Properties.Created).list();
            // An empty query result is an immutable list.
            hotspotList = new ArrayList<>(hotspotList);
            hotspotList.addAll(additionalHotspots);
        }

        setItems(hotspotList);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestDetails == requestCode && resultCode == Activity.RESULT_OK) {
            listener.onHotspotChanged();
        }
        // A result code of -2 also triggers the reload, alongside RESULT_OK.
        if ((requestCode==requestCreate || requestCode==requestEdit) && (resultCode == Activity.RESULT_OK || resultCode == -2)) {
            loadData();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement RouteListener makes this cast throw ClassCastException.
        listener = (RouteListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface RouteListener {

        void onHotspotChanged();
    }
}
