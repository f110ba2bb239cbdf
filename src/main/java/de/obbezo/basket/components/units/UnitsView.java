/*
 * Callbacks through which the adapter and listeners drive action mode, dialogs, scrolling and the
 * deletion snackbar.
 */
package de.obbezo.basket.components.units;

public interface UnitsView {

	void startActionMode();

	void finishActionMode();

	void setActionModeTitle(String title);

	void scrollTo(int position);

	void showDeletedMessage(int amount);

	void showEditDialog(String name, String namePlural, String abbreviation);

	void showCreateDialog();
}
