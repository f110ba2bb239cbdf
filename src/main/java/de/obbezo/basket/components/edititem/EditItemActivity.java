/*
 * Lets the user edit a single item's name, unit and category outside any group, and create new
 * units or categories along the way. onCreate reads the item id and builds the presenter, which
 * loads the item and either fills the name field or finishes the screen when the item is missing.
 * Only when the screen is not finishing does it fill the spinners. Saving builds a new Item with
 * the same id and passes it to the repository's updateItem. The create dialogs are built once and
 * reused, and their listeners add each new entry to the repository and to the matching spinner.
 */
package de.obbezo.basket.components.edititem;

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

import de.obbezo.basket.Category;
import de.obbezo.basket.Item;
import de.obbezo.basket.R;
import de.obbezo.basket.Unit;
import de.obbezo.basket.sort.ItemOrderComparator;
import de.obbezo.basket.sort.ListItemComparator;
import de.obbezo.basket.ui.DialogTextWatcher;

public class EditItemActivity extends AppCompatActivity implements EditItemView {
    /**
     * Package-private so the click listeners in this package can reach the view through it.
     */
    EditItemPresenter presenter;
    private EditText nameInput;
    private Spinner unitsSpinner;
    private Spinner categoriesSpinner;
    private ArrayAdapter<Unit> unitAdapter;
    private ArrayAdapter<Category> categoryAdapter;
    private AlertDialog createUnitDialog;
    private AlertDialog createCategoryDialog;
    // Kept so that each opening of a reused dialog removes the watcher the last one added.
    private TextWatcher unitNameWatcher, categoryNameWatcher;

    @Override
    public final void addCategory(Category category) {
        categoryAdapter.add(category);
        // Uses the presenter's comparator so the new category lands in the same order as the first
        // fill, then selects it so a save applies it.
        categoryAdapter.sort(new ItemOrderComparator());
        categoriesSpinner.setSelection(categoryAdapter.getPosition(category));
    }

    @Override
    public final void addUnit(Unit unit) {
        unitAdapter.add(unit);
        unitAdapter.sort(new ListItemComparator());
        unitsSpinner.setSelection(unitAdapter.getPosition(unit));
    }

    @Override
    public final void setName(String name) {
        nameInput.setText(name);
    }

    @Override
    public final void finishWithResult(boolean ok) {
        if (ok) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public final String getName() {
        return nameInput.getText().toString();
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
    public final void showCreateUnitDialog() {
        // show() comes first because the dialog inflates its layout on first showing; before that,
        // findViewById would return null.
        createUnitDialog.show();

        EditText unitNameInput = (EditText) createUnitDialog.findViewById(R.id.unit_name);
        unitNameInput.removeTextChangedListener(unitNameWatcher);
        unitNameWatcher = new DialogTextWatcher(createUnitDialog);

        unitNameInput.addTextChangedListener(unitNameWatcher);
        // Clearing after the new watcher is attached lets it see the reset, so each opening starts
        // with empty fields.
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
    public void onBackPressed() {
        // Back reports RESULT_OK even though nothing is saved.
        presenter.view.finishWithResult(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_item);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The name input must be found before the presenter is built, because its constructor
        // writes the loaded name into it.
        nameInput = (EditText) findViewById(R.id.name_input);
        unitsSpinner = (Spinner) findViewById(R.id.units_spinner);
        categoriesSpinner = (Spinner) findViewById(R.id.categories_spinner);
        ImageButton createUnitButton = (ImageButton) findViewById(R.id.create_unit_button);
        ImageButton createCategoryButton = (ImageButton) findViewById(R.id.create_category_button);

        Intent intent = getIntent();
        int itemId = intent.getIntExtra("itemId", -1);

        // A missing extra arrives as -1.
        if (itemId == -1) {
            finish();
        }

        presenter = new EditItemPresenter(this, itemId);
        // The presenter finishes the activity when the item does not exist
        if (isFinishing()) {
            // If itemId was -1, the finish() above also makes isFinishing() true, so setup stops
            // here too. Returning skips getUnits and getCategories, which read the presenter's
            // item and need it to be non-null.
            return;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        unitAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
        // getUnits sets presenter.unitIndex, so it must run before the selection reads it; the
        // category list works the same way.
        unitAdapter.addAll(presenter.getUnits());
        unitsSpinner.setAdapter(unitAdapter);
        unitsSpinner.setSelection(presenter.unitIndex);

        categoryAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
        categoryAdapter.addAll(presenter.getCategories());
        categoriesSpinner.setAdapter(categoryAdapter);
        categoriesSpinner.setSelection(presenter.categoryIndex);

        createUnitButton.setOnClickListener(CreateUnitClickListener.create(this));
        createCategoryButton.setOnClickListener(CreateCategoryClickListener.create(this));

        // Built once and reused on every opening; Cancel has no listener and just dismisses.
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
        // Shares its menu resource with the group item screen; only home and action_save are
        // handled below.
        getMenuInflater().inflate(R.menu.activity_edit_list_item, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                presenter.view.finishWithResult(true);
                result = true;
                break;
            case R.id.action_save:
                String name = presenter.view.getName().trim();
                Unit unit = presenter.view.getSelectedUnit();
                Category category = presenter.view.getSelectedCategory();
                // Keep the old name if the new one is empty or too long
                String newName = name.length() <= 0 || name.length() > 30 ? presenter.item.name : name;
                // The new Item keeps the loaded id, so the update targets the same item. For
                // example, a blank name saves the name that was loaded at start.
                Item updatedItem = new Item(presenter.item.id, newName, category, unit);
                presenter.repository.updateItem(updatedItem);
                presenter.view.finishWithResult(true);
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
            // A blank name is ignored silently; otherwise the created category is added to the
            // spinner and selected.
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
