package de.obbezo.basket;

/**
 * A group as the groups screen shows it: its name with the number of its items.
 */
public class GroupSummary {
    public final int id;
    public final String name;
    public final int itemCount;

    public GroupSummary(int id, String name, int itemCount) {
        this.id = id;
        this.name = name;
        this.itemCount = itemCount;
    }
}
