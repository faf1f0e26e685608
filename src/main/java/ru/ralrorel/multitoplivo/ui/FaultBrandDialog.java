/*
 * Dialog for correcting a station's name and brand and sending both to the host. The starting
 * texts come from the fragment arguments. The brand field suggests brands through BrandsAdapter,
 * and picking one fills the field and moves the keyboard to the name field. The positive button
 * hands both texts to the host as a FaultBrandListener; the negative button only hides the
 * keyboard.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import ru.ralrorel.model.Brand;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.adapters.BrandsAdapter;

public class FaultBrandDialog extends BaseDialogFragment
		implements DialogInterface.OnClickListener,
			AdapterView.OnItemClickListener {

	private EditText mNameView;
	private AutoCompleteTextView mBrandView;

	/**
	 * Argument keys for the starting station name and brand, read back in onActivityCreated.
	 */
	private static final String EXTRA_NAME = "extra_name";
	private static final String EXTRA_BRAND = "extra_brand";

	public interface FaultBrandListener {
		void onFinishFaultBrand(String stationName, String brandName);
	}

	public static BaseDialogFragment newInstance(String stationName, String brand) {
		BaseDialogFragment frag = new FaultBrandDialog();
		Bundle args = new Bundle();
		args.putString(EXTRA_NAME, stationName);
		args.putString(EXTRA_BRAND, brand);
		frag.setArguments(args);
		return frag;
	}

	@Override
	protected Dialog createDialog(Bundle savedInstanceState) {
		View view = createDialogView(savedInstanceState);
		// Views are kept in fields because onActivityCreated and the click handlers work on them
		// after this method returns.
		mNameView = (EditText) view.findViewById(R.id.edit_name);
		mBrandView = (AutoCompleteTextView) view.findViewById(R.id.edit_brand);
		mBrandView.setAdapter(new BrandsAdapter(getActivity(), R.layout.item_brand_dropdown));
		// Picking a suggestion is handled in onItemClick.
		mBrandView.setOnItemClickListener(this);

		return BaseAlertDialog.newInstance(getActivity())
				.setTitle(R.string.fault_brand)
				.setView(view)
				.setPositiveButton(R.string.fault_send, this)
				.setNegativeButton(R.string.fault_cancel, this)
				.create();
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_fault_brand, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mNameView and mBrandView are set in createDialog, which must have run before this. A
		// recreated dialog keeps the texts restored from its saved state.
		Bundle args = getArguments();
		String name = args.getString(EXTRA_NAME);
		String brand = args.getString(EXTRA_BRAND);
		if (savedInstanceState == null) {
			mNameView.setText(name);
			mBrandView.setText(brand);
		}

		// The keyboard opens on the brand field first.
		showSoftKeyboard(mBrandView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is the BrandsAdapter set in createDialog, so the cast holds; the picked
		// brand's name replaces whatever was typed.
		BrandsAdapter adapter = (BrandsAdapter) parent.getAdapter();
		Brand brand = adapter.getBrand(position);
		mBrandView.setText(brand.getName());

		// Once a brand is chosen, typing continues in the name field.
		showSoftKeyboard(mNameView);
		hideSoftKeyboard(mBrandView);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Either button hides the keyboard from both fields before the dialog closes.
		hideSoftKeyboard(mNameView);
		hideSoftKeyboard(mBrandView);

		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				String newName = mNameView.getText().toString();
				String newBrand = mBrandView.getText().toString();
				// mBaseCallback comes from the base class; a host that is not a FaultBrandListener
				// makes this cast throw. Texts are sent as typed, empty strings included.
				FaultBrandListener activity = (FaultBrandListener)mBaseCallback;
				activity.onFinishFaultBrand(newName, newBrand);
				break;
		}
	}
}
