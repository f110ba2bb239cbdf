/*
 * Hosts the lists screen and implements ListsView, turning the adapter's requests into activity
 * launches, share intents, visibility changes, shortcut updates and an undo snackbar. The adapter
 * and layout manager are created once in onCreate. The views are wired in onCreateView. Each
 * onResume rebuilds the items from the database summaries, so changes made in other screens show
 * on return. onStop dismisses the snackbar and forces any pending delete, so a deletion that was
 * not undone still reaches the database when the screen is left.
 */
package de.obbezo.basket.components.lists;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.util.SortedList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.obbezo.basket.ListSummary;
import de.obbezo.basket.R;
import de.obbezo.basket.ShoppingList;
import de.obbezo.basket.components.createlist.CreateListActivity;
import de.obbezo.basket.components.editlist.EditListActivity;
import de.obbezo.basket.components.main.MainActivity;
import de.obbezo.basket.components.showlist.ShowListActivity;
import de.obbezo.basket.ui.UiUtils;
import de.obbezo.basket.ui.decoration.SpacingDecoration;
import de.obbezo.rating.RateDialog;

public final class ListsFragment extends Fragment implements ListsView {

    private RecyclerView recyclerView;
    private View emptyView;
    private LinearLayoutManager layoutManager;
    private FloatingActionButton fab;

    /**
     * Package-private; the fragment reads and sets the adapter's fields directly.
     */
    ListsAdapter adapter;
    /**
     * Stays null until the first delete shows a snackbar.
     */
    private Snackbar snackbar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ListsAdapter(this, getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        snackbar = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // The cast assumes MainActivity hosts this fragment.
        final MainActivity mainActivity = (MainActivity) getActivity();

        final View view = inflater.inflate(R.layout.fragment_lists, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ScrollListener());
        recyclerView.addItemDecoration(new SpacingDecoration((int) getResources().getDimension(R.dimen.lists_space)));
        // The button belongs to the activity's layout, and its click listener is set again each
        // time this view is created.
        fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // Goes through the adapter's view, which is this fragment.
        fab.setOnClickListener(v -> adapter.view.openCreateList());
        fab.show();

        mainActivity.requestDrawerClose();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        rateDialog(getActivity());

        // Rebuild the sorted list from the stored list summaries
        final ListsAdapter adapter = this.adapter;
        if (adapter.items != null) {
            // Clearing the old sorted list sends removal notifications through its callback before
            // it is replaced.
            adapter.items.clear();
        }
        adapter.items = new SortedList<>(ListSummary.class, adapter.new ItemCallback(adapter));
        // addAll sorts the summaries by name through ItemCallback.
        adapter.items.addAll(adapter.repository.database.getListSummaries());
        adapter.updateEmptyState();
        adapter.notifyDataSetChanged();
    }

    private void rateDialog(final Context context) {
        // Unless neverRequestRating has been stored as true, showIfDue decides whether the dialog
        // appears.
        final SharedPreferences preferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("neverRequestRating", false)) {
            new RateDialog.Builder(context).build().showIfDue();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (snackbar != null) {
            snackbar.dismiss();
        }
        // Runs the delete now instead of waiting for the delay; the later posted call then does
        // nothing, because executed is set.
        if (adapter.pendingDelete != null) {
            adapter.pendingDelete.deleteNow();
        }
    }

    @Override
    public void openCreateList() {
        // Horizontal center and bottom edge of the button: with x 100, width 56, y 500 and height
        // 56, this gives centerX 128 and centerY 556, passed as extras.
        final int centerX = (int) (fab.getX() + fab.getWidth() / 2);
        final int centerY = (int) (fab.getY() + fab.getHeight());
        final Intent intent = new Intent(getActivity(), CreateListActivity.class);
        intent.putExtra("centerX", centerX);
        intent.putExtra("centerY", centerY);
        getActivity().startActivity(intent);
        // On Lollipop and later, overridePendingTransition(0, 0) turns off the default activity
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void scrollToPosition(final int position) {
        recyclerView.scrollToPosition(position);
    }

    @Override
    public void openList(final ShoppingList list) {
        final Intent intent = new Intent(getActivity(), ShowListActivity.class);
        intent.putExtra("id", list.id);
        // Started for a result with request code 1.
        startActivityForResult(intent, 1);
    }

    @Override
    public void openEditList(final ShoppingList list, final int adapterPosition) {
        // The card's horizontal center and bottom edge are computed the same way as for the button
        // in openCreateList.
        final View itemView = recyclerView.findViewHolderForAdapterPosition(adapterPosition).itemView;
        final int centerX = (int) (itemView.getX() + itemView.getWidth() / 2);
        final int centerY = (int) (itemView.getY() + itemView.getHeight());
        final Intent intent = new Intent(getActivity(), EditListActivity.class);
        intent.putExtra("id", list.id);
        intent.putExtra("centerX", centerX);
        intent.putExtra("centerY", centerY);
        getActivity().startActivity(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    @Override
    public void shareText(final String text) {
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    @Override
    public void setEmptyVisible(final boolean visible) {
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showUndoSnackbar() {
        snackbar = Snackbar.make(getActivity().findViewById(R.id.coordinator_layout),
                R.string.list_deleted, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo, v -> undoDelete());
        snackbar.show();
    }

    // Cancels the pending deletion and puts the list back, unless the delay or onStop has
    // already deleted it
    private void undoDelete() {
        final ListsAdapter.DeleteTask pendingDelete = adapter.pendingDelete;
        // Once the delete has run there is nothing to restore, so the undo is ignored.
        if (pendingDelete.executed) {
            return;
        }
        // Setting undone makes deleteNow a no-op, whether the posted call or onStop runs it.
        pendingDelete.undone = true;
        final ListSummary item = pendingDelete.item;
        // Adding to the sorted list puts the summary back at its name position, which indexOf then
        // gives for scrolling.
        adapter.items.add(item);
        adapter.view.scrollToPosition(adapter.items.indexOf(item));
        adapter.updateEmptyState();
        adapter.view.updateShortcuts(adapter.repository.getList(item.id));
    }

    @Override
    public void updateShortcuts(final ShoppingList list) {
        UiUtils.updateShortcuts(getActivity(), list);
    }

    private final class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // A downward scroll (dy > 0) hides the button; an upward scroll or none shows it.
            final boolean negative = dy <= 0;
            setFabVisible(negative);
        }
    }

    @Override
    public void setFabVisible(final boolean visible) {
        if (visible) {
            fab.show();
        } else {
            fab.hide();
        }
    }
}
