/*
 * Holds the list screen's view and the shared StorageManager, and loads the group given by id,
 * where -1 means none; back just asks the view to close.
 */
package de.obbezo.basket.components.createlist;

import de.obbezo.basket.Group;
import de.obbezo.basket.StorageManager;

public final class CreateListPresenter {

    final CreateListView view;
    final StorageManager repository;
    final Group group;

    public CreateListPresenter(CreateListView view, int groupId) {
        this.view = view;

        repository = StorageManager.instance;
        group = (groupId != -1 ? repository.loadGroup(groupId) : null);
    }

    public final void handleBack() {
        view.closeScreen();
    }
}
