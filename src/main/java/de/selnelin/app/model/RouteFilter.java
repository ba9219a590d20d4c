/*
 * Filter for routes, matching against the start_lat and start_lon columns of a route's starting
 * point. Optional maximum duration and length conditions are added after the base conditions.
 * getInstance keeps one shared instance while a user is logged in, and getFavoritesInstance builds
 * a fresh favorites-only filter each time. Features are stored and returned but do not enter
 * buildQuery.
 */
package de.selnelin.app.model;

import java.util.List;

import brimebex.Feature;

public class RouteFilter extends Filter {
    private static RouteFilter sInstance;

    private List<Feature> features;
    private Integer duration;
    private Integer length;

    private RouteFilter() {
    }

    public static RouteFilter getInstance() {
        if (Persistence.getUser() != null) {
            if (sInstance == null) {
                sInstance = new RouteFilter();
            }
            sInstance.setUserFavId(Persistence.getUser().getId());
        }
        return sInstance;
    }

    public static RouteFilter getFavoritesInstance() {
        RouteFilter filter = new RouteFilter();
        filter.setOnlyFav(true);
        filter.setUserFavId(Persistence.getUser().getId());
        return filter;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }

    @Override
    protected String latitudeKey() {
        return "start_lat";
    }

    @Override
    protected String longitudeKey() {
        return "start_lon";
    }

    @Override
    public Query buildQuery() {
        Query query = super.buildQuery();
        if (getDuration() != null) {
            // Limits are inclusive. For example, duration 60 appends "AND duration <= ?" with
            // argument "60".
            query.append("AND duration <= ? ").add(getDuration().intValue());
        }
        if (getLength() != null) {
            query.append("AND length <= ? ").add(getLength().intValue());
        }
        return query;
    }
}
