/*
 * Full-screen map dialog for correcting a station's location. On first creation it centres a
 * ToplivoMapOverlay child fragment on the station supplied by the host and focuses that station.
 * After recreation it finds the existing overlay by tag. Save opens a confirmation dialog; on
 * confirm the map centre goes to the host as float coordinates and the dialog closes, while cancel
 * closes it directly.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.error.NotValidCenterException;
import ru.ralrorel.multitoplivo.views.DialogConfirm;

public class FaultPlaceFragment extends BaseDialogFragment
	implements View.OnClickListener, DialogConfirm.DialogConfirmListener {

	public interface FaultPlaceListener {
		/**
		 * getStation supplies the station being edited and is read only on first creation;
		 * submitPlace receives the chosen point.
		 */
		void submitPlace(float latitude, float longitude);
		Station getStation();
	}

	/**
	 * Lets the overlay be found again after recreation instead of adding a second one.
	 */
	private static final String TAG_MAPVIEW = "edit_place_mapview";

	private FaultPlaceListener mCallback;
	private View saveView;
	private View cancelView;
	private ToplivoMapOverlay mMapOverlay;

	public static FaultPlaceFragment newInstance() {
		return new FaultPlaceFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mCallback = (FaultPlaceListener) mBaseCallback;
	}

	@Override
	protected void setCustomStyle() {
		// Drops the dialog frame and applies the map dialog theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppDialog_Map);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_fault_place, container, false);
	}

	@Override
	protected void viewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.viewCreated(view, savedInstanceState);

		// These buttons get their listeners in onActivityCreated, which runs after this.
		saveView = view.findViewById(R.id.edit_place_save);
		cancelView = view.findViewById(R.id.edit_place_cancel);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState == null) {
			Station station = mCallback.getStation();
			CameraPosition pos = new CameraPosition(
					new LatLng(station.getLat(), station.getLng()),
					0, 0, 0);
			mMapOverlay = ToplivoMapOverlay.newInstance(pos);
			getChildFragmentManager().beginTransaction()
					.replace(R.id.edit_place_map_container, mMapOverlay, TAG_MAPVIEW)
					.commit();
			// commit only schedules the transaction, so the station is focused on an overlay that
			// is not attached yet.
			mMapOverlay.setFocusedStation(station, false);
		} else {
			mMapOverlay = (ToplivoMapOverlay) getChildFragmentManager().findFragmentByTag(TAG_MAPVIEW);
		}

		saveView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(saveView)) {
			DialogFragment confirm = DialogConfirm.newInstance(getString(R.string.msg_fault_place_confirm));
			// This fragment is the DialogConfirmListener whose confirm method below submits the
			// place.
			confirm.show(getChildFragmentManager(), "ConfirmDialog");
		} else if (v.equals(cancelView)) {
			dismiss();
		}
	}

	@Override
	public void confirm(int requestCode) {
		LatLng latLng;
		// If the overlay reports no valid centre, confirming does nothing: no place is submitted
		// and the dialog stays open.
		try {
			latLng = mMapOverlay.getMapCenter();
		} catch (NotValidCenterException e) {
			return;
		}

		double lat = latLng.latitude;
		double lng = latLng.longitude;
		// Narrowed from double to float, which keeps about seven significant digits, so 55.7558261
		// becomes about 55.75583.
		mCallback.submitPlace((float) lat, (float) lng);
		dismiss();
	}

	@Override
	public void decline(int requestCode) {}

	@Override
	public void cancel(int requestCode) {}
}
