/*
 * Each row is set up in getView from two switches shared by all rows: whether phones are shown and
 * whether a delete listener exists. Changing either switch redraws the rows already on screen.
 */
package ru.ralrorel.multitoplivo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.model.Friend;

/**
 * Rows of friends: the name, the main phone when setShowPhone(true), and a delete button when a
 * delete listener is set. The delete button carries its Friend in tag R.id.tag_friend.
 */
public class FriendsAdapter extends ArrayAdapter<Friend> {

    private final LayoutInflater mInflater;
    private boolean mShowPhone;
    /**
     * One listener for every row; null hides the delete buttons.
     */
    private View.OnClickListener mOnDeleteClick;

    public FriendsAdapter(Context context) {
        super(context, 0);
        mInflater = LayoutInflater.from(context);
    }

    public void setShowPhone(boolean showPhone) {
        mShowPhone = showPhone;
        // Redraws the rows so the change also applies to those already shown.
        notifyDataSetChanged();
    }

    public void setOnDeleteClick(View.OnClickListener listener) {
        mOnDeleteClick = listener;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every field below is set each time, visibility included.
        final View v = convertView != null ? convertView : mInflater.inflate(R.layout.item_friend, parent, false);
        final Friend friend = getItem(position);
        ((TextView) v.findViewById(R.id.friend_name)).setText(friend.getName());

        final TextView phoneView = (TextView) v.findViewById(R.id.friend_phone);
        // Set both ways, since a recycled row may still be in the other state.
        phoneView.setVisibility(mShowPhone ? View.VISIBLE : View.GONE);
        if (mShowPhone) {
            phoneView.setText(friend.getMainPhone());
        }

        final View deleteView = v.findViewById(R.id.friend_delete);
        deleteView.setVisibility(mOnDeleteClick != null ? View.VISIBLE : View.GONE);
        // The listener is shared, so this tag is how it tells which Friend was tapped.
        deleteView.setTag(R.id.tag_friend, friend);
        // A null listener clears any click handler left on a recycled row.
        deleteView.setOnClickListener(mOnDeleteClick);
        return v;
    }
}
