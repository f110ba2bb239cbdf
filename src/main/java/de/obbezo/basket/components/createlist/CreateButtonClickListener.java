/*
 * Creates a shopping list from the name input and the chosen color, fills it with a group's items
 * when the presenter has a group, and then opens it. With no tile chosen, Math.random() below 1
 * gives a random index from 0 to colors.length - 1. A name outside 1 to 50 characters shows a
 * toast and stores nothing.
 */
package de.obbezo.basket.components.createlist;

import android.database.Cursor;
import android.view.View;
import android.widget.Toast;

import de.obbezo.basket.BasketDatabase;
import de.obbezo.basket.GroupItem;
import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.exception.InvalidStateException;

final class CreateButtonClickListener implements View.OnClickListener {

    private final CreateListActivity activity;

    private CreateButtonClickListener(CreateListActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(CreateListActivity activity) {
        return new CreateButtonClickListener(activity);
    }

    @Override
    public final void onClick(View v) {
        // The name is not trimmed, so a name made only of spaces passes the length check.
        String name = activity.nameInput.getText().toString();

        // If no color was selected choose a random one
        int color = activity.colors[activity.selectedPosition >= 0 ?
                activity.selectedPosition : (int) (Math.random() * activity.colors.length)];

        try {
            CreateListPresenter presenter = activity.presenter;

            if (name.length() <= 0 || name.length() > 50)
                throw new InvalidStateException("The list name \"" + name + "\" is invalid.");

            // Insert the list and read it back as the newest row
            BasketDatabase database = presenter.repository.database;
            // All three values are bound as strings, including the color's integer.
            database.insertList.bindAllArgsAsStrings(new String[]{name, Integer.toString(color), "1"});
            database.insertList.execute();

            // The new row is read back as the one with the largest _id in lists.
            Cursor cursor = database.getReadableDatabase()
                    .rawQuery("SELECT _id, name, color, group_by_categories FROM lists WHERE _id = (SELECT MAX(_id) FROM lists)",
                            null);
            cursor.moveToFirst();
            // Column order in the SELECT fixes the indexes: 0 id, 1 name, 2 color and 3 the group
            // flag, which is read as true when nonzero.
            ShoppingList list = new ShoppingList(cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
                    cursor.getInt(3) != 0);
            cursor.close();

            // Copy the items of the group into the new list
            if (presenter.group != null) {
                GroupItem[] groupItems = presenter.group.getItems();

                for (int i = 0; i < groupItems.length; i++) {
                    GroupItem groupItem = groupItems[i];
                    // Each group item is copied with its quantity and comment and a false flag;
                    // each new list item is saved on its own, and the list is saved once after the
                    // loop.
                    presenter.repository.saveListItem(
                            list.addItem(groupItem.item, groupItem.quantity, false, groupItem.comment));
                }

                presenter.repository.saveList(list);
            }

            // Without a group, the list is opened right after the insert and is not saved again.
            presenter.view.openList(list);

        } catch (InvalidStateException e) {
            Toast.makeText(activity, R.string.name_invalid, Toast.LENGTH_SHORT).show();
        }
    }
}
