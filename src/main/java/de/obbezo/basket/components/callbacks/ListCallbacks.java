package de.obbezo.basket.components.callbacks;

/**
 * removeItem and selectItem take list positions, while openItem takes an item id.
 */
public interface ListCallbacks {

    void openItem(int id);

    void showDeletedCount(int itemCount);

    void addItem();

    void setLoading(boolean loading);

    void setSearchQuery(String text);

    void removeItem(int position);

    void setTitle(String title);

    void openSearch();

    void closeSearch();

    void selectItem(int position);
}
