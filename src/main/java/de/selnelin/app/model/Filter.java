/*
 * Search criteria for hotspot and route lists, turned into a SQL WHERE clause with positional
 * arguments. Text fields become LIKE conditions. When radius, latitude and longitude are all set,
 * getBounds works out a bounding box around the point, and buildQuery adds range checks on the
 * subclass's coordinate columns. Subclasses name those columns and may append their own conditions
 * to the Query that the base buildQuery returns.
 */
package de.selnelin.app.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Filter {
    // constants
    private static final double MIN_LAT = Math.toRadians(-90);
    private static final double MAX_LAT = Math.toRadians(90);
    private static final double MIN_LON = Math.toRadians(-180);
    private static final double MAX_LON = Math.toRadians(180);
    /**
     * earth's radius in km
     */
    private static final double EARTH_RADIUS = 6371.01;

    // filter attributes
    private String title;
    private String zip;
    private String location;
    private Integer radiusInKm;
    private Double lat;
    private Double lon;

    private long userFavId;
    private boolean onlyFav;

    public boolean isOnlyFav() {
        return onlyFav;
    }

    protected void setOnlyFav(boolean onlyFav) {
        this.onlyFav = onlyFav;
    }

    public long getUserFavId() {
        return userFavId;
    }

    /**
     * The Long is unboxed, so passing null throws NullPointerException.
     */
    public void setUserFavId(Long userFavId) {
        this.userFavId = userFavId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Integer getRadiusInKm() {
        return radiusInKm;
    }

    public void setRadiusInKm(Integer radiusInKm) {
        this.radiusInKm = radiusInKm;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    /**
     * Returns null unless radius, lat and lon are all set; otherwise returns [minLat, maxLat,
     * minLon, maxLon] in degrees.
     */
    public double[] getBounds() {
        double[] bounds = null;
        if (getRadiusInKm() != null && getLat() != null && getLon() != null) {
            bounds = new double[4];

            // calculate distance in angular radius
            double maxAngular = getRadiusInKm() / EARTH_RADIUS;

            // calculate latitude bounds
            double startLatRad = Math.toRadians(getLat());
            double startLonRad = Math.toRadians(getLon());
            double minLatRad = startLatRad - maxAngular;
            double maxLatRad = startLatRad + maxAngular;

            if (minLatRad > MIN_LAT && maxLatRad < MAX_LAT) { // no pole is included
                // calculate longitude bounds
                double deltaLon = Math.asin(Math.sin(maxAngular) / Math.cos(startLatRad));
                double minLonRad = startLonRad - deltaLon;
                if (minLonRad < MIN_LON) {
                    // Wrapping makes min greater than max near the date line. Example: lon 179.9
                    // plus 0.18 gives 180.08, which the max branch below wraps to -179.92.
                    minLonRad += 2 * Math.PI;
                }
                double maxLonRad = startLonRad + deltaLon;
                if (maxLonRad > MAX_LON) {
                    maxLonRad -= 2 * Math.PI;
                }
                bounds[2] = Math.toDegrees(minLonRad);
                bounds[3] = Math.toDegrees(maxLonRad);
            } else { // a pole is within the distance
                // With a pole inside the radius, the latitude range is clamped to +/-90 and all
                // longitudes are allowed.
                minLatRad = Math.max(minLatRad, MIN_LAT);
                maxLatRad = Math.min(maxLatRad, MAX_LAT);
                bounds[2] = Math.toDegrees(MIN_LON);
                bounds[3] = Math.toDegrees(MAX_LON);
            }
            bounds[0] = Math.toDegrees(minLatRad);
            bounds[1] = Math.toDegrees(maxLatRad);

        }
        return bounds;
    }

    protected abstract String latitudeKey();

    protected abstract String longitudeKey();

    public Query buildQuery() {
        Query query = new Query();
        // Every query requires published = 1, and the clause starts with WHERE, so callers use
        // where() directly after the table part.
        query.append("WHERE published = 1 ");
        if (getTitle() != null) {
            // Title and location match anywhere in the text; zip matches only as a prefix.
            query.append("AND title like ? ").add("%" + getTitle() + "%");
        }
        if (getZip() != null) {
            query.append("AND zip like ? ").add(getZip() + "%");
        }
        if (getLocation() != null) {
            query.append("AND location like ? ").add("%" + getLocation() + "%");
        }

        double[] bounds = getBounds();
        if (bounds != null) {
            // Both latitude bounds are inclusive.
            query
                    .append("AND " + latitudeKey() + " >= ? AND " + latitudeKey() + " <= ? ")
                    .add(bounds[0])
                    .add(bounds[1]);
            // Across the date line the longitude bounds wrap (min > max), so either side matches.
            query
                    .append("AND (" + longitudeKey() + " >= ? " + (bounds[2] > bounds[3] ? "OR " : "AND ") + longitudeKey() + " <= ?) ")
                    .add(bounds[2])
                    .add(bounds[3]);
        }

        return query;
    }

    /**
     * Builds the clause text and its argument strings side by side. Each ? appended must be
     * followed by exactly one add, in the same order; numbers are stored as their String.valueOf
     * text.
     */
    public static class Query {
        private StringBuilder whereCondition;
        private List<String> arguments;

        /**
         * The constructor is private, so queries are created only through Filter.buildQuery.
         */
        private Query() {
            whereCondition = new StringBuilder();
            arguments = new ArrayList<>();
        }

        public Query append(String value) {
            whereCondition.append(value);
            return this;
        }

        public Query add(String value) {
            arguments.add(value);
            return this;
        }

        public Query add(double val) {
            return add(String.valueOf(val));
        }

        public Query add(int val) {
            return add(String.valueOf(val));
        }

        public String where() {
            return whereCondition.toString();
        }

        /**
         * The array order matches the order of the ? placeholders in where().
         */
        public String[] arguments() {
            return arguments.toArray(new String[arguments.size()]);
        }
    }
}
