/*
 * Multi-choice dialog for reporting which fuel cards a station accepts. The arguments carry the
 * ids of the cards currently listed for it. createDialog turns them into a selected set, lists
 * every card from CardStorage and ticks those whose id is in the set. Each tick or untick edits
 * that set, which is saved across recreation and handed to the host's submitFuelCards on the
 * positive button.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.ralrorel.model.Card;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.storage.CardStorage;

public class FaultFuelCardsDialog extends BaseDialogFragment
	implements DialogInterface.OnMultiChoiceClickListener {

	public interface FaultFuelCardsListener {
		void submitFuelCards(Set<Integer> cardCodes);
	}

	private static final String EXTRA_FUEL_CARDS = "extra_fuel_cards";

	private List<Card> cards;
	private Set<Integer> mSelectedItems;
	private FaultFuelCardsListener mCallback;

	/**
	 * Only card ids go into the arguments, so the dialog can be rebuilt from its Bundle; an empty
	 * list gives an empty array.
	 */
	public static FaultFuelCardsDialog newInstance(List<Card> available) {
		FaultFuelCardsDialog dialog = new FaultFuelCardsDialog();
		Bundle args = new Bundle();
		Card[] cards = new Card[available.size()];
		available.toArray(cards);
		int[] cardIds = new int[cards.length];
		for (int i = 0; i < cardIds.length; i++) {
			cardIds[i] = cards[i].getId();
		}
		args.putIntArray(EXTRA_FUEL_CARDS, cardIds);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement FaultFuelCardsListener or this cast throws.
		mCallback = (FaultFuelCardsListener) mBaseCallback;
	}

	@Override
	protected Dialog createDialog(Bundle savedInstanceState) {
		// The selection starts from the argument ids, or from the saved ones when the dialog is
		// rebuilt. Ids with no stored card stay in the set and are submitted unchanged.
		mSelectedItems = new HashSet<Integer>();
		int[] cardIds = (savedInstanceState != null ? savedInstanceState : getArguments()).getIntArray(EXTRA_FUEL_CARDS);
		for (int cardId : cardIds) {
			mSelectedItems.add(cardId);
		}

		CardStorage fuelCardStorage = CardStorage.newInstance(getActivity());
		// Kept in a field so onClick can map a row position back to its card.
		cards = fuelCardStorage.read();

		int cardsSize = cards.size();
		CharSequence[] list = new CharSequence[cardsSize];
		boolean[] checked = new boolean[cardsSize];
		for (Card c : cards) {
			// Row order follows the stored list: the third card fills list[2] and checked[2].
			int i = cards.indexOf(c);
			list[i] = c.getName();
			checked[i] = mSelectedItems.contains(c.getId());
		}

		return BaseAlertDialog.newInstance(getActivity())
				.setTitle(R.string.fault_fuel_cards_title)
				.setMultiChoiceItems(list, checked, this)
				.setPositiveButton(R.string.fault_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Passes the set object itself, not a copy.
						mCallback.submitFuelCards(mSelectedItems);
					}
				})
				.setNegativeButton(R.string.fault_cancel, null)
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Flattened into an int array under the same key the arguments use, so createDialog reads
		// either Bundle the same way.
		int[] cardIds = new int[mSelectedItems.size()];
		int i = 0;
		for (int cardId : mSelectedItems) {
			cardIds[i++] = cardId;
		}
		outState.putIntArray(EXTRA_FUEL_CARDS, cardIds);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the row index, matching positions in cards; Set has no index-based remove, so
		// the id is removed by value.
		Card card = cards.get(which);
		if (isChecked) {
			mSelectedItems.add(card.getId());
		} else {
			mSelectedItems.remove(card.getId());
		}
	}
}
