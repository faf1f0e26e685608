/*
 * Base holder around a root view; subclasses assign root, then look up children by id.
 */
package ru.ralrorel.multitoplivo.views;

import android.view.View;

public class Group {
	protected View root;

	public View getRootView() {
		return root;
	}

	@SuppressWarnings("unchecked")
	public final <E extends View> E getView(int id) {
		return (E) root.findViewById(id);
	}
}
