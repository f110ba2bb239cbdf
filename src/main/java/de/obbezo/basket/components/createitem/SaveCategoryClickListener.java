/*
 * Positive-button handler of the category dialog: it reads the trimmed name from the activity's
 * categoryDialog, stores a new category through the repository and hands it to the view to add and
 * select.
 */
package de.obbezo.basket.components.createitem;

import android.content.DialogInterface;
import android.widget.EditText;

import de.obbezo.basket.Category;
import de.obbezo.basket.R;

final class SaveCategoryClickListener implements DialogInterface.OnClickListener {

    private final CreateItemActivity activity;

    private SaveCategoryClickListener(CreateItemActivity activity) {
        this.activity = activity;
    }

    public static DialogInterface.OnClickListener create(CreateItemActivity activity) {
        return new SaveCategoryClickListener(activity);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CreateItemPresenter presenter = activity.presenter;

        // Because of the trim, a name made only of spaces is skipped just like an empty one, and
        // the dialog closes without a new category.
        String name = ((EditText) activity.categoryDialog.findViewById(R.id.category_name)).getText().toString().trim();

        // Only create the category if a name was entered
        if (name.length() > 0) {
            Category category = presenter.repository.addCategory(name);
            presenter.view.onCategoryCreated(category);
        }
    }
}
