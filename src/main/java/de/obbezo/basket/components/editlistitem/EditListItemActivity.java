/*
 * Shows a form for editing one item of a shopping list: its name, quantity, unit, category and
 * comment. onCreate reads listId and itemId from the intent and lets EditListItemPresenter load
 * the item and fill the text fields. It then fills both spinners from the presenter's sorted
 * arrays and selects the item's current unit and category. Two reusable dialogs create new units
 * and categories, insert them into the adapters and select them. Saving from the options menu
 * writes the item and its list entry through the presenter's repository and returns RESULT_OK;
 * back and up return RESULT_CANCELED.
 */
package de.obbezo.basket.components.editlistitem;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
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
import de.obbezo.basket.Item;
import de.obbezo.basket.R;
import de.obbezo.basket.Unit;
import de.obbezo.basket.ui.UiUtils;
import de.obbezo.basket.sort.ItemOrderComparator;
import de.obbezo.basket.sort.ListItemComparator;
import de.obbezo.basket.ui.DialogTextWatcher;

public class EditListItemActivity extends AppCompatActivity
        implements EditListItemView {
    /**
     * Package-private so the click listeners in this package can reach the view through it.
     */
    EditListItemPresenter presenter;

    /**
     * Both adapters keep their entries in the presenter's sort order; addUnit and addCategory
     * re-sort after each insert to keep that order.
     */
    private ArrayAdapter<Unit> unitAdapter;
    private ArrayAdapter<Category> categoryAdapter;

    /**
     * Built once in onCreate and shown again on each create click.
     */
    private AlertDialog unitDialog;
    private AlertDialog categoryDialog;
    // Kept so that each opening of a reused dialog removes the watcher the last one added.
    private DialogTextWatcher unitNameWatcher, categoryNameWatcher;

    private EditText nameInput;
    private EditText quantityInput;
    private Spinner unitSpinner;
    private Spinner categorySpinner;
    private ImageButton createUnitButton;
    private ImageButton createCategoryButton;
    private EditText commentInput;

    @Override
    public final void addCategory(Category category) {
        categoryAdapter.add(category);
        // Sorting moves the new entry to its ordered place, so its index is looked up after the
        // sort rather than taken as the last position.
        categoryAdapter.sort(new ItemOrderComparator());
        int index = categoryAdapter.getPosition(category);
        categorySpinner.setSelection(index);
    }

    @Override
    public final void addUnit(Unit unit) {
        unitAdapter.add(unit);
        // Units use ListItemComparator, the same order EditListItemPresenter.getUnits applies.
        unitAdapter.sort(new ListItemComparator());
        int index = unitAdapter.getPosition(unit);
        unitSpinner.setSelection(index);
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
    public final void closeWithResult(boolean itemModified) {
        // RESULT_OK tells the caller the item changed; any other close reports RESULT_CANCELED.
        if (itemModified)
            setResult(RESULT_OK);
        else
            setResult(RESULT_CANCELED);
        finish();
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
    public final Unit getUnit() {
        // The spinner reports only a position, so the Unit object is taken from the adapter at
        // that index.
        return unitAdapter.getItem(unitSpinner.getSelectedItemPosition());
    }

    @Override
    public final Category getCategory() {
        return categoryAdapter.getItem(categorySpinner.getSelectedItemPosition());
    }

    @Override
    public final String getComment() {
        return commentInput.getText().toString();
    }

    @Override
    public final void showUnitDialog() {
        // Shown before its fields are looked up, because the dialog's content views are created
        // when it is first shown.
        unitDialog.show();
        ((EditText) unitDialog.findViewById(R.id.unit_name)).removeTextChangedListener(unitNameWatcher);
        // The new watcher is attached before the fields are cleared, so clearing the name below
        // notifies it of the empty text.
        unitNameWatcher = new DialogTextWatcher(unitDialog);
        ((EditText) unitDialog.findViewById(R.id.unit_name)).addTextChangedListener(unitNameWatcher);
        ((EditText) unitDialog.findViewById(R.id.unit_name)).setText("");
        ((EditText) unitDialog.findViewById(R.id.unit_name_plural)).setText("");
        ((EditText) unitDialog.findViewById(R.id.unit_abbreviation)).setText("");
    }

    @Override
    public final void showCategoryDialog() {
        categoryDialog.show();
        ((EditText) categoryDialog.findViewById(R.id.category_name)).removeTextChangedListener(categoryNameWatcher);
        // Same order as the unit dialog: drop the previous watcher, attach a new one, then clear
        // the field so the watcher sees the empty name.
        categoryNameWatcher = new DialogTextWatcher(categoryDialog);
        ((EditText) categoryDialog.findViewById(R.id.category_name)).addTextChangedListener(categoryNameWatcher);
        ((EditText) categoryDialog.findViewById(R.id.category_name)).setText("");
    }

    @Override
    public final void showQuantityError() {
        Toast.makeText(this, R.string.quantity_nan, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back closes without saving and reports RESULT_CANCELED.
        presenter.view.closeWithResult(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_list_item);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        nameInput = (EditText) findViewById(R.id.name_input);
        quantityInput = (EditText) findViewById(R.id.quantity_input);
        unitSpinner = (Spinner) findViewById(R.id.units_spinner);
        categorySpinner = (Spinner) findViewById(R.id.categories_spinner);
        createUnitButton = (ImageButton) findViewById(R.id.create_unit_button);
        createCategoryButton = (ImageButton) findViewById(R.id.create_category_button);
        commentInput = (EditText) findViewById(R.id.comment_input);

        Intent intent = getIntent();
        // Both ids are required; -1 marks a missing extra.
        int listId = intent.getIntExtra("listId", -1);
        int itemId = intent.getIntExtra("itemId", -1);
        if (listId == -1 || itemId == -1)
            finish();
        // The presenter fills name, comment and quantity while it is constructed, so the inputs
        // are bound first.
        presenter = new EditListItemPresenter(this, listId, itemId);

        // Initialize component states

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        int color = presenter.list.color;

        toolbar.setBackgroundColor(color);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(UiUtils.darkenColor(color));

        unitAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
        // getUnits also sets presenter.unitPosition, so it must run before that field is read two
        // lines below.
        unitAdapter.addAll(presenter.getUnits());
        unitSpinner.setAdapter(unitAdapter);
        unitSpinner.setSelection(presenter.unitPosition);

        categoryAdapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);
        // getCategories sets presenter.categoryPosition in the same way, so it is called before
        // the selection is applied.
        categoryAdapter.addAll(presenter.getCategories());
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setSelection(presenter.categoryPosition);

        createUnitButton.setOnClickListener(CreateUnitClickListener.create(this));
        createCategoryButton.setOnClickListener(CreateCategoryClickListener.create(this));

        // Each dialog is built once; the negative button has no listener and only dismisses the
        // dialog.
        unitDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.create_unit)
                .setView(R.layout.dialog_create_unit)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create, new UnitDialogListener())
                .create();

        categoryDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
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
                presenter.view.closeWithResult(false);
                result = true;
                break;
            // Reads every field through the view, then writes the item and its list entry. Only a
            // NumberFormatException from the quantity stops the save; it shows a toast and keeps
            // the screen open.
            case R.id.action_save:
                result = true;
                try {
                    String name = presenter.view.getName().trim();
                    String quantity = presenter.view.getQuantity().trim();
                    Unit unit = presenter.view.getUnit();
                    Category category = presenter.view.getCategory();
                    String comment = presenter.view.getComment();
                    Item oldItem = presenter.item.item;
                    // Keep the previous name if the new one is empty or too long
                    if (name.length() <= 0 || name.length() > 30)
                        name = oldItem.name;
                    presenter.item.comment = comment;
                    // Example: "1,5" becomes 1.5 once the comma is replaced. "0" or a negative
                    // value leaves the old quantity, and an empty field stores -1, which the
                    // presenter treats as no quantity.
                    if (!quantity.equals("")) {
                        float parsedQuantity = Float.parseFloat(quantity.replace(",", "."));
                        if (parsedQuantity > 0)
                            presenter.item.quantity = parsedQuantity;
                    }
                    else
                        presenter.item.quantity = -1;
                    // The shared item is replaced by a new Item with the same id carrying name,
                    // category and unit; the list entry holding comment and quantity is saved
                    // separately.
                    Item updatedItem = new Item(oldItem.id, name, category, unit);
                    presenter.listRepository.updateItem(updatedItem);
                    presenter.listRepository.saveListItem(presenter.item);
                } catch (NumberFormatException ex) {
                    presenter.view.showQuantityError();
                    // Leaves the switch before closeWithResult, with result already true so the
                    // menu event counts as handled.
                    break;
                }
                presenter.view.closeWithResult(true);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Creates a unit from the three trimmed fields when the name is not blank; plural and
     * abbreviation may be empty. The repository returns the stored unit, which addUnit inserts and
     * selects.
     */
    private final class UnitDialogListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            String name = ((EditText) unitDialog.findViewById(R.id.unit_name)).getText().toString();
            String pluralName = ((EditText) unitDialog.findViewById(R.id.unit_name_plural)).getText().toString();
            String abbreviation = ((EditText) unitDialog.findViewById(R.id.unit_abbreviation)).getText().toString();
            name = name.trim();
            pluralName = pluralName.trim();
            abbreviation = abbreviation.trim();
            if (name.length() > 0) {
                Unit unit = presenter.listRepository.addUnit(name, pluralName, abbreviation);
                presenter.view.addUnit(unit);
            }
        }
    }

    /**
     * Works like the unit dialog with a single name field; a blank name creates nothing.
     */
    private final class CategoryDialogListener implements DialogInterface.OnClickListener {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
            String name = ((EditText) categoryDialog.findViewById(R.id.category_name)).getText().toString();
            name = name.trim();
            if (name.length() > 0) {
                Category category = presenter.listRepository.addCategory(name);
                presenter.view.addCategory(category);
            }
        }
    }
}
