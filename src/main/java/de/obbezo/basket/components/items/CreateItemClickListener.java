/*
 * Click listener for the floating add button. Each click goes from the fragment to its adapter's
 * host, which is that fragment, and starts item creation.
 */
package de.obbezo.basket.components.items;

import android.view.View;

final class CreateItemClickListener implements View.OnClickListener {

    private final ItemsFragment fragment;

    private CreateItemClickListener(ItemsFragment fragment) {
        this.fragment = fragment;
    }

    public static View.OnClickListener create(ItemsFragment fragment) {
        return new CreateItemClickListener(fragment);
    }

    @Override
    public final void onClick(View view) {
        fragment.adapter.host.createItem();
    }
}
