package de.obbezo.basket.components.showlist;

import android.content.DialogInterface;

/**
 * Dialog button listener for the cancel path; the pressed button index and dialog are ignored.
 */
final class ShowListCancelClickListener implements DialogInterface.OnClickListener {

  private final ShowListActivity activity;

  private ShowListCancelClickListener(ShowListActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnClickListener create(ShowListActivity activity) {
    return new ShowListCancelClickListener(activity);
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
      ShowListActivity.access$1000(activity);
  }
}
