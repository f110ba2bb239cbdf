/*
 * Callback interface declaring one method, onChanged, with no arguments or result.
 */
package de.obbezo.basket.ui;

public interface Listener {

		void onChanged();
	}
