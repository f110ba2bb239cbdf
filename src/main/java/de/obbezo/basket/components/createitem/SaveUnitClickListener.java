/*
 * Positive-button handler of the unit dialog: it reads the name, plural and abbreviation from the
 * activity's unitDialog, trims each, stores a new unit through the repository and lets the view
 * add and select it.
 */
package de.obbezo.basket.components.createitem;

import android.content.DialogInterface;
import android.widget.EditText;

import de.obbezo.basket.R;
import de.obbezo.basket.Unit;

final class SaveUnitClickListener implements DialogInterface.OnClickListener {

    private final CreateItemActivity activity;

    private SaveUnitClickListener(CreateItemActivity activity) {
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(CreateItemActivity activity) {
        return new SaveUnitClickListener(activity);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CreateItemPresenter presenter = activity.presenter;

        String name = ((EditText) activity.unitDialog.findViewById(R.id.unit_name)).getText().toString().trim();
        String namePlural = ((EditText) activity.unitDialog.findViewById(R.id.unit_name_plural)).getText().toString().trim();
        String abbreviation = ((EditText) activity.unitDialog.findViewById(R.id.unit_abbreviation)).getText().toString().trim();

        // Only create the unit if a name was entered
        if (name.length() > 0) {
            // Plural and abbreviation are passed even when they are empty; only the singular name
            // is required.
            Unit unit = presenter.repository.addUnit(name, namePlural, abbreviation);
            presenter.view.onUnitCreated(unit);
        }
    }
}
