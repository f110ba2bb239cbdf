/*
 * Immutable item with an id, name, category and unit; items sort by name ignoring case and print
 * as their name.
 */
package de.obbezo.basket;

public class Item implements Comparable {
    
    public final int id;
    
    public final String name;
    
    public final Category category;
    
    public final Unit unit;
    
    public Item(int id, String name, Category category, Unit unit) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.unit = unit;
    }
    
    @Override
    public int compareTo(Object obj) {
        Item other = (Item) obj;
        // Case-insensitive, so "apple" and "Apple" compare as equal.
        return this.name.compareToIgnoreCase(other.name);
    }
    
    @Override
    public String toString() {
        return this.name;
    }
}
