package de.obbezo.basket.components.editlist;

import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.StorageManager;

public final class EditListPresenter {
    final EditListView view;
    final StorageManager repository;
    final ShoppingList list;

    /**
     * Loads the list for groupId and fills the name field immediately, so the view's inputs must
     * exist before construction.
     */
    public EditListPresenter(EditListView view, int groupId) {
        this.view = view;
        repository = StorageManager.instance;
        list = repository.getList(groupId);
        this.view.showName(list.name);
    }

    public final void onBackPressed() {
        view.finish2();
    }
}
