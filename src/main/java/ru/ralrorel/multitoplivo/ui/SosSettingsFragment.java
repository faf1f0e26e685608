/*
 * Screen for SOS settings: a header with the confirmation and quick-send checkboxes and entry
 * points, a list of saved friends, and a footer. Friends are kept in FriendsStorage. The list
 * reloads whenever the content observer fires; the observer is registered on the Friends URI from
 * onStart to onStop. Adding a friend, from the manual dialog or the contact picker child dialog,
 * and deleting one only write to storage. The refresh then comes through the observer. Editing the
 * message text is delegated to the host activity through SosSettingsListener.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.BaseActivity;
import ru.ralrorel.multitoplivo.adapters.FriendsAdapter;
import ru.ralrorel.multitoplivo.app.ToplivoContentObserver;
import ru.ralrorel.multitoplivo.model.Friend;
import ru.ralrorel.multitoplivo.provider.ToplivoContract;
import ru.ralrorel.multitoplivo.storage.FriendsStorage;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import ru.ralrorel.multitoplivo.utils.UxUtils;

public class SosSettingsFragment extends BaseListFragment implements View.OnClickListener,
		SosContactPickupFragment.SosContactPickupListener, ToplivoContentObserver.ToplivoContentListener {

	public static SosSettingsFragment newInstance() {
		return new SosSettingsFragment();
	}

	private ToplivoContentObserver observer;
	private AppPrefs mPrefs;
	private FriendsStorage mFriendsStorage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_sos_settings, container, false);
		final ListView listView = (ListView) root.findViewById(android.R.id.list);
		// The count checks keep a second header or footer from being added to the same list. Both
		// are added here, before onActivityCreated sets the adapter.
		if (listView.getHeaderViewsCount() == 0) {
			final View header = inflater.inflate(R.layout.fragment_sos_settings_header, listView, false);
			listView.addHeaderView(header);
		}
		if (listView.getFooterViewsCount() == 0) {
			final View footer = inflater.inflate(R.layout.fragment_sos_settings_footer, listView, false);
			listView.addFooterView(footer);
		}
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPrefs = new AppPrefs(getActivity());
		// These checkboxes sit in the list header, which is reachable from the root view once it
		// has been added to the list.
		final CheckedTextView confirmCheck = (CheckedTextView) view.findViewById(R.id.sos_confirmation_check);
		final CheckedTextView quickSendCheck = (CheckedTextView) view.findViewById(R.id.sos_quick_send_check);
		confirmCheck.setChecked(mPrefs.getSosConfirm());
		quickSendCheck.setChecked(mPrefs.getSosQuickSend());
		confirmCheck.setOnClickListener(this);
		quickSendCheck.setOnClickListener(this);

		view.findViewById(R.id.sos_message).setOnClickListener(this);
		view.findViewById(R.id.sos_friends_manually).setOnClickListener(this);
		view.findViewById(R.id.sos_friends_contacts).setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mFriendsStorage = new FriendsStorage(getActivity());
		final FriendsAdapter adapter = new FriendsAdapter(getActivity());
		adapter.setShowPhone(true);
		// Delete presses in list rows come to this fragment's onClick under the friend_delete id.
		adapter.setOnDeleteClick(this);
		setListAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Observe friends
		final BaseActivity activity = (BaseActivity) getActivity();
		observer = new ToplivoContentObserver(this);
		// true also delivers changes for URIs below the Friends URI, such as single rows.
		activity.getContentResolver().registerContentObserver(ToplivoContract.Friends.CONTENT_URI, true, observer);
		// Load friends
		onChange();
		activity.setTitle(R.string.sos_settings);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stop observing friends
		getActivity().getContentResolver().unregisterContentObserver(observer);
		observer.release();
		observer = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sos_friends_manually:
			final View view = View.inflate(getActivity(), R.layout.dialog_friend_add, null);
			final TextView nameView = (TextView) view.findViewById(R.id.friend_name);
			final TextView phoneView = (TextView) view.findViewById(R.id.friend_phone);
			// The positive button gets a null listener here; the real one is attached in onShow.
			// AlertDialog closes the dialog automatically on its own button handlers, so this lets
			// invalid input keep the dialog open.
			final AlertDialog alertDialog = BaseAlertDialog.newInstance(getActivity())
					.setTitle(R.string.sos_friend_add_manually)
					.setView(view)
					.setPositiveButton(R.string.save, null)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					// getButton can return null, so the null check guards the listener setup.
					if (positiveButton != null) {
						positiveButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final String name = nameView.getText().toString();
								final String phone = phoneView.getText().toString();
								// The trim is used only for the emptiness check; the name and
								// phone are stored as typed.
								if (name.trim().length() == 0) {
									// The field's label string is shown as the prompt for the
									// missing value.
									UxUtils.showToast(getActivity(), R.string.friend_name);
								} else if (phone.trim().length() == 0) {
									UxUtils.showToast(getActivity(), R.string.friend_phone);
								} else {
									final Friend friend = new Friend();
									friend.setName(name);
									friend.addPhone(phone);
									// The single phone just added is at index 0.
									friend.setMainPhoneId(0);
									// addFriend only writes to storage; the list updates when the
									// observer fires.
									addFriend(friend);
									alertDialog.cancel();
								}
							}
						});
					}
				}
			});
			alertDialog.show();
			break;

		case R.id.sos_friends_contacts:
			final SosContactPickupFragment contactPickup = SosContactPickupFragment.newInstance();
			// Shown through the child fragment manager. This fragment implements
			// SosContactPickupListener, and the picked friend arrives in addFriend.
			contactPickup.show(getChildFragmentManager(), "contact_pickup");
			break;

		case R.id.sos_confirmation_check:
			final CheckedTextView ctv = (CheckedTextView) v;
			ctv.toggle();
			mPrefs.setSosConfirm(ctv.isChecked());
			break;

		case R.id.sos_quick_send_check:
			final CheckedTextView sendCheck = (CheckedTextView) v;
			sendCheck.toggle();
			mPrefs.setSosQuickSend(sendCheck.isChecked());
			break;

		case R.id.sos_message:
			final Activity activity = getActivity();
			// If the host does not implement SosSettingsListener, the press does nothing.
			if (activity instanceof SosSettingsListener) {
				final SosSettingsListener listener = (SosSettingsListener) activity;
				listener.createSosMessage();
			}
			break;

		case R.id.friend_delete:
			// The friend to delete is read from the row view's tag under tag_friend; the list
			// refresh again comes through the observer.
			final Friend f = (Friend) v.getTag(R.id.tag_friend);
			mFriendsStorage.delete(f);
			break;
		}
	}

	@Override
	public void addFriend(Friend friend) {
		if (DEBUG) {
			Log.d(TAG, String.format("name %s phone %s", friend.getName(), friend.getMainPhone()));
		}
		// Storage write only; the displayed list follows through onChange.
		mFriendsStorage.create(friend);
	}

	@Override
	public void onChange() {
		final List<Friend> friends = mFriendsStorage.read();
		final View emptyView = getView().findViewById(R.id.empty);
		// The empty placeholder is shown only when storage holds no friends.
		if (friends.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
		final FriendsAdapter adapter = (FriendsAdapter) getListAdapter();
		// The whole adapter contents are replaced with each fresh read.
		adapter.clear();
		adapter.addAll(friends);
	}

	public interface SosSettingsListener {
		void createSosMessage();
	}

}
