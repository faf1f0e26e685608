/*
 * Builds a towing request from a name, phone, place, address and requested date and time, posts it
 * through the API, and reports the outcome to the host through Callback. onViewCreated fills the
 * form from the signed-in user and the saved phone. onActivityCreated adds the last known place,
 * whose address is looked up in the background. Date and time come from picker dialogs that report
 * back through onDateSet and onTimeSet, and they survive recreation as a five-int array.
 * sendTowingRequest checks the phone and the place or address, posts the request, and answers with
 * a success dialog or an error dialog that can offer a call.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import ru.ralrorel.api.AllEvacApi;
import ru.ralrorel.api.Api;
import ru.ralrorel.api.ApiCallback;
import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.error.AccessDeniedException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Phone;
import ru.ralrorel.model.User;
import ru.ralrorel.model.Venue;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.common.ui.DatePickerFragment;
import ru.ralrorel.multitoplivo.common.ui.TimePickerFragment;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.controllers.IntentHandler;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.error.AppException;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.UiUtils;

public class TowingFragment extends BaseFragment implements DatePickerFragment.Callback, TimePickerFragment.Callback
{
    /**
     * onTowingRequestFinished marks the end of a send attempt after bad input, success or error.
     * onTowingSuccess follows confirming the success dialog, and onTowingCancel follows leaving
     * the error dialog.
     */
    public interface Callback
    {
        void onTowingRequestFinished();
        void onTowingSuccess();
        void onTowingCancel();
    }
    
    /**
     * The requested date and time as separate fields in Calendar numbering: month is zero-based
     * and hourOfDay runs from 0 to 23.
     */
    private static class DateTime
    {
        int year;
        int month;
        int day;
        
        int hourOfDay;
        int minute;
        
        private DateTime()
        {
            final Calendar c = Calendar.getInstance();
            // The default is five minutes from now, and add rolls the other fields over; for
            // example, 23:58 on the last day of a month becomes 00:03 on the first of the next
            // month.
            c.add(Calendar.MINUTE, 5);
            
            this.year = c.get(Calendar.YEAR);
            this.month = c.get(Calendar.MONTH);
            this.day = c.get(Calendar.DAY_OF_MONTH);
            
            this.hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            this.minute = c.get(Calendar.MINUTE);
        }
        
        private Calendar toCalendar()
        {
            final Calendar c = Calendar.getInstance();
            
            // clear() zeroes seconds and milliseconds, so the result is exactly the picked minute
            // in the default time zone; the date view, the time view and the request all use it.
            c.clear();
            c.set(year, month, day, hourOfDay, minute);
            
            return c;
        }
    }

    /**
     * Bundle key for the saved array, in the order year, month, day, hourOfDay, minute.
     */
    private static final String STATE_DATE_TIME = "state_date_time";

    private UserAuthenticator mUserAuthenticator;
    
    private Mappable mPlace;
    
    private EditText mNameView;
    private PhoneNumberFragment mPhoneNumberFragment;
    
    private TextView mCoordinatesView;
    private EditText mLocationView;
    
    private DateTime mDateTime;
    private TextView mDateView;
    private DatePickerFragment mDatePickerFragment;
    
    private TextView mTimeView;
    private TimePickerFragment mTimePickerFragment;

    private Callback mCallback;
    
    @Override
	public void onAttach(Activity activity)
    {
		super.onAttach(activity);

		// Unchecked cast: a host that does not implement Callback fails here with a
		// ClassCastException.
		mCallback = (Callback) activity;
		
		mUserAuthenticator = new UserAuthenticator(activity);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_towing, container, false);
	}
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
    	super.onViewCreated(view, savedInstanceState);
    	
    	mNameView = (EditText) getView(R.id.towing_name);    	
    	// Without a signed-in user, getUser throws AccessDeniedException and the name field stays
    	// empty for the user to fill.
    	try
    	{
    	    User user = mUserAuthenticator.getUser();
    	    mNameView.setText(user.getNickname());
    	}
    	catch (AccessDeniedException e)
    	{
    	    if(DEBUG)
    	    {
    	        e.printStackTrace();
    	    }
    	}
    	
    	// Reusing the child found in the container after recreation avoids adding a second phone
    	// fragment; a new one starts from the phone stored in the authenticator.
    	mPhoneNumberFragment = (PhoneNumberFragment) getChildFragmentManager().findFragmentById(R.id.phone_number_fragment_container);
        if (mPhoneNumberFragment == null)
        {
            mPhoneNumberFragment = PhoneNumberFragment.newInstance(mUserAuthenticator.getPhone());
            getChildFragmentManager()
              .beginTransaction()
              .add(R.id.phone_number_fragment_container, mPhoneNumberFragment)
              .commit();
        }
        
        mCoordinatesView = (TextView) getView(R.id.towing_coordinates);
        mLocationView = (EditText) getView(R.id.towing_location);
    	
        mDateView = (TextView) getView(R.id.towing_date);
        // A picker that was open when the fragment was recreated comes back with it.
        mDatePickerFragment = (DatePickerFragment) getChildFragmentManager().findFragmentByTag("DatePickerFragment");
        mDateView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The null check stops repeated taps from opening a second picker while one is
                // showing; onDateSet and onDateCanceled clear the field again.
                if(mDatePickerFragment == null)
                {
                    mDatePickerFragment = DatePickerFragment.newInstance(mDateTime.year, mDateTime.month, mDateTime.day);
                    mDatePickerFragment.show(getChildFragmentManager(), "DatePickerFragment");
                }
            }
        });
        
        mTimeView = (TextView) getView(R.id.towing_time);
        mTimePickerFragment = (TimePickerFragment) getChildFragmentManager().findFragmentByTag("TimePickerFragment");
        mTimeView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mTimePickerFragment == null)
                {
                    mTimePickerFragment = TimePickerFragment.newInstance(mDateTime.hourOfDay, mDateTime.minute);
                    mTimePickerFragment.show(getChildFragmentManager(), "TimePickerFragment");
                }
            }
        });
        
        // The click listeners read mDateTime, which is set here before any tap can happen. It is
        // recreated with every view; a recreated fragment takes back the date and time picked.
        mDateTime = new DateTime();
        // With no saved state, or no array under the key, the five-minutes-ahead default stays.
        final int[] picked = (savedInstanceState != null ? savedInstanceState.getIntArray(STATE_DATE_TIME) : null);
        if (picked != null)
        {
            mDateTime.year = picked[0];
            mDateTime.month = picked[1];
            mDateTime.day = picked[2];
            mDateTime.hourOfDay = picked[3];
            mDateTime.minute = picked[4];
        }
        updateDateView();
        updateTimeView();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        final MtLocationManager locationManager = MtLocationManager.getInstance();
        try
        {
            // With no last place, the coordinates line is hidden and the address field is left for
            // typing.
            mPlace = locationManager.getLastPlaceOrThrow();
        }
        catch (NotFoundException e)
        {
            if (DEBUG)
            {
                e.printStackTrace();
            }
            mPlace = null;
        }

        if (mPlace != null)
        {
            // The Venue is built only to format the place's coordinates for the label.
            final Venue v = new Venue(mPlace.getLat(), mPlace.getLng());

            mCoordinatesView.setVisibility(View.VISIBLE);
            mCoordinatesView.setText(String.format("%s %s", getString(R.string.label_towing_coordinates), v.getCoordinates()));

            // The lookup fills the address field when it completes; on error the field is set to
            // empty text.
            locationManager.reverseGeocode(getActivity(), mPlace, new MtLocationManager.ReverseGeocodeCallback()
            {
                @Override
                public void onComplete(Mappable place, String address)
                {
                    mLocationView.setText(address);
                }

                @Override
                public void onError(Mappable place, Throwable e)
                {
                    mLocationView.setText("");
                    
                    if(DEBUG)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            mCoordinatesView.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written in the same order that onViewCreated reads back from indexes 0 to 4.
        outState.putIntArray(STATE_DATE_TIME, new int[] {mDateTime.year, mDateTime.month, mDateTime.day, mDateTime.hourOfDay, mDateTime.minute});
    }
    
    public void sendTowingRequest()
    {
        final String name = mNameView.getText().toString();
        
        Phone phone = null;
        try
        {
            // If getPhone throws AppException, a toast is shown and the host is told the attempt
            // finished; setPhone runs only after getPhone returned, so the stored phone is
            // replaced only by a phone that was obtained.
            phone = mPhoneNumberFragment.getPhone();
            mUserAuthenticator.setPhone(phone);
        }
        catch(AppException e)
        {
            if(DEBUG)
            {
                e.printStackTrace();
            }
            
            showRequestResult(R.string.error_phone);
            mCallback.onTowingRequestFinished();
            return;
        }
        final String phoneNumber = phone.toString();
        
        final String from = mLocationView.getText().toString();
        
        if(DEBUG)
        {
            Log.v(TAG, String.format("sendTowingRequest phone=%s place=%s from=%s", phone, mPlace, from));
        }
        
        // Either a known place or a typed address is enough. With no last place and an empty field
        // the request stops with the address toast, while a place with an empty field is still
        // sent.
        final boolean havePlaceOrAddress = (mPlace != null || !from.isEmpty());
        if(!havePlaceOrAddress)
        {
            showRequestResult(R.string.error_address);
            mCallback.onTowingRequestFinished();
        }
        else
        {
            // Debug builds send a fixed comment string; other builds send an empty one.
            final String comments = (DEBUG
                ? "тестовый запрос"
                : "");
            final AllEvacApi.TowingRequest data = new AllEvacApi.TowingRequest(
                    name, phoneNumber, mPlace, from, comments, mDateTime.toCalendar());

            logEvent("evacuator_request");
            
            final Api api = ApiFactory.getInstance();
            // Both callbacks use the fragment's context, so they check getActivity before
            // inflating views or building dialogs.
            api.postTowingRequest(data, new ApiCallback<Integer, AllEvacApi.TowingResponse>()
            {
                @Override
                public void onComplete(Integer requestCode, AllEvacApi.TowingResponse obj)
                {
                    if (DEBUG)
                    {
                        Log.v(TAG, String.format("onComplete obj=%s", obj));
                    }
                    // This runs before the attachment check, so the host hears of success even
                    // when no dialog can be shown.
                    mCallback.onTowingRequestFinished();

                    logEvent("evacuator_request_success");
                    
                    final Context context = getActivity();
                    // If the fragment is detached, no dialog is shown.
                    if (context == null)
                    {
                        return;
                    }
                    final View alertView = LayoutInflater.from(context).inflate(R.layout.view_towing_success, null);
                    
                    final TextView orderNumberView = (TextView) alertView.findViewById(R.id.towing_success_order_number);
                    // The order number shown is the id from the response.
                    orderNumberView.setText(String.format("%s %d", 
                            getString(R.string.towing_success_order_number), obj.getId()));
                    
                    final TextView callbackView = (TextView) alertView.findViewById(R.id.towing_success_callback);
                    callbackView.setText(String.format("%s %s", 
                            getString(R.string.towing_success_callback), phoneNumber));
                    
                    BaseAlertDialog.newInstance(context)                        
                        .setTitle(R.string.towing_success_title)
                        .setView(alertView)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                         {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mCallback.onTowingSuccess();
                            }
                         })
                        .show();
                }

                @Override
                public void onError(Integer requestCode, Throwable e)
                {
                    // Only ResultWithErrorException errors go to analytics; others are printed
                    // only in debug builds.
                    if (e instanceof ResultWithErrorException)
                    {
                        FuelAnalytics.logException(e);
                    }

                    if (DEBUG)
                    {
                        e.printStackTrace();
                    }

                    final String number = "8(800)555-01-00";
                    final Context context = getActivity();
                    if (context != null)
                    {
                        // On error, onTowingRequestFinished is called only while the fragment is
                        // still attached.
                        mCallback.onTowingRequestFinished();
                        
                        final View alertView = LayoutInflater.from(context).inflate(R.layout.view_towing_error, null);
                        final TextView callView = (TextView) alertView.findViewById(R.id.towing_error_call);
                        callView.setText(String.format("%s %s", 
                                getString(R.string.towing_error_call), number));
                        
                        AlertDialog.Builder builder =  BaseAlertDialog.newInstance(context)
                                   .setTitle(R.string.towing_error_title)
                                   .setView(alertView);
                        
                        // The call and cancel buttons are offered only when some app resolves the
                        // call intent; otherwise a single OK button ends with onTowingCancel.
                        final Intent callIntent = IntentHandler.callPhoneIntent(number);
                        final boolean couldResolveIntent = IntentHandler.couldResolveIntent(context, callIntent);
                        
                        if(couldResolveIntent)
                        {
                            builder.setPositiveButton(R.string.towing_call, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    logEvent("evacuator_call");
                                    // The dialer is started first and the host is told afterwards
                                    // through onTowingCancel.
                                    startActivity(callIntent);
                                    mCallback.onTowingCancel();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    mCallback.onTowingCancel();
                                }
                            });
                        }
                        else
                        {
                            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    mCallback.onTowingCancel();
                                }
                            });
                        }
                        
                        builder.show();
                    }
                }
            });
        }
    }
    
    /**
     * Shows a long toast when attached; when detached, the message is dropped.
     */
    private void showRequestResult(int messageResId)
    {
        final Context context = getActivity();
        if(context != null)
        {
            Toast.makeText(context, messageResId, Toast.LENGTH_LONG).show();
        }
    }
    
    private void logEvent(String event)
    {
        // Every event goes to the same "Emergency" analytics category.
        FuelAnalytics.logEvent("Emergency", event);
    }
    
    @Override
    public void onDateSet(int year, int month, int day)
    {
        mDateTime.year = year;
        mDateTime.month = month;
        mDateTime.day = day;
        
        updateDateView();
        
        // Dismissing the picker and clearing the field through onDateCanceled lets the next tap on
        // the date view open a fresh picker with the new date.
        mDatePickerFragment.dismiss();
        onDateCanceled();
    }
    
    @Override
    public void onDateCanceled()
    {
        mDatePickerFragment = null;
    }
    
    @Override
    public void onTimeSet(int hourOfDay, int minute)
    {
        mDateTime.hourOfDay = hourOfDay;
        mDateTime.minute = minute;
        
        updateTimeView();
        
        mTimePickerFragment.dismiss();
        onTimeCanceled();
    }
    
    @Override
    public void onTimeCanceled()
    {
        mTimePickerFragment = null;
    }
    
    /**
     * Shows the date part of the stored calendar; updateTimeView formats the same calendar for the
     * time part.
     */
    private void updateDateView()
    {
        final Context context = getActivity();
        final String date = UiUtils.formatDateFromMillis(context, 
                mDateTime.toCalendar().getTimeInMillis());
        mDateView.setText(date);
    }
    
    private void updateTimeView()
    {
        final Context context = getActivity();
        final String time = UiUtils.formatTimeFromMillis(context, 
                mDateTime.toCalendar().getTimeInMillis());
        mTimeView.setText(time);
    }
}
