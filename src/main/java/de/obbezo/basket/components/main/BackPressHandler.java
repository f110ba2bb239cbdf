package de.obbezo.basket.components.main;

/**
 * Implemented by fragments that want a back press before MainActivity handles it.
 */
public interface BackPressHandler {

    /**
     * Handles a back press. Returns true iff the back press was consumed.
     *
     * @return True iff the back press was consumed.
     */
    boolean handleBackPress();

}
