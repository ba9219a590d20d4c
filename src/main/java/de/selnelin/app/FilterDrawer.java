/*
 * Drawer fragment that edits the RouteFilter or HotspotFilter singleton for the section the host
 * shows. On Apply or Reset it writes into that filter, closes itself and calls the host's
 * Listener.onRefresh. The host calls setup with its DrawerLayout, then calls updateFilters on each
 * section change; this must come after onCreateView, because updateFilters touches the inflated
 * views. saveFilterState and restoreFilterState copy both filters to and from the shared
 * preferences, and the feature check boxes are rebuilt from the feature cache each time a route
 * filter is shown.
 */
package de.selnelin.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.selnelin.app.model.Database;
import de.selnelin.app.model.Filter;
import de.selnelin.app.model.HotspotFilter;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.model.RouteFilter;

import java.util.ArrayList;
import java.util.List;

import brimebex.Feature;

/**
 * The filter drawer at the end side of the host's DrawerLayout. It edits the shared filter of the
 * section shown (RouteFilter for ROUTES, HotspotFilter for HOTSPOTS; other sections have none and
 * keep the drawer locked) and, when a filter is applied, asks the host to refresh its list.
 * Durations are entered in minutes and lengths in kilometres; the filters hold seconds and metres.
 */
public class FilterDrawer extends Fragment implements View.OnClickListener {

    /**
     * Implemented by the host activity: reload the list with the applied filter.
     */
    public interface Listener {
        void onRefresh();
    }

    /**
     * Null until setup runs. Every use checks it, so without a drawer the fragment never locks,
     * opens or closes anything.
     */
    private DrawerLayout drawerLayout;
    private MainMenuItem menuItem;
    private EditText titleField, zipField, locationField, radiusField, durationField, lengthField;
    private View routeFields;
    private LinearLayout featuresLayout;
    /**
     * featureBoxes and features are parallel lists: box i is the check box for feature i.
     * showFeatures builds them together and readFields reads them by index.
     */
    private final List<CheckBox> featureBoxes = new ArrayList<>();
    private final List<Feature> features = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filter_drawer, container, false);
        titleField = (EditText) view.findViewById(R.id.EtTitle);
        zipField = (EditText) view.findViewById(R.id.EtZip);
        locationField = (EditText) view.findViewById(R.id.EtLocation);
        radiusField = (EditText) view.findViewById(R.id.EtRadius);
        durationField = (EditText) view.findViewById(R.id.EtDuration);
        lengthField = (EditText) view.findViewById(R.id.EtLength);
        routeFields = view.findViewById(R.id.LlRouteFilters);
        featuresLayout = (LinearLayout) view.findViewById(R.id.LlFeatures);
        view.findViewById(R.id.BApply).setOnClickListener(this);
        view.findViewById(R.id.BReset).setOnClickListener(this);
        return view;
    }

    public void setup(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        // Locked until a section with a filter is shown.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
    }

    /**
     * Shows the fields of the section's filter, or locks the drawer for a section without one.
     */
    public void updateFilters(MainMenuItem menuItem) {
        // Kept so that getFilter, onClick and restoreFilterState act on the section shown last.
        this.menuItem = menuItem;
        Filter filter = getFilter();
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(filter == null ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
        }
        // The route-only fields (duration, length and features) are hidden for HotspotFilter and
        // for sections without a filter.
        routeFields.setVisibility(filter instanceof RouteFilter ? View.VISIBLE : View.GONE);
        showFilter(filter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens or closes the end drawer from the action_filter menu item. The item is consumed
        // only when a drawer has been set.
        if (item.getItemId() == R.id.action_filter && drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawer(GravityCompat.END);
            } else {
                drawerLayout.openDrawer(GravityCompat.END);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The filter is looked up at click time, so the buttons act on the current section's
        // filter. With no filter the click does nothing.
        Filter filter = getFilter();
        if (filter == null) {
            return;
        }
        // Reset clears the filter and then shows the empty values. Apply only reads the fields,
        // which already show what was typed.
        if (v.getId() == R.id.BReset) {
            clear(filter);
            showFilter(filter);
        } else {
            readFields(filter);
        }
        // Both buttons end here. The host activity must implement Listener, or the cast that
        // follows fails.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.END);
        }
        ((Listener) getActivity()).onRefresh();
    }

    /**
     * Keeps both filters in the preferences, so they outlive the process as well as the screen.
     */
    public void saveFilterState() {
        // Both filters are saved, not only the current one. apply writes to disk asynchronously.
        SharedPreferences.Editor editor = Persistence.getSharedPreferences().edit();
        save(editor, RouteFilter.getInstance());
        save(editor, HotspotFilter.getInstance());
        editor.apply();
    }

    /**
     * Puts the saved values back into both filters and shows those of the current section.
     */
    public void restoreFilterState() {
        SharedPreferences prefs = Persistence.getSharedPreferences();
        restore(prefs, RouteFilter.getInstance());
        restore(prefs, HotspotFilter.getInstance());
        // If no section has been shown yet, getFilter gives null and showFilter blanks the shared
        // fields.
        showFilter(getFilter());
    }

    private Filter getFilter() {
        if (menuItem == MainMenuItem.ROUTES) {
            return RouteFilter.getInstance();
        } else if (menuItem == MainMenuItem.HOTSPOTS) {
            return HotspotFilter.getInstance();
        }
        return null;
    }

    /**
     * For a null filter the shared fields are emptied and the route fields are left unchanged.
     */
    private void showFilter(Filter filter) {
        titleField.setText(filter == null ? null : filter.getTitle());
        zipField.setText(filter == null ? null : filter.getZip());
        locationField.setText(filter == null ? null : filter.getLocation());
        // Radius uses unit 1, so it shows the stored kilometres as they are. Duration shows
        // seconds divided by 60 and length shows metres divided by 1000, so 5400 s shows as 90 and
        // 2500 m as 2, because integer division drops the remainder.
        radiusField.setText(filter == null ? null : toText(filter.getRadiusInKm(), 1));
        if (filter instanceof RouteFilter) {
            RouteFilter routeFilter = (RouteFilter) filter;
            durationField.setText(toText(routeFilter.getDuration(), 60));
            lengthField.setText(toText(routeFilter.getLength(), 1000));
            showFeatures(routeFilter.getFeatures());
        }
    }

    private void showFeatures(List<Feature> selected) {
        featuresLayout.removeAllViews();
        featureBoxes.clear();
        features.clear();
        // Features are reloaded from the cache on every call. A box is ticked when the filter
        // holds a feature with the same id, so separate Feature objects for the same feature still
        // match.
        features.addAll(Database.getInstance(App.context).getCache().getFeatureDao().loadAll());
        for (Feature feature : features) {
            CheckBox box = new CheckBox(getActivity());
            box.setText(feature.getName());
            box.setChecked(selected != null && containsId(selected, feature.getId()));
            featuresLayout.addView(box);
            featureBoxes.add(box);
        }
    }

    private void readFields(Filter filter) {
        filter.setTitle(toValue(titleField));
        filter.setZip(toValue(zipField));
        filter.setLocation(toValue(locationField));
        // For example, 5 in the radius field stores 5, while an empty or non-numeric field stores
        // null.
        filter.setRadiusInKm(toNumber(radiusField, 1));
        if (filter instanceof RouteFilter) {
            RouteFilter routeFilter = (RouteFilter) filter;
            routeFilter.setDuration(toNumber(durationField, 60));
            routeFilter.setLength(toNumber(lengthField, 1000));
            List<Feature> selected = new ArrayList<>();
            // This relies on showFeatures having built both lists together. If a RouteFilter is
            // applied before showFeatures has ever run, the lists are empty and the result is no
            // feature selection.
            for (int i = 0; i < featureBoxes.size(); i++) {
                if (featureBoxes.get(i).isChecked()) {
                    selected.add(features.get(i));
                }
            }
            // No feature ticked means no feature condition.
            routeFilter.setFeatures(selected.isEmpty() ? null : selected);
        }
    }

    /**
     * Every condition is set to null, including the route-only ones, so a reset RouteFilter is
     * fully empty.
     */
    private static void clear(Filter filter) {
        filter.setTitle(null);
        filter.setZip(null);
        filter.setLocation(null);
        filter.setRadiusInKm(null);
        if (filter instanceof RouteFilter) {
            ((RouteFilter) filter).setDuration(null);
            ((RouteFilter) filter).setLength(null);
            ((RouteFilter) filter).setFeatures(null);
        }
    }

    private static void save(SharedPreferences.Editor editor, Filter filter) {
        if (filter == null) {
            return;
        }
        // Keys look like "RouteFilter title", so the two filters never clash. Renaming either
        // class leaves its saved values under the old prefix, where they are no longer read.
        String prefix = filter.getClass().getSimpleName() + " ";
        editor.putString(prefix + "title", filter.getTitle());
        editor.putString(prefix + "zip", filter.getZip());
        editor.putString(prefix + "location", filter.getLocation());
        putInteger(editor, prefix + "radius", filter.getRadiusInKm());
        if (filter instanceof RouteFilter) {
            RouteFilter routeFilter = (RouteFilter) filter;
            putInteger(editor, prefix + "duration", routeFilter.getDuration());
            putInteger(editor, prefix + "length", routeFilter.getLength());
            // Features are saved as ids, each followed by a comma; ids 3 and 5 give "3,5,". Null
            // features write a null string, which the preferences treat as removing the key, so
            // restore reads null back.
            String ids = null;
            if (routeFilter.getFeatures() != null) {
                ids = "";
                for (Feature feature : routeFilter.getFeatures()) {
                    ids += feature.getId() + ",";
                }
            }
            editor.putString(prefix + "features", ids);
        }
    }

    private static void restore(SharedPreferences prefs, Filter filter) {
        if (filter == null) {
            return;
        }
        String prefix = filter.getClass().getSimpleName() + " ";
        filter.setTitle(prefs.getString(prefix + "title", null));
        filter.setZip(prefs.getString(prefix + "zip", null));
        filter.setLocation(prefs.getString(prefix + "location", null));
        filter.setRadiusInKm(getInteger(prefs, prefix + "radius"));
        if (filter instanceof RouteFilter) {
            RouteFilter routeFilter = (RouteFilter) filter;
            routeFilter.setDuration(getInteger(prefs, prefix + "duration"));
            routeFilter.setLength(getInteger(prefs, prefix + "length"));
            String ids = prefs.getString(prefix + "features", null);
            List<Feature> selected = null;
            if (ids != null) {
                selected = new ArrayList<>();
                // split drops trailing empty strings, so "3,5," yields "3" and "5". An id whose
                // feature is no longer in the cache is skipped.
                for (String id : ids.split(",")) {
                    Feature feature = id.isEmpty() ? null : Database.getInstance(App.context).getCache().getFeatureDao().load(Long.valueOf(id));
                    if (feature != null) {
                        selected.add(feature);
                    }
                }
            }
            routeFilter.setFeatures(selected);
        }
    }

    private static void putInteger(SharedPreferences.Editor editor, String key, Integer value) {
        if (value == null) {
            // Removing the key instead of storing a value lets getInteger tell a cleared field
            // (null) from a real 0.
            editor.remove(key);
        } else {
            editor.putInt(key, value);
        }
    }

    private static Integer getInteger(SharedPreferences prefs, String key) {
        // The default of 0 is never used, because the key is checked first.
        return prefs.contains(key) ? prefs.getInt(key, 0) : null;
    }

    private static boolean containsId(List<Feature> features, Long id) {
        for (Feature feature : features) {
            if (feature.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trimmed text, or null for an empty field.
     */
    private static String toValue(EditText field) {
        String text = field.getText().toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * The whole number in the field times unit, or null for an empty or unreadable field.
     */
    private static Integer toNumber(EditText field, int unit) {
        String text = toValue(field);
        try {
            // For example, "90" with unit 60 gives 5400, while "1.5" or "abc" throws
            // NumberFormatException and gives null.
            return text == null ? null : Integer.parseInt(text) * unit;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String toText(Integer value, int unit) {
        return value == null ? null : String.valueOf(value / unit);
    }
}
