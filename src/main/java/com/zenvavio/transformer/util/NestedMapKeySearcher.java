package com.zenvavio.transformer.util;

import java.util.Comparator;
import java.util.List;

/**
 * <p>
 * A strategy pattern for how to find a key among the keys in a {@link NestedMap}.
 * </p>
 */

public interface NestedMapKeySearcher {

    /**
     * Finds the index for the given key.
     * 
     * @param simpleKey
     *            the <b>simple</b> key to find
     * @param comparator
     *            how to compare <code>String</code>s (from
     *            <code>nestedMapElements</code>) to <code>simpleKey</code>
     * @param nestedMapElements
     *            the {@link NestedMapElement}s to look into
     * @return the index, or -1 if the key is not found
     */
    int getIndexForKey(String simpleKey,
                       Comparator<String> comparator,
                       List<NestedMapElement> nestedMapElements);

    /**
     * A {@link NestedMapKeySearcher} that uses a binary search. This search
     * relies on the order of the <code>nestedMapElements</code>.
     */
    public static final NestedMapKeySearcher SORTED = new SortedNestedMapSearcher();

    /**
     * A {@link NestedMapKeySearcher} that searches in an unsorted order.
     */
    public static final NestedMapKeySearcher UNSORTED = new UnsortedNestedMapSearcher();

    /**
     * Linear scan that needs no ordering; returns the first match, so with duplicate names the
     * lowest index wins. Cost grows with the list size.
     */
    static class UnsortedNestedMapSearcher implements NestedMapKeySearcher {

        public int getIndexForKey(String simpleKey,
                                  Comparator<String> comparator,
                                  List<NestedMapElement> nestedMapElements) {
            int size = nestedMapElements.size();
            for (int i = 0; i < size; i++) {
                NestedMapElement nestedMapElement = nestedMapElements.get(i);
                // Element name goes first and the key second, so a comparator that is not
                // symmetric sees the same argument order as the sorted search.
                int ret = comparator.compare(nestedMapElement.getRelativeName(), simpleKey);
                if (ret == 0) return i;
            }
            return -1;
        }
    }

    static class SortedNestedMapSearcher implements NestedMapKeySearcher {

        public int getIndexForKey(String simpleKey,
                                  Comparator<String> comparator,
                                  List<NestedMapElement> namepathNodes) {
            // A rangeEnd of -1 stands for the end of the list, so the whole list is searched.
            return getIndexForKeyInSortedRange(simpleKey, comparator, namepathNodes, 0, -1);
        }

        /**
         * Searches for <code>simpleKey</code> in <code>namepathNodes</code> between
         * <code>rangeStart</code> and <code>rangeEnd</code> (both inclusive).
         * <code>comparator</code> is used for the comparison. <code>namepathNodes</code> must be
         * pre-sorted in an order consistent with <code>comparator</code>.
         * 
         * @param simpleKey
         *            the <b>simple</b> key to find
         * @param comparator
         *            how to compare <code>String</code>s (from
         *            <code>namepathNodes</code>) to <code>simpleKey</code>
         * @param namepathNodes
         *            the {@link NestedMapElement}s to look into
         * @param rangeStart
         *            the index to start searching (inclusive)
         * @param rangeEnd
         *            the index to stop searching (inclusive); a negative value means the end of the list
         * @return the index, if the comparator finds
         *         <code>namepathNodes.get(index).getRelativeName()</code> equal to <code>simpleKey</code>, else -1
         */
        public static int getIndexForKeyInSortedRange(String simpleKey,
                                                      Comparator<String> comparator,
                                                      List<NestedMapElement> namepathNodes,
                                                      int rangeStart,
                                                      int rangeEnd) {

            // Checks run before any access. rangeEnd must be below size, rangeStart must be at
            // least 0, and rangeStart may equal the exclusive limit, which means an empty range.
            int listSize = namepathNodes.size();
            if (rangeEnd >= listSize) throw new IndexOutOfBoundsException("rangeEnd: " + rangeEnd +
                                                                          " size: " + listSize);
            if (rangeStart < 0) throw new IndexOutOfBoundsException("rangeStart cannot be negative: " +
                                                                    rangeStart);
            // rangeLimit is exclusive. For a list of size 10: rangeEnd -1 gives limit 10, and
            // rangeEnd 4 gives limit 5.
            int rangeLimit = rangeEnd < 0 ? listSize : rangeEnd + 1;
            if (rangeStart > rangeLimit) throw new IndexOutOfBoundsException("rangeStart:"
                                                                             + rangeStart
                                                                             + " limit: "
                                                                             + rangeLimit);

            // An empty range, including an empty list, returns -1 before any get() call.
            if (rangeStart == rangeLimit) return -1;

            // currentTime is the highest index known to sort below the key. It starts one below
            // the range, so probes never go below rangeStart.
            int currentTime = rangeStart - 1; // i.e., out-of-range
            // The first probe is the last element in range. When the key sorts after it, the
            // search stops at once with no further probes.
            int nextTime = rangeLimit - 1;
            int comparison;

            for (;;) {

                NestedMapElement nextElement = namepathNodes.get(nextTime);
                comparison = comparator.compare(nextElement.getRelativeName(), simpleKey);

                // in case we've found it
                if (comparison == 0) return nextTime;

                // A name that sorts before the key moves the lower bound up. The next probe is the
                // midpoint, e.g. current 2 and limit 9 give 5.
                if (comparison < 0) { // [larger = "later" in search order]

                    // No index is left above this probe within the range.
                    if (nextTime + 1 >= rangeLimit) return -1;

                    currentTime = nextTime;
                    nextTime = (currentTime + rangeLimit) / 2;
                } else {

                    // No index is left between the lower bound and this probe, so the key is
                    // absent.
                    if (nextTime - 1 <= currentTime) return -1;

                    rangeLimit = nextTime;
                    // The first branch runs only when the shrunk limit equals rangeEnd, which is
                    // an inclusive index, so the probe jumps straight to rangeStart.
                    if (rangeLimit == rangeEnd) {
                        nextTime = rangeStart;
                    } else {
                        nextTime = (currentTime + rangeLimit) / 2;
                    }
                }
            }
        }
    }
}
