/*
 * Station fault menu. Each row carries a fault code tag, and a click on a row opens a child dialog
 * for that kind of fault. Each child dialog reports back through one of the listener interfaces,
 * and the handler turns its result into a string parameter map for sendFault. sendFault builds a
 * log message, keeps everything in mPendingFault and asks the host activity for a user token. When
 * the token arrives, tokenReceived posts the stored fault through UploadsStorage, starts an
 * upload, gives feedback and notifies the host through Callback. The station arrives
 * asynchronously in onStationLoadFinished, and until then menu clicks open nothing.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import ru.ralrorel.model.Card;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.app.RequestCodes;
import ru.ralrorel.multitoplivo.controllers.UserTokenReceiver;
import ru.ralrorel.multitoplivo.controllers.UserTokenSource;
import ru.ralrorel.multitoplivo.controllers.VibratorHelper;
import ru.ralrorel.multitoplivo.services.SyncService;
import ru.ralrorel.multitoplivo.storage.CardStorage;
import ru.ralrorel.multitoplivo.storage.UploadsStorage;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;

public class FaultsFragment extends AbstractStationDialogFragment
    implements View.OnClickListener,
               DialogInterface.OnClickListener,
               UserTokenReceiver,
               FaultBrandDialog.FaultBrandListener,
               FaultServicesDialog.FaultServicesListener,
               FaultFuelCardsDialog.FaultFuelCardsListener,
               FaultPlaceFragment.FaultPlaceListener,
               FaultWithInfoDialog.FaultWithInfoListener {
  /**
   * Snapshot of a single fault waiting for a user token. Only one is held at a time, so a later
   * sendFault replaces an earlier one that has not been posted yet.
   */
  private static class PendingFault {
    private Station mStation;
    private int mFault;
    private HashMap<String, String> mParam;
    private String mLogMessage;

    public PendingFault(Station station, int fault, HashMap<String, String> param, String logMessage) {
      mStation = station;
      mFault = fault;
      mParam = param;
      mLogMessage = logMessage;
    }
  }

  public interface Callback {
    public void faultDidSend();
  }
  /**
   * Host activity. onAttach guarantees it is set before any fault can be sent.
   */
  private Callback mListener;

  /**
   * Null until the station load finishes. Every show method checks it before opening a child
   * dialog.
   */
  private Station mStation;
  /**
   * Written by sendFault and read by tokenReceived; the request for the token sits between those
   * two steps.
   */
  private PendingFault mPendingFault;

  public static FaultsFragment newInstance(String stationId) {
    Bundle args = new Bundle();
    args.putString(EXTRA_STATION_ID, stationId);
    FaultsFragment frag = new FaultsFragment();
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof Callback) {
      mListener = (Callback) activity;
    } else {
      throw new ClassCastException(String.format("host activity must implement %s interface", Callback.class.getSimpleName()));
    }
  }

  @Override
  protected Dialog createDialog(Bundle savedInstanceState) {
    View view = createDialogView(savedInstanceState);
    return BaseAlertDialog.newInstance(getActivity())
                          .setView(view)
                          .setTitle(R.string.station_fault)
                          .setNeutralButton(R.string.cancel, this)
                          .create();
  }

  @Override
  protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // All seven rows are tagged with their Fault code under R.id.tag_fault and share this fragment
    // as click listener; onClick dispatches on that tag.
    View view = inflater.inflate(R.layout.fragment_faults, container, false);
    initFaultUi(view, R.id.fault_brand, Fault.BRAND);
    initFaultUi(view, R.id.fault_services, Fault.SERVICES);
    initFaultUi(view, R.id.fault_fuelcards, Fault.FUELCARDS);
    initFaultUi(view, R.id.fault_closed, Fault.CLOSED);
    initFaultUi(view, R.id.fault_place, Fault.PLACE);
    initFaultUi(view, R.id.fault_no_station, Fault.NO_STATION);
    initFaultUi(view, R.id.fault_another, Fault.ANOTHER);
    return view;
  }

  private void initFaultUi(View convertView, int viewResId, int tag) {
    View view = convertView.findViewById(viewResId);
    view.setTag(R.id.tag_fault, tag);
    view.setOnClickListener(this);
  }

  @Override
  protected void onStationLoadFinished(Station station) {
    super.onStationLoadFinished(station);
    mStation = station;
  }

  @Override
  public void onClick(View v) {
    // Views without an Integer tag are ignored, and an Integer matching no Fault constant falls
    // through the switch.
    Object tag = v.getTag(R.id.tag_fault);
    if (tag != null && tag instanceof Integer) {
      int fault = (Integer) tag;
      switch (fault) {
        case Fault.BRAND:
          showFaultBrand();
          break;
        case Fault.CLOSED:
          showFaultClosed();
          break;
        case Fault.FUELCARDS:
          showFaultFuelcards();
          break;
        case Fault.PLACE:
          showFaultPlace();
          break;
        case Fault.NO_STATION:
          showFaultNoStation();
          break;
        case Fault.SERVICES:
          showFaultServices();
          break;
        case Fault.ANOTHER:
          showFaultCustom();
          break;
      }
    }
  }

  /**
   * Handles the neutral Cancel button. AlertDialog dismisses itself after a button click, so
   * nothing else is needed.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    /*do nothing*/
  }

  /*FAULT BRAND*/

  private void showFaultBrand() {
    if (mStation != null) {
      BaseDialogFragment fragment = FaultBrandDialog.newInstance(mStation.getName(), mStation.getBrandName());
      fragment.show(getChildFragmentManager(), "FaultBrandDialog");
    }
  }

  @Override
  public void onFinishFaultBrand(String name, String brand) {
    HashMap<String, String> param = new HashMap<String, String>();
    param.put("brand", brand);
    param.put("name", name);
    sendFault(Fault.BRAND, param);
  }

  /*FUEL SERVICES*/

  private void showFaultServices() {
    if (mStation != null) {
      FaultServicesDialog dialog = FaultServicesDialog.newInstance(mStation.getServiceList());
      dialog.show(getChildFragmentManager(), "FaultServicesDialog");
    }
  }

  @Override
  public void submitServices(Set<Integer> services) {
    // Joins the ids with commas in the set's iteration order. For example {2, 5, 9} may become
    // "2,5,9", and an empty set sends "".
    StringBuilder sb = new StringBuilder();
    boolean isFirst = true;
    for (Integer id : services) {
      if (isFirst) {
        isFirst = false;
      } else {
        sb.append(',');
      }
      sb.append(id);
    }
    HashMap<String, String> param = new HashMap<String, String>();
    param.put("services", sb.toString());
    sendFault(Fault.SERVICES, param);
  }

  /*FUEL CARDS*/

  private void showFaultFuelcards() {
    if (mStation != null) {
      // Only the cards that CardStorage lists as available for this station's id are offered.
      CardStorage cardStorage = CardStorage.newInstance(getActivity());
      List<Card> cards = cardStorage.getAvailableForStation(mStation.getId());
      FaultFuelCardsDialog dialog = FaultFuelCardsDialog.newInstance(cards);
      dialog.show(getChildFragmentManager(), "showFaultFuelcards");
    }
  }

  @Override
  public void submitFuelCards(Set<Integer> fuelCards) {
    // Same comma joining as for services, under the key "fuel_cards".
    StringBuilder sb = new StringBuilder();
    boolean isFirst = true;
    for (Integer i : fuelCards) {
      if (isFirst) {
        isFirst = false;
      } else {
        sb.append(',');
      }
      sb.append(String.valueOf(i));
    }
    HashMap<String, String> param = new HashMap<String, String>();
    param.put("fuel_cards", sb.toString());
    sendFault(Fault.FUELCARDS, param);
  }

  /*FAULT CLOSED*/

  private void showFaultClosed() {
    if (mStation != null) {
      // Builds the text as header part 1, the title, the address in parentheses, then header part
      // 2.
      String msg = String.format("%s %s (%s) %s",
                                 getString(R.string.header_fault_closed_1),
                                 mStation.getTitle(),
                                 mStation.getAddress(),
                                 getString(R.string.header_fault_closed_2));
      // Uses the overload without the required flag, so the comment may be left empty; of the
      // three calls here, only ANOTHER requires text.
      BaseDialogFragment withInfoDialog = FaultWithInfoDialog.newInstance(Fault.CLOSED, getString(R.string.fault_closed), msg);
      withInfoDialog.show(getChildFragmentManager(), "FaultWithInfoDialog");
    }
  }

  /*FAULT PLACE*/

  private void showFaultPlace() {
    if (mStation != null) {
      FaultPlaceFragment fragment = FaultPlaceFragment.newInstance();
      fragment.show(getChildFragmentManager(), "fault_place");
    }
  }



  /**
   * Returns null if the station has not finished loading.
   */
  @Override
  public Station getStation() {
    return mStation;
  }

  @Override
  public void submitPlace(float lat, float lng) {
    // Pops the child fragment manager's back stack before the fault is sent.
    getChildFragmentManager().popBackStack();
    HashMap<String, String> param = new HashMap<String, String>();
    // Coordinates are sent as their float text, for example 55.75f becomes "55.75".
    param.put("lat", String.valueOf(lat));
    param.put("lng", String.valueOf(lng));
    sendFault(Fault.PLACE, param);
  }

  /*FAULT NO STATION*/

  private void showFaultNoStation() {
    if (mStation != null) {
      BaseDialogFragment withInfoDialog = FaultWithInfoDialog.newInstance(Fault.NO_STATION, getString(R.string.fault_no_station), getString(R.string.msg_no_station));
      withInfoDialog.show(getChildFragmentManager(), "FaultWithInfoDialog");
    }
  }

  /*FAULT ANOTHER*/

  private void showFaultCustom() {
    if (mStation != null) {
      BaseDialogFragment withInfoDialog = FaultWithInfoDialog.newInstance(Fault.ANOTHER, getString(R.string.fault_another), getString(R.string.header_fault_another), true);
      withInfoDialog.show(getChildFragmentManager(), "FaultWithInfoDialog");
    }
  }

  @Override
  public void onFinishFaultWithInfo(int faultCode, String info) {
    HashMap<String, String> param = new HashMap<String, String>();
    param.put("comment", info);
    sendFault(faultCode, param);
  }

  private void sendFault(int fault, HashMap<String, String> param) {
    int faultNameResId;
    // The readable name is used only in the log message. Any code outside the seven constants gets
    // the empty_string resource.
    switch (fault) {
      case Fault.BRAND:
        faultNameResId = R.string.fault_brand;
        break;
      case Fault.CLOSED:
        faultNameResId = R.string.fault_closed;
        break;
      case Fault.FUELCARDS:
        faultNameResId = R.string.fault_fuelcards;
        break;
      case Fault.PLACE:
        faultNameResId = R.string.fault_place;
        break;
      case Fault.NO_STATION:
        faultNameResId = R.string.fault_no_station;
        break;
      case Fault.SERVICES:
        faultNameResId = R.string.fault_services;
        break;
      case Fault.ANOTHER:
        faultNameResId = R.string.fault_another;
        break;
      default:
        faultNameResId = R.string.empty_string;
        break;
    }
    // mStation is used here without a null check. Each caller runs from a child dialog, and those
    // dialogs are opened only after mStation is set.
    String stationName = mStation.getTitle();
    String faultName = getString(faultNameResId);
    // HashMap's own toString supplies the map part, so a PLACE fault logs something like
    // "Title:Name-{lat=55.75, lng=37.6}", with the key order left to HashMap.
    String logMessage = String.format("%s:%s-%s", stationName, faultName, param);
    if (DEBUG) Log.d(TAG, String.format("sendFault code: %d, param %s, logMessage %s", fault, param, logMessage));
    // Overwrites any earlier pending fault before the token request goes out.
    mPendingFault = new PendingFault(mStation, fault, param, logMessage);
    // Request code TOKEN_STATION_FAULT must match the case in tokenReceived.
    Bundle args = new Bundle();
    ((UserTokenSource) getActivity()).getUserToken(RequestCodes.TOKEN_STATION_FAULT, this, args);
  }

  @Override
  public void tokenReceived(int requestCode, Bundle args) {
    // If the fragment is detached when the token arrives, nothing is posted and the pending fault
    // stays in place.
    Context context = getActivity();
    if (context == null) {
      if (DEBUG) Log.w(TAG, "onTokenReceived context == null");
      return;
    }
    switch (requestCode) {
      case RequestCodes.TOKEN_STATION_FAULT:
        // A token with no pending fault is reported to analytics instead of being posted.
        if (mPendingFault != null) {
          UploadsStorage uploadsStorage = new UploadsStorage(context);
          uploadsStorage.postFault(mPendingFault.mStation,
                                   mPendingFault.mFault,
                                   mPendingFault.mParam,
                                   mPendingFault.mLogMessage);
          Toast.makeText(context, R.string.fault_success, Toast.LENGTH_SHORT).show();
          SyncService.UploadData(context);
          VibratorHelper vibrator = new VibratorHelper(context);
          vibrator.success();
          // The host is told last, after the fault has been stored and the feedback shown.
          mListener.faultDidSend();
        } else {
          FuelAnalytics.logException(new Exception("mPendingFault == null"));
        }
        break;
      default:
        FuelAnalytics.logException(new Exception(String.format("tokenReceived requestCode=%d", requestCode)));
        break;
    }
  }

  @Override
  public void tokenCancelled(int requestCode) {
    // A cancelled token request is only logged. The pending fault remains until the next sendFault
    // replaces it.
    if (DEBUG) Log.w(TAG, String.format("tokenCancelled requestCode=%d", requestCode));
  }

  /**
   * These codes are sent to postFault and used as view tags. Switch cases use them as labels, so a
   * duplicate value would not compile.
   */
  private interface Fault {
    static final int NO_STATION = 3;
    static final int CLOSED     = 4;
    static final int BRAND      = 1;
    static final int PLACE      = 2;
    static final int SERVICES   = 5;
    static final int FUELCARDS  = 6;
    static final int ANOTHER    = 7;
  }
}
