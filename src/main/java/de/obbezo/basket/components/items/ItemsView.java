package de.obbezo.basket.components.items;

/**
 * Operations the items adapter calls on its host: search, creating and opening items, delete count
 * and action mode.
 */
public interface ItemsView {

    void openSearch();

    void createItem();

    void showDeletedCount(int deletedCount);

    void setActionTitle(String title);

    void closeSearch();

    void openItem(int id);

    void startActionMode();

    void stopActionMode();
}
