/*
 * Dialog for reporting the services a station offers. The arguments hold the codes of the
 * station's current services. createDialog loads every stored service from ServiceStorage, selects
 * those whose code appears in the arguments and shows them all through a ServiceAdapter. The
 * positive button sends the adapter's selected codes to the host.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralrorel.model.Service;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.adapters.ServiceAdapter;
import ru.ralrorel.multitoplivo.storage.ServiceStorage;

public class FaultServicesDialog extends BaseDialogFragment {

	public interface FaultServicesListener {
		void submitServices(Set<Integer> serviceCodes);
	}

	private static final String EXTRA_SERVICES = "extra_services";

	private FaultServicesListener mCallback;
	private ServiceAdapter adapter;

	/**
	 * Only the service codes go into the arguments, so the dialog can be rebuilt from its Bundle.
	 */
	public static FaultServicesDialog newInstance(List<Service> services) {
		FaultServicesDialog dialog = new FaultServicesDialog();
		Bundle args = new Bundle();
		Service[] serviceArray = new Service[services.size()];
		services.toArray(serviceArray);
		int[] codes = new int[services.size()];
		for (short i = 0; i < codes.length; i++) {
			codes[i] = serviceArray[i].getCode();
		}
		args.putIntArray(EXTRA_SERVICES, codes);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement FaultServicesListener or this cast throws.
		mCallback = (FaultServicesListener) mBaseCallback;
	}

	@Override
	protected Dialog createDialog(Bundle savedInstanceState) {

		// The starting selection is always taken from the arguments.
		int[] codes = getArguments().getIntArray(EXTRA_SERVICES);

		ServiceStorage serviceStorage = ServiceStorage.newInstance(getActivity());
		Collection<Service> allServices = serviceStorage.read();

		Set<Integer> selected = new HashSet<Integer>();
		// Codes are matched against stored services: arguments {3, 9} with stored codes 3 and 5
		// select only 3, so codes with no stored service are dropped.
		for (Service s : allServices) {

			for (int id : codes) {
				if (s.getCode() == id) {
					selected.add(s.getCode());
				}
			}
		}

		// The adapter tracks selection changes from here on and is kept in a field so the button
		// listener can read getSelected.
		adapter = new ServiceAdapter(getActivity(), allServices, selected, true);

		return BaseAlertDialog.newInstance(getActivity())
				.setTitle(R.string.fault_services_title)
				.setAdapter(adapter, null)
				.setPositiveButton(R.string.fault_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						mCallback.submitServices(adapter.getSelected());
					}
				})
				.setNegativeButton(R.string.fault_cancel, null)
				.create();
	}
}
