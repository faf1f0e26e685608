/*
 * Shows fuel stations in a paged list and forwards user actions on them to a host listener. The
 * base class loader delivers stations to loaderFinished, which toggles the progress row and the
 * empty-result filter view and then passes the list to StationAdapter. StationAdapter places
 * placeholder rows among the stations. When the list renders a placeholder, the adapter fetches
 * more stations around the active place, using the placeholder's position as the skip value. The
 * adapter remembers the last skip it requested so the same page is not fetched twice in a row, and
 * loaderReset clears that memory along with the items.
 */
package ru.ralrorel.multitoplivo.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import ru.ralrorel.model.Mappable;
import ru.ralrorel.model.Station;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.MtLocationManager;
import ru.ralrorel.multitoplivo.error.NotFoundException;
import ru.ralrorel.multitoplivo.loaders.ObjectCursorLoader;
import ru.ralrorel.multitoplivo.network.fetcher.StationFetcher;
import ru.ralrorel.multitoplivo.views.StationView;
import ru.ralrorel.multitoplivo.views.StationsListView;
import ru.ralrorel.utils.CompatUtils;

public class ListViewFragment extends ToplivoFilteredFragment
implements StationView.Listener {
	/**
	 * When true, the first station of a result set gets focus after the user has changed the
	 * filter.
	 */
	private static final boolean SETTING_FOCUS_ON_FIRST_STATION_AFTER_FILTER_CHANGED = true;
	
	private MtLocationManager mLocationController;
			
	private StationsListView mListView;
	private StationAdapter mAdapter;

	/**
	 * Set in onAttach to the parent fragment if it implements the listener, otherwise to the
	 * activity.
	 */
	private ToplivoListViewListener mCallback;
	
	public static interface ToplivoListViewListener {
		public void setStationFocused(String stationId);
		void showFilterSetup();
		void selectStation(String station);
	}
		
	public static ListViewFragment newInstance() {
		return new ListViewFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Callback для List-а может быть fragment-ом если он вкладка (tablet horizontal mode), 
		// ViewPager (phones) или activity во всех остальных режимах
		Fragment fragment = getParentFragment();
		// The cast to the activity throws ClassCastException if the activity does not implement
		// ToplivoListViewListener.
		if (fragment != null && fragment instanceof ToplivoListViewListener) {
			mCallback = (ToplivoListViewListener) fragment;
		} else {		
			mCallback = (ToplivoListViewListener) activity;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_listview, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mListView = (StationsListView) view.findViewById(R.id.f_search_list);
	}

	@Override
	protected StationFetcher.Source fetchSource() {
		return StationFetcher.Source.LIST;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (DEBUG) Log.d(TAG, String.format("onActivityCreated"));
		
		mLocationController = MtLocationManager.getInstance();
		
		Context context = getActivity();

		// mAdapter is first assigned here, so the loader callbacks and fetch helpers below depend
		// on this having run.
		mAdapter = new StationAdapter(context, mStationViewController);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	protected ObjectCursorLoader<Station> buildLoader(int loaderId, Bundle args) {
		return mStationsStore.getLoaderForList(getActivity(), isWithFuel());
	}
	
	@Override
	protected void loaderFinished(ArrayList<Station> stations) {
		Context context = getActivity();
		// Results that arrive while the fragment is detached or has no view are dropped.
		if (context == null) return;
		
		if (getView() == null) {
			if (DEBUG) Log.e(TAG, "onLoadFinished getView() == null");
			return;
		}
		
		boolean found = stations.size() > 0;
		if (found) {
			hideMutuallyExclusiveFilterView();
			hideProgressInList();
			// The flag is cleared after a focus change so that later reloads with the same filter
			// do not move focus again.
			if (mFilterSetByUserFlag) {
				if (SETTING_FOCUS_ON_FIRST_STATION_AFTER_FILTER_CHANGED) {
					setFocus(stations.get(0).getId());
				}
				mFilterSetByUserFlag = false;
			}
		} else { 
			// An empty result after skip 0 was already requested means nothing matches, so the
			// filter view replaces the progress row. Otherwise progress stays visible while
			// insertStations requests skip 0.
			if (mAdapter.isRequested(0)) {
				noMoreStations();
			} else {
				showProgressInList();
			}
		}
		
		// Runs for empty results too, because insertStations clears the list and may start the
		// first fetch.
		mAdapter.insertStations(stations);
	}

	@Override
	protected void loaderReset() {
		Context context = getActivity();
		if (context == null) return;

		if (getView() != null) {
			if (DEBUG) Log.d(TAG, "list onLoaderReset");
			// reset also restores the placeholders at 20 and 40 and forgets the last skip, so the
			// next empty result fetches skip 0 again.
			mAdapter.reset();
			showProgressInList();
		}
	}
	
	
 
 	/**
 	 * Вызывается когда станции закончились
 	 * 
 	 */
	private void noMoreStations() {
		if (DEBUG) Log.d(TAG, "noMoreStations");

		hideProgressInList();
		showMutuallyExclusiveFilterView();
	}
	
	
	/**
	 * for StationAdapter
	 */
	private void fetchForAdapter(int skip) {
		// If there is no active place, the method returns without fetching. fetchData has already
		// recorded the skip, so that skip is not retried until another skip or a reset replaces
		// it.
		Mappable place;
		try {
			place = MtLocationManager.getInstance().getActivePlace();
		} catch (NotFoundException e) {
			if (DEBUG) Log.w(TAG, "request", e);
			return;
		}
		fetch(place.getLat(), place.getLng(), skip);
	}

	// implementation of StationView.Listener
	@Override
	public void setFocus(String stationId) {
		mCallback.setStationFocused(stationId);
	}
	
	@Override
	public void selectStation(String stationId) {
		mCallback.selectStation(stationId);
	}	

	@Override
	public void buildRouteToStation(String stationId) {
		// Sent as a local broadcast with the station id in the extras, so any receiver registered
		// for this action in the app can build the route.
		Intent intent = new Intent("action_show_route");
		intent.putExtra("extras_station_id", stationId);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	private void showProgressInList() {
		// The progress row and the filter view are never shown together.
		hideMutuallyExclusiveFilterView();
		View progress = getView(R.id.search_progress);
		progress.setVisibility(View.VISIBLE);
	}
	private void hideProgressInList() {
		View progress = getView(R.id.search_progress);
		progress.setVisibility(View.GONE);
	}
	
	/**
	 * Показывает вью для exclusive фильтра
	 */
	private void showMutuallyExclusiveFilterView() {
		View v = getView(R.id.exclusive_filter_view);
		if (v == null) {
			// The stub is inflated only when the filter view is not found. Its settings button is
			// wired at that moment to open the filter setup through the callback.
			v = ((ViewStub)getView(R.id.exclusive_filter_stub)).inflate();
			v.findViewById(R.id.filter_settings).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mCallback.showFilterSetup();
				}
			});
		}
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Прячет вью для exclusive фильтра
	 */
	private void hideMutuallyExclusiveFilterView() {
		// A null result means the stub has not been inflated yet, so there is nothing to hide.
		View v = getView().findViewById(R.id.exclusive_filter_view);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	@Override
	protected void dataChanged() {
		super.dataChanged();
		// Any data change restarts the loader, and the list is rebuilt from the new results.
		restartLoader(null);
	}

	/**
	 * Items are Station objects mixed with plain Object placeholders. Which rows are placeholders
	 * is decided only by mProgressPositions, never by item class.
	 */
	private class StationAdapter extends ArrayAdapter<Object> {
		private final static String TAG = "StationAdapter";

		private final static int STATIONS_PER_REQUEST = 20;
		
		private final static int VIEW_ITEM_PROGRESS = 0;
		private final static int VIEW_ITEM_STATION = 1;
		private final static int VIEW_ITEM_STATION_CLOSED = 2;
		
		private final static int NO_SKIP = -1;

		/**
		 * Adapter indices of placeholder rows, kept sorted in ascending order.
		 */
		private ArrayList<Integer> mProgressPositions;

		/**
		 * NO_SKIP (-1) means no fetch has been requested; real skips are never negative.
		 */
		private int mLastFetchSkip = NO_SKIP;
		private StationViewController mViewController;

		
		public StationAdapter(Context context, StationViewController stationViewController) {
			super(context, R.layout.item_station, R.id.i_station_title);
			mViewController = stationViewController;
			initProgressPositions();
		}

		@Override
		public int getViewTypeCount() {
			// Must stay at least one greater than the largest VIEW_ITEM_* constant, because
			// getItemViewType returns values from 0 to 2.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			int type;
			if (hasProgress(position)) {
				type = VIEW_ITEM_PROGRESS;
			} else {
				Station station = (Station) getItem(position);
				if (station.isClosed()) {
					type = VIEW_ITEM_STATION_CLOSED;
				} else {
					type = VIEW_ITEM_STATION;
				}
			}
			return type;
		}

		
		@SuppressLint("InflateParams")
		@SuppressWarnings("all")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			View view;
			Context context = getContext();
			
			if (type == VIEW_ITEM_PROGRESS) {
				if (convertView == null) {
					view = LayoutInflater.from(context).inflate(R.layout.item_progress, parent, false);
				} else {
					view = convertView;
				}

				// The placeholder index is used as the skip. For example, 20 stations followed by
				// a placeholder at index 20 request stations from 20 onward.
				int skip = position;
				if (DEBUG) Log.d(TAG, String.format("getView skip=%d", skip));
				fetchData(skip);
			} else {
				StationView stationView;
				// Open and closed stations use separate layouts and view types, so a recycled
				// convertView always has the matching layout. The listener is attached only when
				// the view is created.
				if (convertView == null) {
					int viewId = type == VIEW_ITEM_STATION ? R.layout.item_station : R.layout.item_station_closed;
					stationView = new StationView(context, viewId);
					view = stationView;
					stationView.setupViewForAdapter(ListViewFragment.this);
				} else {
					view = convertView;
					stationView = (StationView) view;
				}
				Station station = (Station) getItem(position);
				mViewController.setupViewInAdapter(stationView, station);
			}
			return view;
		}
				
		
		
		private boolean enableTracing(int position) {
			return DEBUG && position == 5;
		}
		
		
		private boolean hasProgress(int position) {
			return mProgressPositions.contains(position);
		}

		
		private void initProgressPositions() {
			setLastFetchSkip(NO_SKIP);
			mProgressPositions = new ArrayList<Integer>();
			// Placeholders start one and two pages in, at 20 and 40.
			mProgressPositions.add(STATIONS_PER_REQUEST);
			mProgressPositions.add(STATIONS_PER_REQUEST * 2);
		}

		
		public void insertStations(Collection<Station> stations) {
			clear();
			
			int size = stations.size();
			boolean found = size > 0;
			
			if (found) {
				LinkedList<Object> objects = new LinkedList<Object>();
				for (Station station : stations) {
					objects.add(station);
				}
 
				addAllObjects(objects);
				
				// A short first page triggers a fetch at skip 0. For example, with 12 stations
				// fetchData(0) runs, and it does nothing if 0 was the last skip requested.
				if (size < STATIONS_PER_REQUEST) {
					fetchData(0);
				}
				
			} else {
				
				if (!isRequested(0)) {
					fetchData(0);
				}
			}
		}

		
		public void reset() {
			clear();
			initProgressPositions();
		}

		
		private void addAllObjects(LinkedList<Object> objects) {
			// удаляем progress items которые уже запрашивались
			Iterator<Integer> p = mProgressPositions.iterator();
			while (p.hasNext()) {
				int position = p.next();
				if (position <= mLastFetchSkip) p.remove();
			}
			
			int size = objects.size();
			for (int position : mProgressPositions) {
				// size is not updated as placeholders go in, so each index applies to the growing
				// list. With 45 stations and placeholders {20, 40}, placeholders land at indices
				// 20 and 40, matching hasProgress. With exactly 20 stations, one placeholder is
				// appended at index 20.
				if (position <= size) {
					if (DEBUG) Log.v(TAG, String.format("addAllObjects position=%d size=%d mLastFetchSkip=%d", position, size, mLastFetchSkip));
					objects.add(position, new Object());
				}
			}
			CompatUtils.ArrayAdapterAddAll(this, objects);
		}

		
		private void fetchData(int skip) {
			// Only a repeat of the most recent skip is suppressed; older skips can be requested
			// again.
			if (!isRequested(skip)) {
				setLastFetchSkip(skip);
				fetchForAdapter(skip);
			}
		}

		
		public boolean isRequested(int skip) {
			if (DEBUG) Log.v(TAG, String.format("isRequested skip=%d lastSkip=%d", skip, mLastFetchSkip));
			return mLastFetchSkip == skip ? true : false;
		}
		
		private void setLastFetchSkip(int skip) {
			if (DEBUG) Log.v(TAG, String.format("setLastFetchSkip %s", skip));
			mLastFetchSkip = skip;
		}
		
	}

}
