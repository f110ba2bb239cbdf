/*
 * Orders any two objects by their toString under the default-locale Collator, so the order follows
 * language rules rather than character codes.
 */
package de.obbezo.basket.sort;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public final class CollatingComparator implements Comparator<Object> {

    private final Collator collator = Collator.getInstance(Locale.getDefault());

    @Override
    public final int compare(Object t1, Object t2) {
        return collator.compare(t1.toString(), t2.toString());
    }
}
