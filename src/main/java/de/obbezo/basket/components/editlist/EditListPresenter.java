package de.obbezo.basket.components.editlist;

import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;

public final class EditListPresenter {
    final EditListView view;
    final StorageManager repository;
    final ShoppingList list;

    /**
     * Loads the list for listId and fills the name field immediately, so the view's inputs must
     * exist before construction.
     */
    public EditListPresenter(EditListView view, int listId) {
        this.view = view;
        repository = StorageManager.instance;
        list = repository.getList(listId);
        this.view.showName(list.name);
    }

    public final void onBackPressed() {
        view.closeScreen();
    }
}
