/*
 * A list preference whose choices are built at construction from the navigation apps installed on
 * the device. Code 0, "unspecified", is always offered; codes 1, 2 and 3 (Google, Yandex, Waze)
 * are added only when NaviUtils finds a handler for that app's intent. The stored values are the
 * codes as strings, paired in order with their localized names.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import java.util.ArrayList;

import ru.ralrorel.model.MapPoint;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.utils.NaviUtils;

public class NavigationAppsListPref extends ListPref {

	public NavigationAppsListPref(Context context) {
		super(context);
		initValues();
	}

	public NavigationAppsListPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		initValues();
	}

	private void initValues() {
		// The zero point only builds intents to probe for installed apps and is never navigated
		// to.
		MapPoint dummy = new MapPoint(0f, 0f);
		ArrayList<String> values = new ArrayList<>();
		ArrayList<String> entries = new ArrayList<>();

		int app = 0;
		values.add(String.valueOf(app));
		entries.add(getName(app));

		Intent google = NaviUtils.googleIntent(dummy);
		if (NaviUtils.hasPackage(getContext(), google)) {
			app = 1;
			values.add(String.valueOf(app));
			entries.add(getName(app));
		}

		Intent yandex = NaviUtils.yandexIntent(dummy);
		if (NaviUtils.hasPackage(getContext(), yandex)) {
			app = 2;
			values.add(String.valueOf(app));
			entries.add(getName(app));
		}

		Intent waze = NaviUtils.wazeIntent(dummy);
		if (NaviUtils.hasPackage(getContext(), waze)) {
			app = 3;
			values.add(String.valueOf(app));
			entries.add(getName(app));
		}

		// Values and entries are filled in step, so index i of each describes the same app.
		String[] valuesArray = new String[values.size()];
		String[] entriesArray = new String[entries.size()];
		values.toArray(valuesArray);
		entries.toArray(entriesArray);
		setEntryValues(valuesArray);
		setEntries(entriesArray);
	}

	public String getName(int app) {
		int id = -1;
		switch (app) {
			case 0:
				id = R.string.navi_unspecified;
				break;
			case 1:
				id = R.string.navi_google;
				break;
			case 2:
				id = R.string.navi_yandex;
				break;
			case 3:
				id = R.string.navi_waze;
				break;
		}
		// Codes without a string resource give an empty name.
		return id > 0 ? getContext().getResources().getString(id) : "";
	}
}
