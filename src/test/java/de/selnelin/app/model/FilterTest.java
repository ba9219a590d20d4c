/*
 * Checks the bounding box Filter derives from a point and a radius in kilometres, and the WHERE
 * clause it builds from that box.
 */
package de.selnelin.app.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FilterTest {

    /**
     * Filter is abstract over its coordinate column names; this subclass names them lat and lon,
     * which show up in the WHERE text below.
     */
    private static Filter filter(Double lat, Double lon, Integer radiusInKm) {
        Filter filter = new Filter() {
            @Override
            protected String latitudeKey() {
                return "lat";
            }

            @Override
            protected String longitudeKey() {
                return "lon";
            }
        };
        filter.setLat(lat);
        filter.setLon(lon);
        filter.setRadiusInKm(radiusInKm);
        return filter;
    }

    @Test
    public void boundsAroundPointAndRadius() {
        // 10 km / 6371.01 km = 0.0899320° of latitude; at 48° asin(sin(..) / cos 48°) = 0.1344014° of longitude
        assertArrayEquals(new double[]{47.9100680, 48.0899320, 9.8655986, 10.1344014},
                filter(48.0, 10.0, 10).getBounds(), 1e-6);
    }

    @Test
    public void boundsWrapAtDateLineAndStopAtPole() {
        // At 179.95° the east edge 180.0399320 passes 180 and wraps to -179.9600680, so the west
        // value exceeds the east value.
        assertArrayEquals(new double[]{-0.0899320, 0.0899320, 179.8600680, -179.9600680},
                filter(0.0, 179.95, 10).getBounds(), 1e-6);
        // Near the pole, 89.95 + 0.0899320 passes 90, so the top clamps to 90 and every longitude
        // is included.
        assertArrayEquals(new double[]{89.8600680, 90, -180, 180},
                filter(89.95, 0.0, 10).getBounds(), 1e-6);
    }

    @Test
    public void searchAcrossDateLineKeepsBothSides() {
        // wrapped bounds: 179.86° and east of it, or -179.96° and west of it
        assertEquals("WHERE published = 1 AND lat >= ? AND lat <= ? AND (lon >= ? OR lon <= ?) ",
                filter(0.0, 179.95, 10).buildQuery().where());
    }

    @Test
    public void noBoundsWithoutRadius() {
        assertNull(filter(48.0, 10.0, null).getBounds());
    }
}
