/*
 * Mutable Textual whose getText returns the public field's current value.
 */
package de.obbezo.basket.label;

public final class TextValue implements Textual {

    public String text;

    public TextValue(String text) {
        this.text = text;
    }

    @Override
    public final String getText() {
        return this.text;
    }
}
