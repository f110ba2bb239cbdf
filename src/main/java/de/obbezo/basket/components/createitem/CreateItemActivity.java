/*
 * Screen for entering a new item's name and choosing its unit and category from spinners, with
 * dialogs to add a unit or category on the spot. onCreate loads units and categories from the
 * presenter's repository, sorts them into adapters and builds both dialogs once. The click
 * listeners in this package then reopen those same dialogs and call back into onUnitCreated or
 * onCategoryCreated. The save menu action checks the trimmed name, stores the item and finishes
 * with its id as the result; back and up finish with a cancelled result.
 */
package de.obbezo.basket.components.createitem;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import de.obbezo.basket.Category;
import de.obbezo.basket.R;
import de.obbezo.basket.Unit;
import de.obbezo.basket.exception.InvalidStateException;
import de.obbezo.basket.sort.ItemOrderComparator;
import de.obbezo.basket.sort.ListItemComparator;
import de.obbezo.basket.ui.DialogTextWatcher;

import java.util.Arrays;

public class CreateItemActivity extends AppCompatActivity implements CreateItemView {

    private EditText nameInput;
    private Spinner unitsSpinner;
    private Spinner categoriesSpinner;

    private ArrayAdapter<Unit> unitAdapter;
    private ArrayAdapter<Category> categoryAdapter;

    /**
     * Package-visible so the save listeners can read the dialog's input fields; each dialog is
     * built once in onCreate and reused on every opening.
     */
    AlertDialog unitDialog;
    AlertDialog categoryDialog;
    // Kept so that each opening of a reused dialog removes the watcher the last one added.
    private DialogTextWatcher unitNameWatcher, categoryNameWatcher;

    /**
     * Set in onCreate before any listener is attached; the listeners reach the view and the
     * repository through it.
     */
    CreateItemPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_item);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        nameInput = (EditText) findViewById(R.id.name_input);
        unitsSpinner = (Spinner) findViewById(R.id.units_spinner);
        categoriesSpinner = (Spinner) findViewById(R.id.categories_spinner);

        ImageButton createUnitButton = (ImageButton) findViewById(R.id.create_unit_button);
        ImageButton createCategoryButton = (ImageButton) findViewById(R.id.create_category_button);

        // Created before the spinners are filled, since units and categories come from
        // presenter.repository.
        presenter = new CreateItemPresenter(this);

        // Setup app bar
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Setup spinners with sorted entries
        unitAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
        Unit[] units = presenter.repository.getUnits();
        // Units and categories use different comparators; onUnitCreated and onCategoryCreated
        // re-sort with the same ones, so a new entry lands where a fresh load would put it.
        Arrays.sort(units, new ListItemComparator());
        unitAdapter.addAll(units);
        unitsSpinner.setAdapter(unitAdapter);

        categoryAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
        Category[] categories = presenter.repository.getCategories();
        Arrays.sort(categories, new ItemOrderComparator());
        categoryAdapter.addAll(categories);
        categoriesSpinner.setAdapter(categoryAdapter);

        createUnitButton.setOnClickListener(CreateUnitClickListener.create(this));
        createCategoryButton.setOnClickListener(CreateCategoryClickListener.create(this));

        // Setup dialogs
        unitDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.create_unit)
                .setView(R.layout.dialog_create_unit)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create, SaveUnitClickListener.create(this))
                .create();

        // Both positive buttons get listeners that look up the input fields by id in these
        // dialogs; the cancel buttons have no listener and only close the dialog.
        categoryDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.action_create_category)
                .setView(R.layout.dialog_create_category)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create, SaveCategoryClickListener.create(this))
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
                // The -1 item id is ignored, because finishWithResult only uses the id when
                // itemWasCreated is true.
                presenter.view.finishWithResult(false, -1);

                result = true;
                break;

            case R.id.action_save: {
                int itemId;

                try {
                    // Trimming comes before the length check, so a name of only spaces counts as
                    // empty; for example "  Milk " becomes "Milk", length 4, which passes the 1 to
                    // 30 range.
                    String name = presenter.view.getItemName().trim();
                    Unit unit = presenter.view.getSelectedUnit();
                    Category category = presenter.view.getSelectedCategory();

                    if (name.length() == 0 || name.length() > 30)
                        throw new InvalidStateException("The item name \"" + name + "\" is invalid.");

                    // Reached only with a valid name; the stored item's id becomes the activity
                    // result below.
                    itemId = presenter.repository.addItem(name, category, unit).id;

                } catch (InvalidStateException e) {
                    // Only the exception thrown just above is caught; the screen stays open so the
                    // user can correct the name.
                    presenter.view.showNameInvalidError();

                    result = true;
                    break;
                }

                presenter.view.finishWithResult(true, itemId);

                result = true;
                break;
            }

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        presenter.view.finishWithResult(false, -1);
    }

    @Override
    public String getItemName() {
        return nameInput.getText().toString();
    }

    @Override
    public Unit getSelectedUnit() {
        int position = unitsSpinner.getSelectedItemPosition();
        // The spinner position indexes the adapter directly, because the adapter holds the same
        // sorted list the spinner shows.
        return unitAdapter.getItem(position);
    }

    @Override
    public Category getSelectedCategory() {
        int position = categoriesSpinner.getSelectedItemPosition();
        return categoryAdapter.getItem(position);
    }

    @Override
    public void finishWithResult(boolean itemWasCreated, int itemId) {
        if (itemWasCreated) {
            Intent result = new Intent();
            // The caller reads the new item's id from the "itemId" extra.
            result.putExtra("itemId", itemId);

            setResult(RESULT_OK, result);

        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    @Override
    public void showNameInvalidError() {
        Toast.makeText(this, R.string.name_invalid, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showUnitDialog() {
        // show() runs first so the dialog has set up its layout before its fields are looked up by
        // id.
        unitDialog.show();

        EditText unitNameInput = (EditText) unitDialog.findViewById(R.id.unit_name);
        // Removing the previous watcher before adding a new one keeps a single watcher on the
        // field across repeated openings; on the first opening unitNameWatcher is still null.
        unitNameInput.removeTextChangedListener(unitNameWatcher);
        unitNameWatcher = new DialogTextWatcher(unitDialog);
        unitNameInput.addTextChangedListener(unitNameWatcher);
        // Clearing happens after the new watcher is attached, so the watcher is told about the
        // now-empty name.
        unitNameInput.setText("");

        ((EditText) unitDialog.findViewById(R.id.unit_name_plural)).setText("");
        ((EditText) unitDialog.findViewById(R.id.unit_abbreviation)).setText("");
    }

    @Override
    public void showCategoryDialog() {
        categoryDialog.show();

        EditText categoryNameInput = (EditText) categoryDialog.findViewById(R.id.category_name);
        categoryNameInput.removeTextChangedListener(categoryNameWatcher);
        categoryNameWatcher = new DialogTextWatcher(categoryDialog);
        categoryNameInput.addTextChangedListener(categoryNameWatcher);
        categoryNameInput.setText("");
    }

    @Override
    public void onUnitCreated(Unit unit) {
        // The new entry is appended, the list is re-sorted with the comparator used in onCreate,
        // and the entry is then selected at its position after sorting.
        unitAdapter.add(unit);
        unitAdapter.sort(new ListItemComparator());
        unitsSpinner.setSelection(unitAdapter.getPosition(unit));
    }

    @Override
    public void onCategoryCreated(Category category) {
        categoryAdapter.add(category);
        categoryAdapter.sort(new ItemOrderComparator());
        categoriesSpinner.setSelection(categoryAdapter.getPosition(category));
    }
}
