/*
 * An immutable category with an id and a name, identified by its id alone and sorted with id 1
 * first, then by name.
 */
package de.obbezo.basket;

public class Category implements Comparable {
    public final String name;
    public final int id;

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    // The category with id 1 always sorts first
    @Override
    public int compareTo(Object another) {
        Category anotherCategory = (Category) another;
        // All categories other than id 1 sort by name without regard to case. Passing an object
        // that is not a Category throws ClassCastException.
        return this.id == 1 ? (anotherCategory.id == 1 ? 0 : -1) : anotherCategory.id == 1 ? 1 : this.name.compareToIgnoreCase(anotherCategory.name);
    }

    @Override
    public int hashCode() {
        // Hash and equality use only the id, so two categories with the same id but different
        // names are equal.
        return this.id;
    }

    @Override
    public boolean equals(Object object) {
        return (object instanceof Category) && this.id == ((Category) object).id;
    }
}
