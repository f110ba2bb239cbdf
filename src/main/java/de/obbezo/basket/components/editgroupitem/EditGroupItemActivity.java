/*
 * Lets the user edit one item inside a group: its name, quantity, unit, category and comment, and
 * create new units and categories on the spot. onCreate reads the group and item ids from the
 * intent and builds the presenter, which fills the text fields. It then fills both spinners from
 * the presenter's sorted lists. The save action writes item-level and group-level values back
 * through the presenter's repository and closes the screen. The two create dialogs are built once
 * and reused, and their listeners add each new entry to the repository and then to the matching
 * spinner.
 */
package de.obbezo.basket.components.editgroupitem;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import de.obbezo.basket.Category;
import de.obbezo.basket.Item;
import de.obbezo.basket.R;
import de.obbezo.basket.Unit;
import de.obbezo.basket.sort.ItemOrderComparator;
import de.obbezo.basket.sort.ListItemComparator;
import de.obbezo.basket.ui.DialogTextWatcher;

public class EditGroupItemActivity extends AppCompatActivity implements EditGroupItemView {

    /**
     * Package-private so the click listeners in this package can reach the view through it; it is
     * set in onCreate before any listener is attached.
     */
    EditGroupItemPresenter presenter;
    private EditText nameInput;
    private EditText quantityInput;
    private Spinner unitsSpinner;
    private Spinner categoriesSpinner;
    private ArrayAdapter<Unit> unitAdapter;
    private ArrayAdapter<Category> categoryAdapter;
    private EditText commentInput;
    private AlertDialog createUnitDialog;
    private AlertDialog createCategoryDialog;
    // Kept so that each opening of a reused dialog removes the watcher the last one added.
    private TextWatcher unitNameWatcher, categoryNameWatcher;

    @Override
    public final void addCategory(Category category) {
        categoryAdapter.add(category);
        // Sorting with the comparator the presenter used keeps the new category in the same order
        // as the first fill, and selecting it means a save applies it.
        categoryAdapter.sort(new ItemOrderComparator());
        categoriesSpinner.setSelection(categoryAdapter.getPosition(category));

    }

    @Override
    public final void addUnit(Unit unit) {
        unitAdapter.add(unit);
        // ListItemComparator matches the presenter's unit order, so positions stay consistent with
        // the initial list.
        unitAdapter.sort(new ListItemComparator());
        unitsSpinner.setSelection(unitAdapter.getPosition(unit));
    }

    @Override
    public final void setName(String name) {
        nameInput.setText(name);
    }

    @Override
    public final void setQuantity(String quantity) {
        quantityInput.setText(quantity);
    }

    @Override
    public final void setComment(String comment) {
        commentInput.setText(comment);
    }

    @Override
    public final String getName() {
        return nameInput.getText().toString();
    }

    @Override
    public final String getQuantity() {
        return quantityInput.getText().toString();
    }

    @Override
    public final Unit getSelectedUnit() {
        // With no units the spinner reports position -1, which lies outside the adapter.
        return unitAdapter.getItem(unitsSpinner.getSelectedItemPosition());
    }

    @Override
    public final Category getSelectedCategory() {
        return categoryAdapter.getItem(categoriesSpinner.getSelectedItemPosition());
    }

    @Override
    public final String getComment() {
        return commentInput.getText().toString();
    }

    @Override
    public final void showCreateUnitDialog() {
        // show() comes first because the dialog inflates its layout on first showing; before that,
        // findViewById would return null.
        createUnitDialog.show();

        EditText unitNameInput = (EditText) createUnitDialog.findViewById(R.id.unit_name);
        // On the first opening the stored watcher is still null, and removing it changes nothing.
        unitNameInput.removeTextChangedListener(unitNameWatcher);
        unitNameWatcher = new DialogTextWatcher(createUnitDialog);

        unitNameInput.addTextChangedListener(unitNameWatcher);
        // Clearing after the new watcher is attached lets it see the reset, so each opening starts
        // with empty name, plural and abbreviation fields.
        unitNameInput.setText("");
        ((EditText) createUnitDialog.findViewById(R.id.unit_name_plural)).setText("");
        ((EditText) createUnitDialog.findViewById(R.id.unit_abbreviation)).setText("");
    }

    @Override
    public final void showCreateCategoryDialog() {
        createCategoryDialog.show();

        EditText categoryNameInput = (EditText) createCategoryDialog.findViewById(R.id.category_name);
        categoryNameInput.removeTextChangedListener(categoryNameWatcher);
        categoryNameWatcher = new DialogTextWatcher(createCategoryDialog);
        categoryNameInput.addTextChangedListener(categoryNameWatcher);
        categoryNameInput.setText("");
    }

    @Override
    public final void finishOk() {
        // Back, up and a successful save all end here, so each of them reports RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public final void showInvalidQuantity() {
        Toast.makeText(this, R.string.quantity_nan, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishOk, so it reports RESULT_OK instead of the default canceled
        // result, even though nothing is saved.
        presenter.view.finishOk();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_list_item);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The inputs must be looked up before the presenter is built, because its constructor
        // writes the name, comment and quantity into them.
        nameInput = (EditText) findViewById(R.id.name_input);
        quantityInput = (EditText) findViewById(R.id.quantity_input);
        unitsSpinner = (Spinner) findViewById(R.id.units_spinner);
        categoriesSpinner = (Spinner) findViewById(R.id.categories_spinner);
        ImageButton createUnitButton = (ImageButton) findViewById(R.id.create_unit_button);
        ImageButton createCategoryButton = (ImageButton) findViewById(R.id.create_category_button);
        commentInput = (EditText) findViewById(R.id.comment_input);

        Intent intent = getIntent();
        int groupId = intent.getIntExtra("groupId", -1);
        int itemId = intent.getIntExtra("itemId", -1);

        if (groupId == -1 || itemId == -1) {
            finish();
        }

        presenter = new EditGroupItemPresenter(this, groupId, itemId);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        unitAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
        // getUnits also sets presenter.unitIndex, so it must run before the selection below reads
        // it. If the item's unit is not in the list, the index stays 0 and the first unit is
        // selected.
        unitAdapter.addAll(presenter.getUnits());
        unitsSpinner.setAdapter(unitAdapter);
        unitsSpinner.setSelection(presenter.unitIndex);

        categoryAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
        categoryAdapter.addAll(presenter.getCategories());
        categoriesSpinner.setAdapter(categoryAdapter);
        categoriesSpinner.setSelection(presenter.categoryIndex);

        createUnitButton.setOnClickListener(CreateUnitClickListener.create(this));
        createCategoryButton.setOnClickListener(CreateCategoryClickListener.create(this));

        // Built once and reused on every opening; the negative buttons have no listener, so Cancel
        // just dismisses the dialog.
        createUnitDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.create_unit)
                .setView(R.layout.dialog_create_unit)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create, new UnitDialogListener())
                .create();

        createCategoryDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.action_create_category)
                .setView(R.layout.dialog_create_category)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create, new CategoryDialogListener())
                .create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit_list_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                presenter.view.finishOk();
                result = true;
                break;
            case R.id.action_save:
                try {
                    // Name and quantity are trimmed, while the comment is kept exactly as typed.
                    String name = presenter.view.getName().trim();
                    String quantity = presenter.view.getQuantity().trim();
                    Unit unit = presenter.view.getSelectedUnit();
                    Category category = presenter.view.getSelectedCategory();
                    String comment = presenter.view.getComment();
                    Item oldItem = presenter.item.item;
                    // Keep the old name if the new one is empty or too long
                    if (name.length() <= 0 || name.length() > 30) {
                        // For example, "  Milk  " passes as "Milk" (4 characters), while a blank
                        // entry or one of 31 or more characters falls back to the stored name.
                        name = oldItem.name;
                    }
                    // The comment is set on the in-memory group item before the quantity is
                    // parsed, so after a parse failure it is already changed there but neither
                    // repository update runs.
                    presenter.item.comment = comment;
                    if (!quantity.equals("")) {
                        // A comma is accepted as the decimal separator, so "1,5" becomes 1.5; text
                        // that is still not a number throws NumberFormatException, which is
                        // handled below.
                        float parsedQuantity = Float.parseFloat(quantity.replace(",", "."));
                        // Zero, negative values and NaN leave the previous quantity untouched.
                        if (parsedQuantity > 0.0F) {
                            presenter.item.quantity = parsedQuantity;
                        }
                    } else {
                        // An empty input clears the quantity
                        presenter.item.quantity = -1.0F;
                    }
                    // Name, category and unit belong to the Item and are saved with updateItem;
                    // quantity and comment live on the group item and go through updateGroupItem.
                    Item updatedItem = new Item(oldItem.id, name, category, unit);
                    presenter.repository.updateItem(updatedItem);
                    presenter.repository.updateGroupItem(presenter.item);
                } catch (NumberFormatException exception) {
                    // On a bad quantity the screen stays open so the value can be corrected.
                    presenter.view.showInvalidQuantity();
                    result = true;
                    break;
                }
                presenter.view.finishOk();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    private final class CategoryDialogListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // A blank name is ignored silently; otherwise the repository creates the category, and
            // the returned object is added to the spinner and selected.
            String categoryName = ((EditText) createCategoryDialog.findViewById(R.id.category_name)).getText().toString();

            String trimmedName = categoryName.trim();
            if (trimmedName.length() > 0) {
                Category category = presenter.repository.addCategory(trimmedName);
                presenter.view.addCategory(category);
            }
        }
    }

    private final class UnitDialogListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            String unitName = ((EditText) createUnitDialog.findViewById(R.id.unit_name)).getText().toString();
            String unitNamePlural = ((EditText) createUnitDialog.findViewById(R.id.unit_name_plural)).getText().toString();
            String unitAbbreviation = ((EditText) createUnitDialog.findViewById(R.id.unit_abbreviation)).getText().toString();

            String trimmedName = unitName.trim();
            String trimmedNamePlural = unitNamePlural.trim();
            String trimmedAbbreviation = unitAbbreviation.trim();
            // Only the singular name is required; the plural and abbreviation may be saved empty.
            if (trimmedName.length() > 0) {
                Unit unit = presenter.repository.addUnit(trimmedName, trimmedNamePlural, trimmedAbbreviation);
                presenter.view.addUnit(unit);
            }
        }
    }
}
