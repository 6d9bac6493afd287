package org.obsavia.stupidsimplehomebrewtimer.tools;

import java.util.Comparator;

/**
 * Simple Integer Sort
 */
public class NumberComparator implements Comparator<RecipeItem> {

    /**
     * Sorts by time in descending order; equal times compare as equal.
     */
    @Override
    public int compare(RecipeItem o1, RecipeItem o2) {
        // Sorting in reverse order so it's easier to access the first
        // item and gives us the maximum time
        return Integer.compare(o2.time, o1.time);
    }
}
