/*
 * Receives the adapter position of a row that has been swiped away.
 */
package de.obbezo.basket.ui.swipe;

public interface SwipeListener {

    void onItemSwiped(int position);
}
