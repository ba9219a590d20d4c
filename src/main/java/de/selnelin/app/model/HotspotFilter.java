/*
 * Filter for hotspots, matching against the lat and lon columns. getInstance creates one shared
 * instance on the first call made while a user is logged in, and sets its favorite-user id on
 * every call. With no user, it returns the existing instance, or null. getFavoritesInstance builds
 * a fresh favorites-only filter on each call and needs a logged-in user.
 */
package de.selnelin.app.model;

public class HotspotFilter extends Filter {
    private static HotspotFilter sInstance;

    private HotspotFilter() {
    }

    public static HotspotFilter getInstance() {
        if (Persistence.getUser() != null) {
            if (sInstance == null) {
                sInstance = new HotspotFilter();
            }
            sInstance.setUserFavId(Persistence.getUser().getId());
        }
        return sInstance;
    }

    public static HotspotFilter getFavoritesInstance() {
        HotspotFilter filter = new HotspotFilter();
        filter.setOnlyFav(true);
        filter.setUserFavId(Persistence.getUser().getId());
        return filter;
    }

    @Override
    protected String latitudeKey() {
        return "lat";
    }

    @Override
    protected String longitudeKey() {
        return "lon";
    }
}
