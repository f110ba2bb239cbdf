package de.obbezo.basket.components.categories;

/**
 * Interface to listen for changes in CategoriesFragment and CategoriesAdapter.
 */
public interface CategoriesListener {

    void startSelection();

    void scrollTo(int position);

    void showAddDialog();

    void showRenameDialog(String categoryName);

    void endSelection();

    /**
     * CategoriesAdapter passes the number of selected items as a decimal string, e.g. "3".
     */
    void setTitle(String title);

    /**
     * Called after deleting categories.
     */
    void onCategoriesDeleted(int numDeleted);

}
