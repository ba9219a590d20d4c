/*
 * Shows a route's details. It loads the route locally, sets the title and header image, then asks
 * the REST client for the latest copy and builds the info, map and hotspots tabs once that call
 * succeeds or fails. The extras bundle gathers what changed (item id, favorite toggle, offline
 * download) and goes back to the caller on each close path: RESULT_CANCELED normally, or RESULT_OK
 * with the route when opened from a group and selected. Menu actions toggle the favorite on the
 * server, store the route for offline use, open directions to the start, or share an invitation
 * text.
 */
package de.selnelin.app.routes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.RestClient;
import de.selnelin.app.service.DownloadService;
import de.selnelin.app.util.Screen;
import de.selnelin.app.util.WalkBaseActivity;

import retrofit.RetrofitError;
import retrofit.client.Response;

import brimebex.Route;

/**
 * Presents the details of a route.
 */
public class RouteActivity extends WalkBaseActivity implements View.OnClickListener,
                                    RouteHotspotsFragment.RouteListener, RouteMapFragment.MapListener {

    /**
     * Replaced by the server copy when the refresh succeeds; the tabs, the menu and the callbacks
     * all read this field.
     */
    Route route;
    /**
     * Favorite state when the screen opened, compared with the server's answer to decide whether
     * extras report a change.
     */
    boolean favorite;
    /**
     * Sent back to the caller: "item" always, "favorite" and "downloaded" only after those
     * actions.
     */
    Bundle extras;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_route;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extras = new Bundle();
        extras.putLong("item", getItemId());

        route = getRoute();
        if (route != null) {

            favorite = route.isFavorite();

            getSupportActionBar().setTitle(route.getTitle());
            ImageView imageView = (ImageView) findViewById(R.id.Iv);
            Uri uri = toImageUri(route);
            Picasso.with(getApplicationContext())
                    .load(uri)
                    .fit()
                    .centerCrop()
                    .noFade()
                    .into(imageView);

            ViewGroup publishButton = (ViewGroup) findViewById(R.id.BPublish);
            publishButton.setOnClickListener(this);
            // The publish button gets a listener but is hidden here, and onClick does not handle
            // it.
            publishButton.setVisibility(View.GONE);

            ViewGroup startButton = (ViewGroup) findViewById(R.id.BWalk);
            startButton.setOnClickListener(this);
            // From a group, the start button selects the route for the caller instead of starting
            // a walk.
            if (isFromGroup()) {
                TextView textView = (TextView) startButton.getChildAt(0);
                textView.setText(R.string.select_this_route);
            }

            // Update the route to get latest data.
            RestClient.getInstance().getRoute(getItemId(), Persistence.getUser().getId(),
                    new BaseRetrofitCallback<Route>() {

                @Override
                public void success(final Route route, Response response) {
                    onRouteReceived(route, response);
                }

                public void onRouteReceived(Route route, Response response) {
                    // favorite is not updated here, so change detection still compares against the
                    // state at open.
                    RouteActivity.this.route = route;
                    showRouteContent();
                }

                @Override
                public void failure(RetrofitError error) {
                    showRouteContent();
                }
            });

        } else {
            showErrorResource(R.string.error_loading_route);
        }
    }

    @Override
    protected void onSelect(int position, long id) {

    }

    @Override
    protected void onDeselect(int position, long id) {

    }

    final void showRouteContent() {
        findViewById(R.id.Pb).setVisibility(View.GONE);

        // Parallel arrays: screen i is paired with button id i.
        Screen[] screens = new Screen[]{Screen.ROUTE_INFO, Screen.ROUTE_MAP, Screen.ROUTE_HOTSPOTS};
        int[] ids = new int[]{R.id.BInfo, R.id.BMap, R.id.BHotspots};
        buildTabs(route, screens, ids);
    }

    @Override
    public void finish() {
        // Each ordinary close reports cancel but still carries extras, so the caller sees favorite
        // or download changes.
        setResult(RESULT_CANCELED, new Intent().putExtras(extras));
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_route, menu);

        // Without a route the menu items keep their layout defaults.
        if (route != null) {
            MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
            updateFavoriteIcon(favoriteItem);

            MenuItem downloadItem = menu.findItem(R.id.action_save_offline);
            if (isFromGroup()) {
                downloadItem.setVisible(false);
            } else {
                // A route already stored offline offers a tile refresh instead of a first save.
                downloadItem.setTitle(route.getOffline() ?
                        R.string.action_refresh_tiles :
                        R.string.action_save_offline);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save_offline:
                // Hidden so the download cannot be started twice from this menu.
                item.setVisible(false);
                downloadForOffline();
                break;
            case R.id.action_route_to_start:
                openInMaps();
                break;
            case R.id.action_favorite:
                RestClient.getInstance().setRouteAsFavorite(Persistence.getUser().getId(), getItemId(),
                        !route.isFavorite(), new BaseRetrofitCallback<Boolean>() {

                    @Override
                    public void success(Boolean hasBeenMarkedAsFavorite, Response response) {
                        onFavoriteChanged(hasBeenMarkedAsFavorite, response);
                    }

                    public void onFavoriteChanged(Boolean isFavorite, Response response) {

                        // True when the answer differs from the state at open. E.g. opened as
                        // favorite, the answer false stores favorite=false; toggling back to true
                        // matches the start, so the key is removed and the caller sees no change.
                        if ((favorite && !isFavorite) || (!favorite && isFavorite)) {
                            extras.putBoolean("favorite", isFavorite);
                        } else {
                            extras.remove("favorite");
                        }

                        route.setFavorite(isFavorite);
                        // The count moves one step toward the new state, e.g. 4 becomes 5 on
                        // marking and 3 on unmarking.
                        route.setFavoriteCount(route.getFavoriteCount() + (isFavorite ? 1 : -1));
                        route.update();
                        updateFavoriteIcon(item);
                    }
                });
                break;
            case R.id.action_share:
                shareText(getString(R.string.share_invitation),
                        getString(R.string.invitation_to_route) + "\"" + route.getTitle()
                                + "\"\n\n"
                                + getString(R.string.download_app_here, getString(R.string.app_name))
                                + ": "
                                + getString(R.string.play_store));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void downloadForOffline() {
        // Only a route whose tiles file the server has created can be downloaded. It is marked
        // offline, copied into the offline database, and DownloadService is started with a
        // progress display.
        if (route.getTilesFileCreated() != null) {
            extras.putBoolean("downloaded", true);
            route.setOffline(true);
            route.update();
            getOfflineSession().getRouteDao().insertOrReplaceInTx(route);
            startService(newIntent(DownloadService.class).putExtra("show_progress", true));
        } else {
            showToast(R.string.toast_route_not_ready_for_download);
        }
    }

    private void openInMaps() {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + route.getStartLat()
                        + "," + route.getStartLon()));
        launchIntent(intent);
    }

    private void updateFavoriteIcon(MenuItem item) {
        if (route != null) {
            item.setIcon(route.isFavorite() ? R.drawable.ic_action_favorite_on
                    : R.drawable.ic_action_favorite_off);
            item.setTitle(route.isFavorite() ? R.string.action_unfavorite
                    : R.string.action_favorite);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BWalk:
                if (isFromGroup()) {
                    // Uses super.finish because this class's finish would overwrite the OK result
                    // with RESULT_CANCELED.
                    setResult(RESULT_OK, createItemIntent(route).putExtras(extras));
                    super.finish();
                } else {
                    startActivityWithSharedView(createIntentForItem(WalkModeActivity.class,
                                                route), v, R.string.transition_screen);
                }
                break;
        }
    }

    @Override
    public void onSkip() {

    }

    @Override
    public void onHotspotChanged() {

    }

    @Override
    public void onTargetClick() {

    }

    @Override
    protected void onErrorDismissed(int code) {

    }

    @Override
    protected void onDialogOk(int code) {
    }
}
