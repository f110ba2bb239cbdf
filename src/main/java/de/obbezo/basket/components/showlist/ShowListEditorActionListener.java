package de.obbezo.basket.components.showlist;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Lets the activity decide on the editor action; its boolean result tells the TextView whether the
 * action was consumed.
 */
final class ShowListEditorActionListener implements TextView.OnEditorActionListener {

  private final ShowListActivity activity;

  private ShowListEditorActionListener(ShowListActivity activity) {
    this.activity = activity;
  }

  public static TextView.OnEditorActionListener create(ShowListActivity activity) {
    return new ShowListEditorActionListener(activity);
  }

  @Override
  public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    return ShowListActivity.access$200(activity, view, actionId);
  }
}
