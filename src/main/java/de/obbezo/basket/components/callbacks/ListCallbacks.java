/*
 * Declares the operations a Groups list adapter calls on its screen: opening a group, making a
 * list from it, selection, rename and add dialogs, title, empty state and scrolling.
 */
package de.obbezo.basket.components.callbacks;

/**
 * The Groups screen operations GroupsAdapter calls; GroupsFragment implements them.
 */
public interface ListCallbacks {

    void createListFromGroup(int groupId);

    void openGroup(int groupId);

    void endSelection();

    void setEmptyVisible(boolean visible);

    void showRenameDialog(String groupName);

    void onGroupsDeleted(int numDeleted);

    void setTitle(String title);

    void showAddDialog();

    void startSelection();

    void scrollTo(int position);
}
