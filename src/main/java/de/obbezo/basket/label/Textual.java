/*
 * Anything that can supply a text string through getText.
 */
package de.obbezo.basket.label;

public interface Textual {

    String getText();
}
