/*
 * Dialog that lists device contacts and hands the chosen one to the parent through
 * SosContactPickupListener. createDialog builds an empty FriendsAdapter. onActivityCreated
 * restarts a contacts loader, and its callback fills that adapter through onContactsLoadFinished.
 * Picking a contact with exactly one phone adds it at once. Otherwise a second list dialog asks
 * which number becomes the main phone.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Collection;
import java.util.List;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.adapters.FriendsAdapter;
import ru.ralrorel.multitoplivo.model.Friend;
import ru.ralrorel.multitoplivo.provider.ContactsLoaderCallbacks;

public class SosContactPickupFragment extends BaseDialogFragment
		implements ContactsLoaderCallbacks.ContactsLoaderListener {

	public static SosContactPickupFragment newInstance() {
		return new SosContactPickupFragment();
	}

	private static final int CONTACT_QUERY_LOADER = 0;

	private SosContactPickupListener mCallback;
	private FriendsAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener comes from mBaseCallback, which must implement SosContactPickupListener or
		// this cast throws.
		mCallback = (SosContactPickupListener) mBaseCallback;
	}

	@Override
	protected Dialog createDialog(final Bundle savedInstanceState) {
		final Context context = getActivity();
		adapter = new FriendsAdapter(context);
		return BaseAlertDialog.newInstance(getActivity())
			.setTitle(R.string.sos_friend_add_from_contacts)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					final Friend friend = adapter.getItem(which);
					final List<String> phones = friend.getPhones();
					// The phone list is copied into an array because setItems takes a String
					// array.
					final String[] phonesStrings = new String[phones.size()];
					phones.toArray(phonesStrings);
					// Only a single phone skips the chooser; a contact with zero phones also takes
					// the else branch.
					if (phones.size() == 1) {
						friend.setMainPhoneId(0);
						mCallback.addFriend(friend);
						finished();
					} else {
						BaseAlertDialog.newInstance(getActivity())
							.setItems(phonesStrings, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, final int which) {
									// which indexes phonesStrings, which has the same order as
									// getPhones, so it is the matching main phone index.
									friend.setMainPhoneId(which);
									mCallback.addFriend(friend);
									finished();
								}
							})
							.show();
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				// An empty handler: the button only closes the dialog.
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Start loading the list of contacts.
		final ContactsLoaderCallbacks loaderCallbacks = new ContactsLoaderCallbacks(getActivity(), this);
		// restartLoader drops any earlier result, so the contact list is queried again each time
		// the activity is created.
		getLoaderManager().restartLoader(CONTACT_QUERY_LOADER, null, loaderCallbacks);
	}

	@Override
	public void onContactsLoadFinished(Collection<Friend> friends) {
		// Clearing first makes a repeated load replace the list instead of appending duplicates.
		adapter.clear();
		adapter.addAll(friends);
	}

	private void finished() {
		dismiss();
	}

	public interface SosContactPickupListener {
		void addFriend(Friend friend);
	}

}
