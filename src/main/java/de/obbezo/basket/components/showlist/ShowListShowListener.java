package de.obbezo.basket.components.showlist;

import android.content.DialogInterface;

/**
 * Runs the activity's hook once the dialog is shown; the dialog argument itself is not used.
 */
final class ShowListShowListener implements DialogInterface.OnShowListener {

  private final ShowListActivity activity;

  private ShowListShowListener(ShowListActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnShowListener create(ShowListActivity activity) {
    return new ShowListShowListener(activity);
  }

  @Override
  public final void onShow(DialogInterface dialog) {
      ShowListActivity.access$900(activity);
  }
}
