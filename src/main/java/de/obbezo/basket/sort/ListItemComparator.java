/*
 * Orders units with id 1 ahead of all others, and the rest by their names under a default-locale
 * collator. For example, ids 7 and 1 give 1, and two ids of 1 give 0. Any argument that isn't a
 * Unit throws ClassCastException.
 */
package de.obbezo.basket.sort;

import de.obbezo.basket.Unit;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class ListItemComparator implements Comparator {

    private final Collator collator = Collator.getInstance(Locale.getDefault());

    @Override
    public final int compare(Object o1, Object o2) {
        Unit lhs, rhs;
        lhs = (Unit) o1;
        rhs = (Unit) o2;

        int value;
        if (lhs.id == 1) value = rhs.id == 1 ? 0 : -1;
        else if (rhs.id == 1) value = 1;
        else value = collator.compare(lhs.name, rhs.name);

        return value;
    }
}
