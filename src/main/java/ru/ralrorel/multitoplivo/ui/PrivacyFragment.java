/*
 * Shows the privacy screen and opens the address from R.string.privacy_url with a view intent when
 * the details text is tapped.
 */
package ru.ralrorel.multitoplivo.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.BaseActivity;

public class PrivacyFragment extends BaseFragment implements View.OnClickListener{

    private TextView privacyView;

    public static PrivacyFragment newInstance() {
        return new PrivacyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_privacy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        privacyView = (TextView) view.findViewById(R.id.privacy_details);
    }

    @Override
    public void onStart() {
        super.onStart();

        // OR-ing the flag keeps the other paint flags, so repeated starts leave the text
        // underlined just once.
        privacyView.setPaintFlags(privacyView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the details view reacts to taps. The intent goes through BaseActivity.handleIntent,
        // so the host activity must be a BaseActivity.
        if (v.equals(privacyView)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)));
            BaseActivity activity = (BaseActivity) getActivity();
            activity.handleIntent(browserIntent);
        }
    }
}
