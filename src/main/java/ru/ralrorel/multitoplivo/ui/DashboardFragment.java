/*
 * Drives the dashboard screen: a stations tile, a profile block, an average-price card and one
 * news item, the last two fetched for the user's place. onActivityCreated builds the NewsLoader,
 * wires the tile to the host and may prompt to enable GPS. onStart refreshes the profile and the
 * fuel group id that price requests use. onResume then requests price and news for the last known
 * place and listens for the location-update broadcast, which repeats both requests for the new
 * point. NewsLoader answers through avgPriceLoaded and newsLoaded, which insert or replace views,
 * and the loader is stopped in onStop.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.List;

import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.error.AccessDeniedException;
import ru.ralrorel.model.MapPoint;
import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.News;
import ru.ralrorel.model.User;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.activities.NewsListActivity;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.controllers.FuelViewController;
import ru.ralrorel.multitoplivo.controllers.IntentHandler;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.model.AvgPrice;
import ru.ralrorel.multitoplivo.model.FuelGroup;
import ru.ralrorel.multitoplivo.network.fetcher.NewsLoader;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import ru.ralrorel.multitoplivo.storage.preferences.FuelPrefs;
import ru.ralrorel.multitoplivo.utils.FuelAnalytics;
import ru.ralrorel.multitoplivo.views.NewsView;
import ru.ralrorel.multitoplivo.views.PriceStatView;
import ru.ralrorel.multitoplivo.views.ProfileInfoView;

public class DashboardFragment extends BaseFragment
		implements NewsLoader.Listener, NewsView.Listener {

	/**
	 * Host that opens the stations list: the parent fragment if there is one, otherwise the
	 * activity, chosen in onAttach.
	 */
	private DashboardListener mCallback;

	/**
	 * Created on the first non-null price result and reused afterwards, so the price card is
	 * inserted into the layout only once.
	 */
	private PriceStatView mAvgPriceView;
	/**
	 * Fuel group id read from FuelPrefs in onStart; it is sent with each price request and picks
	 * the FuelGroup shown on the card, and it stays 0 until onStart runs.
	 */
	private byte mAbstractFuelId;
	/**
	 * Last news item shown; its id goes out as the last-seen id with each news request, and a
	 * location update resets it to null.
	 */
	private News displayedNews;
	private LinearLayout newsViewGroup;
	private NewsLoader mNewsLoader;

	private FuelViewController mFuelViewController;

	public interface DashboardListener {
		void showStations();
	}

	public static DashboardFragment getInstance() {
		return new DashboardFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A parent fragment takes priority over the activity; if the chosen object is not a
			// DashboardListener the cast failure is rethrown with a message naming the interface.
			Fragment parent = getParentFragment();
			if (parent != null) {
				mCallback = (DashboardListener) parent;
			} else {
				mCallback = (DashboardListener) activity;
			}
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
				+ " must implement " + DashboardListener.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dashboard, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The loader reports back through this fragment's NewsLoader.Listener methods and must
		// exist before onResume and onStop use it.
		mNewsLoader = new NewsLoader(ApiFactory.getInstance(), this);

		newsViewGroup = (LinearLayout) getView(R.id.news_group);

		View v = getView(R.id.dashboard_stations);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.showStations();
			}
		});

		// May show the enable-GPS dialog; see checkGpsStatus for when.
		checkGpsStatus();

		Context context = getActivity();
		mFuelViewController = FuelViewController.newInstance(context);
	}

	@Override
	public void onStart() {
		super.onStart();

		Context context = getActivity();

		UserAuthenticator user = new UserAuthenticator(context);
		// Stays null when the user is not authorized, and setupInfo is then given null.
		User userInfo = null;
		try {
			 userInfo = user.getUser();
		} catch (AccessDeniedException e) {
			// user is not authorized
		}

		View profileView = getView(R.id.menu_profile);
		ProfileInfoView profile = new ProfileInfoView(profileView, true);
		profile.setClickable(true);
		profile.setupInfo(userInfo);

		FuelPrefs fuelPrefs = FuelPrefs.newInstance(context);
		// The new id takes effect on the next price request, which onResume makes after onStart.
		byte newAbsId = fuelPrefs.getSelectedGroupId();
		if (mAbstractFuelId != newAbsId) {
			mAbstractFuelId = newAbsId;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		MtLocationManager manager = MtLocationManager.getInstance();
		try {
			// Throws NotFoundException when no place is known yet; nothing is then loaded until a
			// location-update broadcast arrives.
			Mappable mappable = manager.getLastPlaceOrThrow();
			loadAvgPrice(mappable);
			loadRalroRelNews(mappable);
		} catch (NotFoundException e) {
			if (DEBUG) {
				Log.i(TAG, "onResume", e);
			}
		}

		// The broadcast carries the new Location under the extra key read in onBroadcastReceive.
		IntentFilter filter = new IntentFilter("ru.ralrorel.location_update");
		registerReceiverOnResume(filter);
	}

	@Override
	public void onStop() {
		// Stops the loader's pending work before the fragment leaves the screen.
		mNewsLoader.onStop();
		super.onStop();
	}

	@Override
	public void onBroadcastReceive(String action, Intent intent) {
		// Broadcasts arriving after the fragment is detached are ignored.
		if (getActivity() == null) {
			return;
		}
		if (action.equals("ru.ralrorel.location_update")) {
			Location l = intent.getParcelableExtra("ru.ralrorel.extra.location");
			// Clearing the shown item makes the next news request send last id 0 for the new place
			// and lets newsLoaded adopt the first item of the new list.
			displayedNews = null;
			Mappable mappable = new MapPoint(l);
			loadAvgPrice(mappable);
			loadRalroRelNews(mappable);
		} else {
			super.onBroadcastReceive(action, intent);
		}
	}

	private void loadAvgPrice(Mappable m) {
		mNewsLoader.getAvgPrice(m, mAbstractFuelId);
	}

	private void loadRalroRelNews(Mappable m) {
		// 0 means nothing shown yet; after news 42 has been displayed, the next request passes 42.
		int lastNewsid = (displayedNews != null) ? displayedNews.getNewsId() : 0;
		mNewsLoader.getNews(m, lastNewsid);
	}

	@Override
	public void avgPriceLoaded(AvgPrice result) {
		Context context = getActivity();
		// A null result counts as a failed load and is reported by a synchronous local broadcast
		// of the connection-error action, so its receivers run before this method returns.
		if (result != null) {
			if (mAvgPriceView == null) {
				ViewGroup baseContainer = (ViewGroup) getView(R.id.dashboard_base_container);
				ViewGroup container = (ViewGroup) getView(R.id.dashboard_top_container);

				View view = LayoutInflater.from(context).inflate(R.layout.view_avg_price, container, false);
				mAvgPriceView = new PriceStatView(view);

				// beginDelayedTransition animates the upcoming addView; android.transition needs
				// KitKat, so older devices add the view without animation.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					TransitionManager.beginDelayedTransition(baseContainer, new ChangeBounds());
				}
				container.addView(view, 1);
			}

			// The card shows the fuel group matching the id used for the request.
			FuelGroup type = mFuelViewController.group(mAbstractFuelId);
			mAvgPriceView.setFuelType(type);
			// Falls back to 0, meaning no animation, if the system short animation time cannot be
			// read; that failure is logged to analytics.
			int animDuration = 0;
			try {
				Resources res = getResources();
				animDuration = res.getInteger(android.R.integer.config_shortAnimTime);
			} catch (Resources.NotFoundException e) {
				FuelAnalytics.logException(e);
			}
			mAvgPriceView.setAnimationDuration(animDuration);
			if (DEBUG) {
				Log.d(TAG, String.format("setAvgPrice %s", result));
			}
			mAvgPriceView.setAvgPrice(result);
		} else {
			if (DEBUG) Log.e(TAG, "unable to load avg price");
			Intent errorIntent = new Intent("ru.ralrorel.error.connection");
			LocalBroadcastManager.getInstance(context).sendBroadcastSync(errorIntent);
		}
	}

	@Override
	public void newsLoaded(List<News> newsList) {
		Context context = getActivity();
		if (context != null) {
			if (DEBUG) {
				Log.d(TAG, String.format("newsLoaded count %d", newsList.size()));
			}
			// Only the first item is displayed: with id 42 shown, a list starting with 42 keeps
			// the old object, one starting with 57 replaces it, and an empty list keeps 42.
			if (newsList.size() > 0) {
				News firstNews = newsList.get(0);
				if (displayedNews == null || displayedNews.getNewsId() != firstNews.getNewsId()) {
					displayedNews = firstNews;
				}
			}
	
			// Nothing is drawn if no item is known or it has no content; otherwise the group's
			// contents are replaced by one fresh NewsView whose clicks come to showNewsItem.
			if (displayedNews != null && displayedNews.hasContent()) {
				LayoutInflater inflater = LayoutInflater.from(context);
				View view = inflater.inflate(R.layout.item_news_dashboard, newsViewGroup, false);
				NewsView nv = new NewsView(view);
				nv.setNews(displayedNews, true);
				nv.setListener(this);
	
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					TransitionManager.beginDelayedTransition(newsViewGroup, new ChangeBounds());
				}
	
				newsViewGroup.removeAllViews();
				newsViewGroup.addView(nv.getRootView());
			}
		}
	}

	@Override
	public void showNewsItem(News item) {
		Context context = getActivity();
		if (context != null) {
			// Opens the news list for the tapped item; skipped when the fragment is detached.
			Intent i = NewsListActivity.getIntent(context, item);
			startActivity(i);
		}
	}
	
	/**
	 * Prompts only when GPS is off, the device can open location settings, and seven days have
	 * passed since the stored last-shown time: shown on the 1st, the date becomes the 8th, and the
	 * prompt returns once now is the 8th or later.
	 */
	private void checkGpsStatus() {
		Context context = getActivity();
		if (!isGpsEnabled(context)) {
			final Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			if (IntentHandler.couldResolveIntent(context, settingsIntent)) {
				AppPrefs gpsPrefs = new AppPrefs(context);
				Calendar lastDate = gpsPrefs.getGpsShown();
				lastDate.add(Calendar.DAY_OF_MONTH, 7);
				if (!lastDate.after(Calendar.getInstance())) {
					BaseAlertDialog.newInstance(context)
							.setMessage(getString(R.string.message_gps))
							.setCancelable(false).setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, int id) {
									// Yes closes the dialog and opens the system location
									// settings.
									dialog.cancel();
									startActivity(settingsIntent);
								}
							}).setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).show();
					// Stored as soon as the dialog appears, whatever the answer, so answering no
					// also starts the seven-day wait.
					gpsPrefs.setGpsShown(Calendar.getInstance().getTimeInMillis());
				}
			}
		}
	}

	/**
	 * Checks only the GPS provider; other location providers being on still counts as disabled
	 * here.
	 */
	private boolean isGpsEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(
				Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
