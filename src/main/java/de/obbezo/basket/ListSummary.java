package de.obbezo.basket;

/**
 * A list as the lists screen shows it: its name and colour with the number of its items and of
 * those checked.
 */
public class ListSummary {
    public final int id;
    public final String name;
    public final int color;
    public final int itemCount;
    public final int checkedCount;

    public ListSummary(int id, String name, int color, int itemCount, int checkedCount) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.itemCount = itemCount;
        this.checkedCount = checkedCount;
    }
}
