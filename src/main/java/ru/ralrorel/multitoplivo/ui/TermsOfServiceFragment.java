/*
 * Shows the terms-of-service screen with two underlined text links. One link opens the terms
 * address in a browser through the host activity. The other appears only when the host reports
 * that Play services are available, and it shows the Play services open-source license text in a
 * dialog. The host must implement PlayServicesHost, which onAttach checks. Views are found in
 * onViewCreated and wired in onStart, so onClick depends on that order.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.BaseActivity;

public class TermsOfServiceFragment extends BaseFragment implements View.OnClickListener
{	
    /**
     * The host activity, seen through PlayServicesHost; it is set in onAttach and asked in onStart
     * whether the license link should appear.
     */
    private PlayServicesHost mCallback;
    
    public static TermsOfServiceFragment newInstance()
    {
        return new TermsOfServiceFragment();
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        // Throwing a ClassCastException that names the interface catches a wrong host at attach
        // time, instead of at the first query in onStart.
        if(activity instanceof PlayServicesHost)
        {
            mCallback = (PlayServicesHost) activity;
        }
        else
        {
            String msg = String.format("host activity must implement %s interface",
                                              PlayServicesHost.class.getSimpleName());
            throw new ClassCastException(msg);
        }
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
    	final int layoutId = R.layout.fragment_terms_of_service;        
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layoutId, container, false);
	}
    
    private TextView termsOfServiceView;
    private TextView termsOfGooglePlayView;
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        termsOfServiceView = (TextView) view.findViewById(R.id.terms_of_service_details);
        termsOfGooglePlayView = (TextView) view.findViewById(R.id.terms_of_googleplay);
    }
    
    /**
     * Stays null while Play services are unavailable; onClick checks for null before showing it.
     */
    private AlertDialog mPlayLicenseDialog;
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // set underline text flags
        termsOfServiceView.setPaintFlags(termsOfServiceView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsOfServiceView.setOnClickListener(this);
        
        // When this is false, the license view keeps the visibility the layout gives it and gets
        // no click listener, so it never reaches the dialog branch in onClick.
        if(mCallback.isPlayServicesAvailable())
        {
            termsOfGooglePlayView.setVisibility(View.VISIBLE);
            
            termsOfGooglePlayView.setPaintFlags(termsOfGooglePlayView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            termsOfGooglePlayView.setOnClickListener(this);
            
            final Context context = getActivity();
            // The license text is read and the dialog rebuilt on every onStart, replacing any
            // earlier dialog instance.
            final String googlePlayLicense = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(context);
            mPlayLicenseDialog = BaseAlertDialog.newInstance(context)
               .setMessage(googlePlayLicense)
               .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
               {                    
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // just close the dialog
                    }
                })
               .create();
        }
    }
    
    @Override
    public void onClick(View v)
    {
        // One listener serves both links, and the clicked view is matched against the two stored
        // views.
        if(v.equals(termsOfServiceView))
        {
            // start http browser
            final String uri = getString(R.string.terms_of_service_url);
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            
            // The host is cast to BaseActivity, so this fragment also needs that type; the intent
            // goes to its handleIntent instead of being started here.
            BaseActivity activity = (BaseActivity) getActivity();
            activity.handleIntent(browserIntent);
        }
        else if(v.equals(termsOfGooglePlayView) && mPlayLicenseDialog != null)
        {
            // show terms on google play license dialog
            mPlayLicenseDialog.show();
        }
    }
}
