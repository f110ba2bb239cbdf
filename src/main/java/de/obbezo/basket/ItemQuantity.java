/*
 * Immutable pairing of a name, a quantity and a unit, with a display string built once during
 * construction. It can wrap an Item or stand alone with only a name.
 */
package de.obbezo.basket;

import de.obbezo.basket.ui.UiUtils;

public final class ItemQuantity {

    public final Item item;

    public final String name;

    public final float quantity;

    public final Unit unit;

    public final String description;

    public ItemQuantity(Item item, float quantity, Unit unit) {
        this.item = item;
        this.name = item.name;
        this.quantity = quantity;
        // A null unit falls back to the default unit from StorageManager; unit must be assigned
        // before buildDescription reads it.
        this.unit = unit == null ? StorageManager.instance.defaultUnit : unit;
        this.description = buildDescription();
    }

    public ItemQuantity(String name, float quantity, Unit unit) {
        this.item = null;
        this.name = name;
        this.quantity = quantity;
        this.unit = unit == null ? StorageManager.instance.defaultUnit : unit;
        this.description = buildDescription();
    }

    private String buildDescription() {
        // Whole quantities print without a fraction: 2.0 gives "Milk, 2 " followed by the unit's
        // display name, and 1.5 gives "Milk, 1.5 …"; zero or a negative quantity gives just the
        // name.
        if (this.quantity > 0) {
            return new StringBuilder()
                    .append(this.name)
                    .append(", ")
                    .append(this.quantity % 1 == 0 ? Integer
                            .toString((int) this.quantity) : Float.toString(this.quantity))
                    .append(" ")
                    .append(UiUtils.getDisplayName(this.quantity, this.unit))
                    .toString();
        } else {
            return this.name;
        }
    }

    @Override
    public String toString() {
        return this.description;
    }
}
