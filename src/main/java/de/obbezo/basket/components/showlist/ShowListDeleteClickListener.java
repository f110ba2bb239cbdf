package de.obbezo.basket.components.showlist;

import android.content.DialogInterface;

/**
 * Dialog button listener that hands the click to the activity; which button was pressed is
 * ignored.
 */
final class ShowListDeleteClickListener implements DialogInterface.OnClickListener {

  private final ShowListActivity activity;

  private ShowListDeleteClickListener(ShowListActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnClickListener create(ShowListActivity activity) {
    return new ShowListDeleteClickListener(activity);
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
      ShowListActivity.access$800(activity);
  }
}
