/*
 * Immutable measuring unit whose identity is its id: equality and hashing use only the id. Sorting
 * places id 1 before all other units and orders the rest by name, ignoring case.
 */
package de.obbezo.basket;

public class Unit implements Comparable {
    public final int id;
    public final String name;
    public final String namePlural;
    public final String abbreviation;

    public Unit(int id, String name, String namePlural, String abbreviation) {
        this.id = id;
        this.name = name;
        this.namePlural = namePlural;
        this.abbreviation = abbreviation;
    }

    /**
     * Two units that both have id 1 compare equal; a non-Unit argument makes the cast throw
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        Unit otherUnit = (Unit) o;
        if(id == 1) {
            return otherUnit.id == 1 ? 0 : -1;
        } else if(otherUnit.id == 1) {
            return 1;
        } else {
            return name.compareToIgnoreCase(otherUnit.name);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Unit && ((Unit) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
