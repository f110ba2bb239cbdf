package de.obbezo.basket.components.showlist;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes the tapped row's position to addSuggestion, so positions must match the activity's
 * suggestion order.
 */
final class ShowListItemClickListener implements AdapterView.OnItemClickListener {

  private final ShowListActivity activity;

  private ShowListItemClickListener(ShowListActivity activity) {
    this.activity = activity;
  }

  public static AdapterView.OnItemClickListener create(ShowListActivity activity) {
    return new ShowListItemClickListener(activity);
  }

  @Override
  public final void onItemClick(AdapterView parent, View view, int position, long id) {
      activity.addSuggestion(position);
  }
}
