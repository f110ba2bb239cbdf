/*
 * Places an item in a group together with the quantity and comment it has there; both its text and
 * its ordering come from the item's name.
 */
package de.obbezo.basket;

import de.obbezo.basket.label.Textual;

public final class GroupItem implements Textual, Comparable {

    public final int groupId;

    public final Item item;

    public float quantity;

    public String comment;

    public GroupItem(int groupId, Item item, float quantity, String comment) {
        this.groupId = groupId;
        this.item = item;
        this.quantity = quantity;
        this.comment = comment;
    }

    @Override
    public String getText() {
        return this.item.name;
    }

    @Override
    public int compareTo(Object obj) {
        GroupItem other = (GroupItem) obj;
        // Case-sensitive, unlike Group and Item, so "Zucchini" sorts before "apple".
        return this.item.name.compareTo(other.item.name);
    }
}
