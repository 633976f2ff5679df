/*
 * Sorts Region objects by ascending zOrder; the casts mean both arguments must be Region
 * instances.
 */
package app.layout;

import java.util.Comparator;

public final class RegionZOrderComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Region regionA = (Region) a;
        Region regionB = (Region) b;
        return Integer.compare(regionA.zOrder, regionB.zOrder);
    }
}
