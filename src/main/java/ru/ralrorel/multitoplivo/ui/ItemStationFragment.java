/*
 * Shows a station card in a dialog fragment. When the base class reports a loaded station, it
 * fills in the station header, the regular and premium prices for the fuel group saved in
 * FuelPrefs, a grid of services and the fuel cards accepted there. It then fetches phones and a
 * web page in the background; that fetch also starts when the station is not found locally. The
 * task field and a success flag keep this fetch to one at a time and stop it once it succeeds. One
 * shared ClickListener handles the buttons, which do nothing until mStation is set. It hands map,
 * route, reviews and price-list actions to the host activity through Callback.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.Collection;
import java.util.List;

import ru.ralrorel.model.Card;
import ru.ralrorel.model.Fuel;
import ru.ralrorel.model.Price;
import ru.ralrorel.model.Service;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.BaseActivity;
import ru.ralrorel.multitoplivo.adapters.ServiceAdapter;
import ru.ralrorel.multitoplivo.app.MyAsyncTask;
import ru.ralrorel.multitoplivo.controllers.FuelViewController;
import ru.ralrorel.multitoplivo.controllers.IntentHandler;
import ru.ralrorel.multitoplivo.model.FuelGroup;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.storage.CardStorage;
import ru.ralrorel.multitoplivo.storage.preferences.FuelPrefs;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.utils.UxUtils;
import ru.ralrorel.multitoplivo.views.FuelGroupView;
import ru.ralrorel.multitoplivo.views.PriceView;
import ru.ralrorel.multitoplivo.views.StationView;
import ru.ralrorel.parsers.StationParser;

/**
 * The host activity must implement Callback and, for the web page action, be a BaseActivity.
 */
public class ItemStationFragment extends AbstractStationDialogFragment
{

   private static final int TOAST_DURATION = 3000;
   private static final String EXTRA_STATION_FAV = "station_fav";
   /**
    * Tag for the child StationViewController, so that a recreated fragment finds the existing
    * child instead of adding a second one.
    */
   private static final String FRAGMENT_STATION_VIEW_CONTROLLER = "fragment_station_view_controller";
   private FuelViewController mFuelViewController;
   private ClickListener mClickListener;
   private StationView mStationView;

   private Button mPhoneView;
   /**
    * Null until the background fetch succeeds; the phone click handler checks for null and for an
    * empty array.
    */
   private String[] mPhones;
   private TextView mCardsView;
   /**
    * Names of the cards accepted at the station, rebuilt on every load and shown in full by the
    * cards click dialog.
    */
   private String[] mCards;
   private ViewGroup mCardsContainer;

   private Button mPageView;

   /**
    * Non-null only while a fetch is running; together with mFullInfoLoaded it decides whether
    * loadFullInfo starts a new task.
    */
   private MyAsyncTask<String, Void> mLoadFullInfoTask;
   private boolean mFullInfoLoaded = false;
   /**
    * Set in onStationLoadFinished; while it is null every click is ignored, and setupServiceView
    * reads its service list.
    */
   private Station mStation;

   private StationViewController mStationViewController;
   private ViewGroup mServicesContainer;
   private GridLayout mServicesView;
   private Callback mCallback;

   /**
    * The station id goes into the arguments under the base class key, so it survives the fragment
    * being recreated.
    */
   public static ItemStationFragment newInstance(String stationId)
   {
      ItemStationFragment frag = new ItemStationFragment();
      Bundle args = new Bundle();
      args.putString(EXTRA_STATION_ID, stationId);
      frag.setArguments(args);
      return frag;
   }

   @Override public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      // Throws ClassCastException if the activity does not implement Callback, so every host must
      // implement it.
      mCallback = (Callback) activity;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setStyle(STYLE_NO_TITLE, 0);

      Context context = getActivity();
      mFuelViewController = FuelViewController.newInstance(context);
      mClickListener = new ClickListener();
   }

   @Override
   protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.fragment_item_station, container, false);
   }

   @Override
   protected void viewCreated(View view, @Nullable Bundle savedInstanceState)
   {
      super.viewCreated(view, savedInstanceState);

      mStationView = (StationView) getView(R.id.station_view);

      // These four buttons only need the station id, so the shared listener handles them as soon
      // as the station is loaded.
      view.findViewById(R.id.content_station_show_on_map).setOnClickListener(mClickListener);
      view.findViewById(R.id.content_station_navigate).setOnClickListener(mClickListener);
      view.findViewById(R.id.station_item_reviews).setOnClickListener(mClickListener);
      view.findViewById(R.id.price_show_others).setOnClickListener(mClickListener);

      mServicesContainer = (ViewGroup) getView(R.id.station_services_container);
      mServicesView = (GridLayout) getView(R.id.station_services);
      mCardsContainer = (ViewGroup) getView(R.id.station_fuel_cards_container);
      mCardsView = (TextView) getView(R.id.station_fuelcards);
      // The phone and page buttons get their listener only in parseStationFullinfo, once the
      // fetched data exists.
      mPhoneView = (Button) view.findViewById(R.id.station_phone);
      mPageView = (Button) view.findViewById(R.id.station_page);
      view.findViewById(R.id.station_fault).setOnClickListener(mClickListener);
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      // After a configuration change the child fragment manager already holds the controller, so
      // it is looked up by tag before a new one is created.
      mStationViewController = (StationViewController) getChildFragmentManager().findFragmentByTag(FRAGMENT_STATION_VIEW_CONTROLLER);
      if (mStationViewController == null) {
         mStationViewController = StationViewController.newInstance();
         getChildFragmentManager().beginTransaction().add(mStationViewController, FRAGMENT_STATION_VIEW_CONTROLLER).commit();
      }
   }

   @Override
   public void onDestroy()
   {
      // Stops a fetch that is still pending when the fragment is destroyed and clears the field.
      if (mLoadFullInfoTask != null) {
         mLoadFullInfoTask.cancel(true);
         mLoadFullInfoTask = null;
      }
      super.onDestroy();
   }

   @Override
   protected void onStationLoadFinished(Station station)
   {
      super.onStationLoadFinished(station);

      final Context context = getActivity();
      // The load can finish after the fragment is detached; getActivity then returns null and
      // nothing is set up.
      if (context == null)
         return;

      mStationViewController.setupView(mStationView, station);

      mStation = station;

      // общая инфа
      FuelPrefs fuelPrefs = FuelPrefs.newInstance(context);
      // The saved group id chooses which pair of regular and premium prices setupGroupItem shows.
      byte selectedGroupId = fuelPrefs.getSelectedGroupId();
      setupGroupItem(station, selectedGroupId);

      // сервисы
      final boolean isServicesViewMeasured = mServicesView.getWidth() > 0;
      if (isServicesViewMeasured) {
         setupServiceView();
      } else {
         // отложенное отображение
         ViewTreeObserver observer = mServicesView.getViewTreeObserver();
         observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
         {
            public boolean onPreDraw()
            {
               setupServiceView();
               ViewTreeObserver observer = mServicesView.getViewTreeObserver();
               observer.removeOnPreDrawListener(this);
               // Returning false cancels the current frame, so the next frame draws the grid with
               // its new children; the listener has already removed itself, so it runs only once.
               return false;
            }
         });
      }

      // fuel cards
      CardStorage cardStorage = CardStorage.newInstance(context);
      List<Card> cardList = cardStorage.getAvailableForStation(station.getId());
      String cardsInfo;
      // Sized from the list, so no accepted cards gives a length of 0, which shows the no_info
      // text and sets no click listener.
      mCards = new String[cardList.size()];
      for (int i = 0; i < mCards.length; i++) {
         mCards[i] = cardList.get(i).getName();
      }
      if (mCards.length > 0) {
         cardsInfo = UxUtils.arrayToString(mCards);
         mCardsContainer.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               BaseAlertDialog.newInstance(getActivity()).setTitle(R.string.station_fuel_cards)
                     .setItems(mCards, null)
                     .setPositiveButton(R.string.ok, null)
                     .show();
            }
         });
      } else {
         cardsInfo = getString(R.string.no_info);
      }
      mCardsView.setText(cardsInfo);

      // paralle fetch
      loadFullInfo(station.getId());
   }

   @Override
   protected void onStationNotFound(String stationId)
   {
      super.onStationNotFound(stationId);

      // The phones and page are still fetched by id even when the station itself was not found.
      loadFullInfo(stationId);
   }

   private void loadFullInfo(String stationId)
   {
      // A fetch that returns a null contract leaves mFullInfoLoaded false and the task field null,
      // so a later call starts a new attempt.
      if (mLoadFullInfoTask == null && !mFullInfoLoaded) {
         mLoadFullInfoTask = new MyAsyncTask<String, Void>()
         {
            private StationParser.Contract mStationContract = null;

            @Override
            protected Integer doInBackground(String... params)
            {
               String stationId = params[0];
               Context context = getActivity();
               if (context == null)
                  return TASK_ERROR; // activity already died

               StationFetcher stationFetcher = StationFetcher.getInstance(context);
               mStationContract = stationFetcher.fetchItem(stationId);
               return TASK_OK;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
               super.onPostExecute(result);

               // Cleared before the context check, so a new fetch can start even when this result
               // is dropped.
               mLoadFullInfoTask = null;

               Context context = getActivity();
               if (context == null)
                  return;

               // Success means a non-null contract; only then are the phone and page buttons
               // enabled.
               mFullInfoLoaded = mStationContract != null;
               if (mFullInfoLoaded) {
                  parseStationFullinfo(mStationContract);
               } else {
                  if (DEBUG)
                     Log.v(TAG, String.format("onPostExecute mFullInfoLoaded=false"));
               }
            }
         };
         mLoadFullInfoTask.execute(stationId);
      }
   }

   private void setupServiceView()
   {
      final Context context = mServicesView.getContext();
      if (context == null)
         return;

      final List<Service> serviceList = mStation.getServiceList();
      final ServiceAdapter adapter = new ServiceAdapter(context, serviceList);

      // Clearing first means running this again replaces the children instead of appending
      // duplicates.
      mServicesView.removeAllViews();

      View.OnClickListener servicesClickListener;
      if (serviceList.size() > 0) {
         // One column, with one TextView per service showing the adapter's icon to the left of the
         // service name.
         mServicesView.setColumnCount(1);

         int padding = getResources().getDimensionPixelSize(R.dimen.padding);

         for (int i = 0; i < serviceList.size(); i++) {
            Service s = serviceList.get(i);
            TextView tv = new TextView(context);
            tv.setCompoundDrawablePadding(padding);

            Drawable drawable = adapter.getServiceIcon(s);
            tv.setCompoundDrawables(drawable, null, null, null);
            tv.setText(s.getName());

            // If addView throws IllegalArgumentException, the list size and the exception are
            // logged and the rest of the services are skipped; the views added so far remain.
            try {
               mServicesView.addView(tv);
            } catch (IllegalArgumentException e) {
               Crashlytics.setInt("mServiceList-size", serviceList.size());
               FuelAnalytics.logException(e);
               break;
            }
         }

         // A tap opens a dialog built from the same adapter, listing every service.
         servicesClickListener = new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               Context context = v.getContext();
               BaseAlertDialog.newInstance(context).setTitle(R.string.station_services)
                     .setAdapter(adapter, null)
                     .setPositiveButton(R.string.ok, null)
                     .show();
            }
         };
      } else {
         TextView tv = new TextView(context);
         tv.setText(R.string.no_info);
         mServicesView.addView(tv);
         servicesClickListener = null;
      }
      // When there are no services this sets a null listener, which removes any earlier click
      // handling on the container.
      mServicesContainer.setOnClickListener(servicesClickListener);
   }

   private void parseStationFullinfo(StationParser.Contract stationContract)
   {
      // phones
      Collection<String> phonesList = stationContract.getPhones();
      // toArray fills the pre-sized array; for example, three phones give an array of length 3 and
      // an enabled button.
      mPhones = new String[phonesList.size()];
      phonesList.toArray(mPhones);

      if (mPhones.length > 0) {
         mPhoneView.setEnabled(true);
         mPhoneView.setOnClickListener(mClickListener);
      } else {
         mPhoneView.setEnabled(false);
      }

      // pages
      String page = stationContract.getPage();
      // An empty page string disables the button; otherwise the page is stored in the tag that the
      // click handler reads back.
      if (page.length() > 0) {
         mPageView.setEnabled(true);
         mPageView.setTag(R.id.tag_page, page);
         mPageView.setOnClickListener(mClickListener);
      } else {
         mPageView.setEnabled(false);
      }
   }

   /**
    * подставить новый вид бензина
    *
    * @param groupId наша группа
    */
   private void setupGroupItem(Station station, byte groupId)
   {
      FuelGroupView fuelTypeView = (FuelGroupView) getView(R.id.item_fuel_fuel_type);
      PriceView regularView = (PriceView) getView(R.id.fuel_price_regular);
      PriceView premiumView = (PriceView) getView(R.id.fuel_price_premium);

      FuelGroup type = mFuelViewController.group(groupId);
      fuelTypeView.setFuelGroup(type);

      byte regId = Fuel.regular(groupId);
      Price regularPrice = station.getPrice(regId);
      regularView.initPriceView(regularPrice, station);

      try {
         byte premiumId = Fuel.premium(groupId);
         Price premiumPrice = station.getPrice(premiumId);
         premiumView.initPriceView(premiumPrice, station);
      } catch (Fuel.NoSuchFuelException e) {
         premiumView.setVisibility(View.INVISIBLE);
      }

   }

   private void callPhone(String phone)
   {
      // The call intent starts only if some activity can handle it; otherwise nothing happens.
      Intent intent = IntentHandler.callPhoneIntent(phone);
      Context context = getActivity();
      if (IntentHandler.couldResolveIntent(context, intent)) {
         startActivity(intent);
      }
   }

   /**
    * Shared handler for every button on the card; it dispatches on the view id.
    */
   private class ClickListener implements View.OnClickListener
   {
      @Override
      public void onClick(View v)
      {
         // Disabled views, such as the phone or page button with no data, are ignored.
         if (!v.isEnabled())
            return;

         final Context context = getActivity();

         // No action works until a station is loaded, because each one needs its id.
         if (mStation == null) {
            if (DEBUG)
               Log.w(TAG, "station has been loaded yet");
            return;
         }

         final String stationId = mStation.getId();

         switch (v.getId()) {
            case R.id.content_station_show_on_map:
               mCallback.showOnMap(stationId);
               break;
            case R.id.content_station_navigate:
               mCallback.navigate(stationId);
               break;
            case R.id.station_item_reviews:
               mCallback.showReviews(stationId);
               break;
            case R.id.price_show_others:
               mCallback.showPriceList(stationId);
               break;
            case R.id.station_phone:
               if (mPhones == null || mPhones.length <= 0)
                  break;
               // One phone is called directly. With more, a chooser opens: with two phones,
               // tapping item 1 calls mPhones[1].
               if (mPhones.length == 1) {
                  callPhone(mPhones[0]);
                  break;
               }

               BaseAlertDialog.newInstance(getActivity()).setTitle(R.string.station_phone)
                     .setItems(mPhones, new DialogInterface.OnClickListener()
                     {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                           callPhone(mPhones[which]);
                        }
                     })
                     .setNegativeButton(R.string.cancel, null)
                     .show();
               break;
            case R.id.station_page:
               // Reads the page URL stored by parseStationFullinfo; the dialog shows it and opens
               // it only if the user confirms.
               final String page = (String) v.getTag(R.id.tag_page);
               // click go to page
               BaseAlertDialog.newInstance(getActivity()).setTitle(R.string.station_page)
                     .setMessage(page)
                     .setPositiveButton(R.string.station_page, new DialogInterface.OnClickListener()
                     {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                           Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(page));
                           BaseActivity activity = (BaseActivity) getActivity();
                           // Casts the host to BaseActivity, which is given the view intent to
                           // handle.
                           activity.handleIntent(intent);
                        }
                     })
                     .setNegativeButton(R.string.cancel, null)
                     .show();
               break;
            case R.id.station_fault:
               // Sends a local in-process broadcast with the station id, so only receivers
               // registered in this app for that action get it.
               Intent intent = new Intent("ru.ralrorel.create_station_fault");
               intent.putExtra("extras_station_id", stationId);
               LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
               break;
         }
      }
   }

   /**
    * Activity сама курирует, что показать при нажатии Map или Nav на картешке станции
    */
   public interface Callback
   {
      /**
       * открыть Activity с картой, указывающей на станцию
       */
      void showOnMap(String stationId);

      /**
       * построить маршрут до станции
       */
      void navigate(String stationId);

      /**
       * открыть Activity с отзывами
       */
      void showReviews(String stationId);

      /**
       * открыть Activity с полным прайсом
       */
      void showPriceList(String stationId);
   }

}
