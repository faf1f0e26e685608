/*
 * Asks the user which navigation app should open a map point passed in the arguments. The Google
 * row is always clickable. The Yandex and Waze rows are shown only when NaviUtils finds a handler
 * for their intents. A tap reports the app code (1 Google, 2 Yandex, 3 Waze, the same codes
 * NavigationAppsListPref uses) and the point to the host activity, then dismisses the dialog.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ralrorel.model.MapPoint;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.utils.NaviUtils;

public class NaviChooseDialog extends BaseDialogFragment implements View.OnClickListener {
	private NaviChooseListener mCallback;
	private MapPoint point;

	public interface NaviChooseListener {
		void onChosen(int app, MapPoint point);
	}

	public static NaviChooseDialog newInstance(MapPoint point) {
		Bundle args = new Bundle();
		args.putParcelable("extras_map_point", point);

		NaviChooseDialog dialog = new NaviChooseDialog();
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement NaviChooseListener; attaching to any other activity
		// throws here.
		if (!(activity instanceof NaviChooseListener)) {
			throw new ClassCastException("Activity must implement fragment's callbacks " + TAG);
		}
		mCallback = (NaviChooseListener) activity;
	}

	@Override
	protected Dialog createDialog(Bundle savedInstanceState) {
		View view = createDialogView(savedInstanceState);
		// The point is read before any row is clickable, so onClick always has it.
		point = getArguments().getParcelable("extras_map_point");

		view.findViewById(R.id.navi_google).setOnClickListener(this);

		View yandex = view.findViewById(R.id.navi_yandex);
		Intent yandexIntent = NaviUtils.yandexIntent(point);
		if (NaviUtils.hasPackage(getActivity(), yandexIntent)) {
			yandex.setVisibility(View.VISIBLE);
			yandex.setOnClickListener(this);
		} else {
			yandex.setVisibility(View.GONE);
		}

		View waze = view.findViewById(R.id.navi_waze);
		Intent wazeIntent = NaviUtils.wazeIntent(point);
		if (NaviUtils.hasPackage(getActivity(), wazeIntent)) {
			waze.setVisibility(View.VISIBLE);
			waze.setOnClickListener(this);
		} else {
			waze.setVisibility(View.GONE);
		}

		return BaseAlertDialog.newInstance(getActivity())
				.setTitle(R.string.choose_navigator)
				.setView(view)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					// The cancel button does nothing itself and sends no callback to the host.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_navi_choose, container, false);
	}

	@Override
	public void onClick(View view) {
		int app;
		switch (view.getId()) {
			case R.id.navi_yandex:
				app = 2;
				break;
			case R.id.navi_waze:
				app = 3;
				break;
			// Any id other than Yandex or Waze, including the Google row, maps to code 1.
			default:
				app = 1;
				break;
		}
		mCallback.onChosen(app, point);
		dismiss();
	}
}
