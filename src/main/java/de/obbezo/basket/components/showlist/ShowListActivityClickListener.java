package de.obbezo.basket.components.showlist;

import android.view.View;

/**
 * Plain view click listener that forwards every click to the activity, whatever view was clicked.
 */
final class ShowListActivityClickListener implements View.OnClickListener {

  private final ShowListActivity activity;

  private ShowListActivityClickListener(ShowListActivity activity) {
    this.activity = activity;
  }

  public static View.OnClickListener create(ShowListActivity activity) {
    return new ShowListActivityClickListener(activity);
  }

  @Override
  public final void onClick(View view) {
     ShowListActivity.access$1100(activity);
  }
}
