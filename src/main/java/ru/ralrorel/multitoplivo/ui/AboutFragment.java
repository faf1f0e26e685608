package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.BaseActivity;
import ru.ralrorel.multitoplivo.activities.SplashPageActivity;
import ru.ralrorel.multitoplivo.controllers.IntentHandler;
import ru.ralrorel.multitoplivo.error.AppException;

@SuppressWarnings("ResourceType")
public class AboutFragment extends BaseFragment implements View.OnClickListener {

    public interface AboutListener {
        void onTermsOfServiceClick();

        void onPrivacyClick();
    }

    private AboutListener mCallback;
    private Intent mPartnerIntent;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // AboutListener, so every host of this fragment must implement it.
        mCallback = (AboutListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView version = (TextView) view.findViewById(R.id.version);
        TextView link = (TextView) view.findViewById(R.id.link);
        TextView copyright = (TextView) view.findViewById(R.id.copyright);

        StringBuilder versionText = new StringBuilder(getString(R.string.about_version));
        // If the package is not found, the label is shown without the name and code; otherwise it
        // reads as label, versionName and then versionCode in square brackets.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText.append(' ').append(pInfo.versionName).append(" [").append(pInfo.versionCode).append(']');
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        version.setText(versionText.toString());
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        Calendar calendar = Calendar.getInstance();
        // The year comes from the device clock when the view is built, so the line always shows
        // the current year.
        copyright.setText(getString(R.string.about_copyright_sign) + " " + calendar.get(Calendar.YEAR) + " " +
                getString(R.string.about_company));

        view.findViewById(R.id.link).setOnClickListener(this);

        // Each of these rows is shown only if an installed app can handle its view intent, as
        // decided in setupView.
        setupView(view.findViewById(R.id.about_apps),
                viewIntent("market://search?q=pub:ExamplePublisher"));
        setupView(view.findViewById(R.id.review),
                viewIntent("market://details?id=" + getActivity().getPackageName()));

        view.findViewById(R.id.feedback).setOnClickListener(this);

        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.terms_of_service).setOnClickListener(this);
        view.findViewById(R.id.privacy).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An AppException from SplashPageActivity.getIntent hides the partner row; otherwise the
        // intent is kept in mPartnerIntent for the partner case of onClick.
        View view = getView(R.id.partner);
        try {
            mPartnerIntent = SplashPageActivity.getIntent(getActivity(), false);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(this);
        } catch (AppException ignored) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Uses IntentHandler.couldResolveIntent to decide visibility, so a row is never clickable when
     * nothing could handle its intent; the click routes through BaseActivity.handleIntent.
     */
    private void setupView(View view, final Intent intent) {
        Context context = view.getContext();
        if (IntentHandler.couldResolveIntent(context, intent)) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity activity = (BaseActivity) getActivity();
                    activity.handleIntent(intent);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Clicks on a disabled view are ignored, and the view is disabled while its action is
     * dispatched and enabled again at the end. The cast assumes the host activity is a
     * BaseActivity.
     */
    @Override
    public void onClick(View v) {
        if (v.isEnabled()) {
            v.setEnabled(false);
            BaseActivity activity = (BaseActivity) getActivity();
            switch (v.getId()) {
                case R.id.terms_of_service:
                    mCallback.onTermsOfServiceClick();
                    break;
                case R.id.privacy:
                    mCallback.onPrivacyClick();
                    break;
                case R.id.link:
                    actionView("http://www.fuelapp.example");
                    break;
                case R.id.feedback: {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    StringBuilder uriText = new StringBuilder("mailto:");
                    uriText.append(getString(R.string.feedback_email)).append("?subject=")
                            .append(getString(R.string.feedback_subject));
                    // Spaces become %20 so that the mail subject stays one valid part of the
                    // mailto URI; for example, a subject of "App feedback" becomes
                    // "App%20feedback".
                    String text = uriText.toString().replace(" ", "%20");
                    Uri uri = Uri.parse(text);
                    intent.setData(uri);
                    activity.handleIntent(intent);
                    break;
                }
                case R.id.share: {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the share chooser's target from
                    // this task when the task is reset from the launcher.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body));
                    activity.handleIntent(intent);
                    break;
                }
                case R.id.partner:
                    startActivity(mPartnerIntent);
                    break;
            }
            v.setEnabled(true);
        }
    }

    private Intent viewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Does not start a browser directly: it sends the URL as a local broadcast with the
     * "ru.ralrorel.open_url" action for a receiver in the app, and does nothing once the fragment
     * is detached.
     */
    private void actionView(String url) {
        Context context = getActivity();
        if (context != null) {
            Intent i = new Intent("ru.ralrorel.open_url");
            i.putExtra("url", url);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

}
