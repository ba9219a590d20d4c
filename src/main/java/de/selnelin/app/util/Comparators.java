/*
 * Comparator factories: by Id id ascending, by Id creation date newest first, and by the creation
 * date of Hotspot or Question objects ascending.
 */
package de.selnelin.app.util;

import de.selnelin.app.model.Id;

import java.util.Comparator;
import java.util.Date;

import brimebex.Hotspot;
import brimebex.Question;

public class Comparators {
    public static Comparator<Id> idComparator() {
        return new Comparator<Id>() {
            @Override
            public int compare(Id lhs, Id rhs) {
                // Ascending by id; the left id must be non-null.
                return lhs.getId().compareTo(rhs.getId());
            }
        };
    }

    /**
     * Newest first; items without a date come last.
     */
    public static Comparator<Id> createdComparator() {
        return new Comparator<Id>() {
            @Override
            public int compare(Id lhs, Id rhs) {
                if (lhs.getCreated() == null || rhs.getCreated() == null)
                    return lhs.getCreated() == rhs.getCreated() ? 0 : lhs.getCreated() == null ? 1 : -1;
                if (lhs.getCreated().equals(rhs.getCreated()))
                    return 0;
                return lhs.getCreated().after(rhs.getCreated()) ? -1 : 1;
            }
        };
    }

    public static Comparator<? super Object> dateComparator() {
        return new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return getCreatedDate(lhs).compareTo(getCreatedDate(rhs));
            }
        };
    }

    private static Date getCreatedDate(Object item) {
        // Anything that is not a Hotspot is cast to Question, so lists sorted with dateComparator
        // may hold only these two types, and they need non-null dates.
        return item instanceof Hotspot ? ((Hotspot)item).getCreated() : ((Question)item).getCreated();
    }
}
