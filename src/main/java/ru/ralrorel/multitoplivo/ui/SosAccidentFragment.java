/*
 * Shows a static accident screen by inflating its layout; it has no arguments, state or listeners,
 * so newInstance only constructs it.
 */
package ru.ralrorel.multitoplivo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ralrorel.multitoplivo.R;

public class SosAccidentFragment extends BaseFragment {

	public static SosAccidentFragment newInstance() {
		return new SosAccidentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sos_accident, container, false);
	}
}
