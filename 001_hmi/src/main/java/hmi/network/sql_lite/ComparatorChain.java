/*
 * Orders result entries by several sort keys, tried in the order they were added. The first
 * comparator that returns a non-zero value decides, so later comparators only break ties.
 */
package hmi.network.sql_lite;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Compares entries by a list of comparators: the first one that finds a difference decides.
 */
public class ComparatorChain implements Comparator<NavigableResultSet.Entry> {

    private final List<Comparator<NavigableResultSet.Entry>> comparators = new ArrayList<>();

    public void addComparators(List<Comparator<NavigableResultSet.Entry>> comparators) {
        // Appends to the keys already added, so repeated calls extend the order and do not replace
        // it.
        this.comparators.addAll(comparators);
    }

    @Override
    public int compare(NavigableResultSet.Entry o1, NavigableResultSet.Entry o2) {
        for (Comparator<NavigableResultSet.Entry> comparator : comparators) {
            int result = comparator.compare(o1, o2);
            if (result != 0) {
                return result;
            }
        }
        // All keys equal, or no comparators at all, makes the entries compare equal.
        return 0;
    }
}
