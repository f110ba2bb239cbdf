/*
 * Holds the item screen's view and the shared StorageManager instance, which the activity and
 * listeners use directly.
 */
package de.obbezo.basket.components.createitem;

import de.obbezo.basket.StorageManager;

public final class CreateItemPresenter {

    final CreateItemView view;
    final StorageManager repository;

    public CreateItemPresenter(CreateItemView view) {
        this.view = view;

        repository = StorageManager.instance;
    }
}
