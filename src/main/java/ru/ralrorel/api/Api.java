/*
 * Client for the server's JSON API, with a side path for tow-truck orders sent as XML. Synchronous
 * calls block the caller: get and post read the body as one JSON object, copy its "err" code and
 * the object into ObjectHolders, then throw ResultWithErrorException on a non-OK code.
 * Asynchronous calls are Volley requests parked in a pending queue, which is released into the
 * shared Volley queue once a token is known. Every server call needs a token from returnAnyToken,
 * which prefers the user token over the API token; synchronous paths fall back to fetching one
 * synchronously. Instances come only from createInstance, because the constructor is private.
 */
package ru.ralrorel.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ralrorel.error.AccessDeniedException;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.Ad;
import ru.ralrorel.model.AuthProvider;
import ru.ralrorel.model.Brand;
import ru.ralrorel.model.StationFilter;
import ru.ralrorel.model.User;
import ru.ralrorel.parsers.AbstractParser;
import ru.ralrorel.parsers.AdResponse;
import ru.ralrorel.parsers.AvgPriceResponse;
import ru.ralrorel.parsers.BrandListResponse;
import ru.ralrorel.parsers.CardListResponse;
import ru.ralrorel.parsers.NewsResponse;
import ru.ralrorel.parsers.ServiceListResponse;
import ru.ralrorel.parsers.UserResponse;
import ru.ralrorel.utils.BitmapLruCache;
import ru.ralrorel.utils.ObjectHolder;
import ru.ralrorel.utils.Security;
import ru.ralrorel.utils.XmlUtils;

/**
 * One Volley queue is shared by the image loader, the authenticator, the pending-request release
 * and the async calls. The adaptive timeout and the filter map are plain fields with no locking.
 */
@SuppressWarnings("unused")
public class Api {
	
	private static final String TAG = Api.class.getSimpleName();

	/**
	 * Base connect timeout for get and post, and also the step by which get grows mTimeoutMillis
	 * after each timeout.
	 */
	final private int DEFAULT_SOCKET_TIMEOUT_MS = 3000;

	/**
	 * JSON key whose int value readStream copies into the error holder. A body without it makes
	 * getInt throw, and get and post turn that into NetworkException.
	 */
	private final static String RESPONSE_ERROR = "err";
	
	private RalroRelImageLoader mImageLoader;
	private RequestQueue mRequestQueue;
	private RalroRelHttpApi mHttpApi;
	private RalroRelAuthenticator mApiAuthenticator;
	private UserAuthenticator mUserAuthenticator;
	/**
	 * Holds async requests until a token arrives, either at once from returnAnyToken or later
	 * through AuthenticatorCallback.
	 */
	private PendingRequestQueue mPendingRequestQueue;
	
	/**
	 * Connect timeout used only by get; post always uses the constant. It grows on each timeout
	 * and returns to the default after any successful read.
	 */
	private int mTimeoutMillis;
	private CrashListener mCrashListener;
	private boolean mShowLogs;
	private boolean mDebug;
	private boolean mUseTestServer;
	/**
	 * Last filter sent for each name, keyed by getName. An entry is replaced only after the server
	 * accepted a new one.
	 */
	private HashMap<String, StationFilter> mFilters;
	
	/**
	 * Handed to PendingRequestQueue so that it can report exceptions.
	 */
	public interface CrashListener {
		void onLogException(final Exception e);
	}

	/**
	 * Debug logging for AllEvacApi and XmlUtils is set, and AllEvacApi is initialised, before the
	 * instance exists, so the tow-truck path is ready once this returns.
	 */
	public static Api createInstance(final Context context, final boolean debug,
			final boolean show_logs, final boolean use_test, final CrashListener listener) {
		AllEvacApi.enableDebugLogging(debug);
		XmlUtils.enableDebugLogging(debug);
		AllEvacApi.init(context);
		return new Api(context, debug, show_logs, use_test, listener);
	}

	/**
	 * Order matters: mHttpApi and mRequestQueue must exist before the authenticator, which
	 * receives both. The static setters of PendingRequestQueue and RalroRelImageLoader run before
	 * those classes are constructed.
	 */
	private Api(final Context context, final boolean debug, final boolean show_logs,
			final boolean use_test, final CrashListener listener) {
		mDebug = debug;
		mShowLogs = show_logs;
		mUseTestServer = use_test;
		mTimeoutMillis = DEFAULT_SOCKET_TIMEOUT_MS;
		mFilters = new HashMap<String, StationFilter>();
		mCrashListener = listener;
		// Instances
		mHttpApi = RalroRelHttpApi.getInstance(use_test, show_logs);
		mRequestQueue = Volley.newRequestQueue(context, new OkHttpStack());
		PendingRequestQueue.setDebug(debug);
		PendingRequestQueue.setCrashListener(listener);
		mPendingRequestQueue = new PendingRequestQueue();
		RalroRelImageLoader.setDebug(debug);
		mImageLoader = new RalroRelImageLoader(mRequestQueue, new BitmapLruCache());
		// AuthenticatorCallback is an inner class, so tokens the authenticator fetches
		// asynchronously reach this instance's pending queue.
		mApiAuthenticator = new RalroRelAuthenticator(show_logs, context, mHttpApi,
				mRequestQueue, new AuthenticatorCallback());
		UserAuthenticator.enableDebugLogging(show_logs);
		mUserAuthenticator = new UserAuthenticator(context);		
	}

	/**
	 * True only when three things hold: a filter with the same name is stored, it equals the given
	 * one, and the token stored with it matches the current token. Example: a filter sent with the
	 * API token, followed by a user sign-in that makes returnAnyToken give the user token, yields
	 * false, so the caller resends it.
	 */
	public boolean hasFilter(final StationFilter filter) {
		// здесь сравниваем 2 поля, потому что поле фильтра меняется по любому
		boolean ret = false;
		final StationFilter last = mFilters.get(filter.getName());
		if (last != null && last.equals(filter)) {
			final String filter_token = last.getToken();
			String any_token;
			try {
				// With no token at all, the filter counts as not present.
				any_token = returnAnyToken();
			} catch (NoTokenException ignore) {
				return ret;
			} 
			ret = filter_token.equals(any_token);
		}
		return ret;
	}

	/**
	 * Steps: get a token, possibly with a blocking request, then stamp it on the filter, send it,
	 * and store it. The server's code and body land in the caller's holders.
	 */
	public void addContentFilter(final StationFilter filter,
			final ObjectHolder<Integer> error, final ObjectHolder<JSONObject> result)
			throws NetworkException, ResultWithErrorException {
		if (mShowLogs) Log.d(TAG, String.format("addContentFilter filter={%s}", filter));
		final String token = returnOrRequestToken(error);
		// в локальный
		filter.setToken(token);
		// в разметку фильтра
		Uri uri = mHttpApi.setFilterUri(filter.getContent(), filter.getName());
		uri = RalroRelHttpApi.appendTokenToUri(uri, token);
		// на сервер
		get(uri, error, result);
		// в список
		mFilters.put(filter.getName(), filter);
	}

	/**
	 * Same flow as addContentFilter, against the list-fields URI. The holders are local, so the
	 * caller learns of failure only through exceptions.
	 */
	public void setFieldsFilter(final StationFilter filter)
			throws NetworkException, ResultWithErrorException {
		if (mShowLogs) Log.d(TAG, String.format("setFieldsFilter filter={%s}", filter));
		final ObjectHolder<Integer> err_holder = new ObjectHolder<Integer>(null);
		final ObjectHolder<JSONObject> result = new ObjectHolder<JSONObject>(null);
		final String token = returnOrRequestToken(err_holder);
		// в локальный
		filter.setToken(token);
		// в разметку фильтра
		Uri uri = mHttpApi.setListFieldsUri(filter.getContent(), filter.getName());
		uri = RalroRelHttpApi.appendTokenToUri(uri, token);
		// на сервер
		get(uri, err_holder, result);
		// в список
		mFilters.put(filter.getName(), filter);
	}

	/**
	 * The token is appended to the URI, and it may be fetched synchronously first. After a non-OK
	 * code the holders are still filled, because get reads the body before it checks the code.
	 */
	public void getStations(final double lat, final double lng, final int skip, final String content,
			final String fields, final ObjectHolder<Integer> error, final ObjectHolder<JSONObject> result)
			throws NetworkException, ResultWithErrorException {
		Uri uri = mHttpApi.objectsUri(lat, lng, skip, content, fields);
		uri = appendTokenSync(uri, error);
		get(uri, error, result);
	}

	public void getStation(final String station_id, final ObjectHolder<Integer> error,
			final ObjectHolder<JSONObject> result) throws NetworkException, ResultWithErrorException {
		Uri uri = mHttpApi.objectUri(station_id);
		uri = appendTokenSync(uri, error);
		get(uri, error, result);
	}

	public void addressSearch(final float lat, final float lng, final String key,
			final ObjectHolder<Integer> error, final ObjectHolder<JSONObject> result) 
					throws NetworkException, ResultWithErrorException {
		Uri uri = mHttpApi.addressSearchUri(lat, lng, key);
		uri = appendTokenSync(uri, error);
		get(uri, error, result);
	}

	/**
	 * Returns the whole response object, including its "err" field, rather than a field inside it.
	 */
	public JSONObject getPriceLog(final String station_id, final int fuel_id) throws NetworkException,
			ResultWithErrorException {
		final ObjectHolder<Integer> err_holder = new ObjectHolder<Integer>(null);
		final ObjectHolder<JSONObject> result = new ObjectHolder<JSONObject>(null);
		Uri uri = mHttpApi.priceLogUri(station_id, fuel_id);
		uri = appendTokenSync(uri, err_holder);
		get(uri, err_holder, result);
		checkResponseCode(err_holder.param);
		return result.param;
	}

	public void getReviews(final String station_id, final int skip, final ObjectHolder<Integer> error, 
			final ObjectHolder<JSONObject> result) throws NetworkException, ResultWithErrorException {
		// skip is passed through as the paging offset of the reviews URI.
		Uri uri = mHttpApi.getReviews(station_id, skip);
		uri = appendTokenSync(uri, error);
		get(uri, error, result);
	}

	public void getUserRating(final String station_id, final ObjectHolder<Integer> error, 
			final ObjectHolder<JSONObject> result) throws NetworkException, ResultWithErrorException {
		Uri uri = mHttpApi.getUserRating(station_id);
		uri = appendTokenSync(uri, error);
		get(uri, error, result);
	}
	
	/**
	 * The token travels inside the JSON body, not in the URI. A failure to get the token
	 * propagates as is, because only JSONException is caught here.
	 */
	public void postAndroidToken(final String token_android, final String email,
			final ObjectHolder<Integer> error, final ObjectHolder<JSONObject> result)
			throws NetworkException, ResultWithErrorException {
		JSONObject json;
		try {
			json = new JSONObject()
				.put("accessToken", token_android)
				.put("email", email);
			final String token = returnOrRequestToken(error);
			appendToken(json, token);
		} catch (JSONException e) {
			if (mShowLogs) {
				// With logging enabled, a JSON build failure crashes through a RuntimeException;
				// otherwise it is wrapped as NetworkException.
				throw new RuntimeException("postAndroidToken failed to build JSON", e);	
			} else {
				throw new NetworkException("postAndroidToken failed to build JSON", e);		
			}
		}
		post(mHttpApi.postAndroidToken(), json, error, result);
	}

	public void postRegBySms(final String phone, 
			final ObjectHolder<Integer> error, final ObjectHolder<JSONObject> result)
			throws NetworkException, ResultWithErrorException {
		JSONObject json;
		try {
			json = new JSONObject().put("phone", phone);
			final String token = returnOrRequestToken(error);
			appendToken(json, token);
		} catch (JSONException e) {
			if (mShowLogs) {
				throw new RuntimeException("postRegBySms failed to build JSON", e);	
			} else {
				throw new NetworkException("postRegBySms failed to build JSON", e);		
			}
		}
		post(mHttpApi.postRegBySms(), json, error, result);
	}

	/**
	 * The token is fetched first but not put in the body. Only the hash of token, phone and code,
	 * joined in that order, is sent, along with phone, code and name.
	 */
	public void postSmsCode(final String phone, final String code, final String name,
			final ObjectHolder<Integer> error, final ObjectHolder<JSONObject> result)
			throws NetworkException, ResultWithErrorException {
		JSONObject json;
		try {
			final String token = returnOrRequestToken(error);
			json = new JSONObject()
				.put("phone", phone)
				.put("code", code)
				.put("name", name)
				.put("hash", Security.getHash(token + phone + code));
		} catch (JSONException e) {
			if (mShowLogs) {
				throw new RuntimeException("postRegBySms failed to build JSON", e);	
			} else {
				throw new NetworkException("postRegBySms failed to build JSON", e);		
			}
		}
		post(mHttpApi.postSmsCode(), json, error, result);
	}
	
	public void postUserName(final String name, final ObjectHolder<Integer> error,
			final ObjectHolder<JSONObject> result) throws ResultWithErrorException, NetworkException {
		JSONObject json;
		try {
			json = new JSONObject().put("name", name);
			final String token = returnOrRequestToken(error);
			appendToken(json, token);
		} catch (JSONException e) {
			if (mShowLogs) {
				throw new RuntimeException("postUserName failed to build JSON", e);	
			} else {
				throw new NetworkException("postUserName failed to build JSON", e);		
			}
		}
		post(mHttpApi.postUserName(), json, error, result);
	}

	// возвращаем код ошибки, -1 если не удалось подготовить запрос
	public int postPrice(final String station_id, final JSONObject json) throws NetworkException {
		int error = -1;
		final ObjectHolder<Integer> err_holder = new ObjectHolder<Integer>(null);
		final ObjectHolder<JSONObject> result = new ObjectHolder<JSONObject>(null);
		String token;
		try {
			token = returnOrRequestToken(err_holder);
		} catch (ResultWithErrorException e) {
			if (mShowLogs) Log.e(TAG, "postPrice", e);
			return error;
		}
		try {
			appendToken(json, token);
		} catch (JSONException e) {
			if (mShowLogs) Log.e(TAG, "postPrice", e);
			return error;
		}
		try {
			post(mHttpApi.postPrice(station_id), json, err_holder, result);
		} catch (ResultWithErrorException e) {
			if (mShowLogs) Log.e(TAG, "postPrice", e);
		}
		// возвращаем error из json, если он задан/наш
		error = err_holder.param;
		return error;
	}

	// возвращаем код ошибки, -1 если не удалось подготовить запрос
	public int postFault(final String station_id, final JSONObject json) throws NetworkException {
		int error = -1;
		final ObjectHolder<Integer> err_holder = new ObjectHolder<Integer>(null);
		final ObjectHolder<JSONObject> result = new ObjectHolder<JSONObject>(null);
		String token;
		try {
			token = returnOrRequestToken(err_holder);
		} catch (ResultWithErrorException e) {
			if (mShowLogs) Log.e(TAG, "postFault", e);
			return error;
		}
		try {
			appendToken(json, token);
		} catch (JSONException e) {
			if (mShowLogs) Log.e(TAG, "postFault", e);
			return error;
		}
		try {
			post(mHttpApi.postFeedback(station_id), json, err_holder, result);
		} catch (ResultWithErrorException e) {
			if (mShowLogs) Log.e(TAG, "postFault", e);
		}
		// возвращаем error из json, если он задан/наш
		error = err_holder.param;
		return error;
	}

	// возвращаем код ошибки, -1 если не удалось подготовить запрос
	public int postReview(final String station_id, final JSONObject json) throws NetworkException {
		int error = -1;
		final ObjectHolder<Integer> err_holder = new ObjectHolder<Integer>(null);
		final ObjectHolder<JSONObject> result = new ObjectHolder<JSONObject>(null);
		String token;
		try {
			token = returnOrRequestToken(err_holder);
		} catch (ResultWithErrorException e) {
			if (mShowLogs) Log.e(TAG, "postReview", e);
			return error;
		}
		try {
			appendToken(json, token);
		} catch (JSONException e) {
			if (mShowLogs) Log.e(TAG, "postReview", e);
			return error;
		}
		try {
			post(mHttpApi.postReview(station_id), json, err_holder, result);
		} catch (ResultWithErrorException e) {
			if (mShowLogs) Log.e(TAG, "postReview", e);
		}
		// возвращаем error из json, если он задан/наш
		error = err_holder.param;
		return error;
	}

	/**
	 * Coordinates are sent as strings, together with the fixed stations category. The new id is
	 * read from the top level of the response, so a response without "_id" ends in
	 * NetworkException.
	 */
	public String stationAdd(final String name, final double lat, final double lng) 
			throws NetworkException, ResultWithErrorException {	
		final ObjectHolder<Integer> err_holder = new ObjectHolder<Integer>(null);
		final ObjectHolder<JSONObject> result = new ObjectHolder<JSONObject>(null);
		final JSONObject json;
		try {
			json = new JSONObject()
					.put("name", name)
					.put("cat_id", RalroRelHttpApi.CATEGORY_ID_STATIONS)
					.put("lat", String.valueOf(lat))
					.put("lng", String.valueOf(lng));
			final String token = returnOrRequestToken(err_holder);
			appendToken(json, token);
		} catch (JSONException e) {
			throw new NetworkException("stationAdd failed to build JSON", e);
		}
		post(mHttpApi.postStation(), json, err_holder, result);
		final JSONObject station = result.param;
		final String station_id;
		try {
			station_id = station.getString("_id");
		} catch (JSONException e) {
			throw new NetworkException("stationAdd failed to retrieve _id", e);
		}
		return station_id;
	}

	//
	//
	// GET
	//
	//

	private void get(final Uri uri, final ObjectHolder<Integer> error, final ObjectHolder<JSONObject> result)
			throws NetworkException, ResultWithErrorException {
		URL url;
		try {
			url = new URL(uri.toString());
		} catch (MalformedURLException e) {
			throw new NetworkException("get MalformedURLException", e);
		}
		HttpURLConnection urlConnection = null;
		try {
			if(mUseTestServer) {
				urlConnection = (HttpURLConnection) url.openConnection();
			} else {
				urlConnection = (HttpsURLConnection) url.openConnection();
			}
			// The value is adaptive: it starts at 3000 ms and is raised by the timeout branch
			// below.
			urlConnection.setConnectTimeout(mTimeoutMillis);
			final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			readStream(in, error, result);
			// reset timeout after success
			mTimeoutMillis = DEFAULT_SOCKET_TIMEOUT_MS;
		} catch (SocketTimeoutException e) {
			// inc timeout for next connection
			mTimeoutMillis += DEFAULT_SOCKET_TIMEOUT_MS;
			if (mShowLogs) Log.w(TAG, String.format("get new timeout %d", mTimeoutMillis));
			throw new NetworkException("get SocketTimeoutException", e);
		} catch (IOException e) {
			throw new NetworkException("get IOException", e);
        } catch (JSONException e) {
			throw new NetworkException("get JSONException", e);
		} finally {
			if (urlConnection != null) urlConnection.disconnect();
		}
		// Reached only after a successful read, so the holders already carry the server's answer
		// when a non-OK code throws here.
		checkResponseCode(error.param);
	}

	//
	//
	// POST
	//
	//

	private void post(final Uri uri, final JSONObject json, final ObjectHolder<Integer> error, 
			final ObjectHolder<JSONObject> result) throws NetworkException, ResultWithErrorException {
		if (mShowLogs) Log.d(TAG, String.format("post %s content %s", uri, json));
		final AndroidHttpClient client = AndroidHttpClient.newInstance("MultiToplivo_Android");
		final HttpParams httpParams = new BasicHttpParams();
		// Uses the fixed default timeout, not the adaptive one that get uses.
		HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_SOCKET_TIMEOUT_MS);
		try {
			final HttpPost httpPost = new HttpPost(uri.toString());
			httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setParams(httpParams);
			final HttpResponse response = client.execute(httpPost);
			final InputStream in = response.getEntity().getContent();
			readStream(in, error, result);
        } catch (ClientProtocolException e) {
			throw new NetworkException("post ClientProtocolException", e);
		} catch (IOException e) {
			throw new NetworkException("post IOException", e);
        } catch (JSONException e) {
			throw new NetworkException("post JSONException", e);
		} finally {
			client.close();
		}
		checkResponseCode(error.param);
	}

	// read stream with byte data
	private void readStream(final InputStream in, ObjectHolder<Integer> error, ObjectHolder<JSONObject> result)
			throws IOException, JSONException {
		final String data = readStream(in);
		if (mShowLogs) Log.d(TAG, "readStream: " + data);
		final JSONObject obj = new JSONObject(data);
		error.param = obj.getInt(RESPONSE_ERROR);
		result.param = obj;
	}

	// processing the Stream and converting it to a String
	private String readStream(final InputStream in) throws IOException {
		final BufferedReader r = new BufferedReader(new InputStreamReader(in));
		final StringBuilder total = new StringBuilder();
		String line;
		while ((line = r.readLine()) != null) {
			total.append(line);
		}
		return total.toString();
	}

	/**
	 * Only Codes.OK returns normally; every other code, negative ones included, throws with that
	 * code attached. WRONG_CLIENT deliberately falls through into default after the reset.
	 */
	private void checkResponseCode(int error) throws ResultWithErrorException {
		switch (error) {
		case Codes.OK:
			return;
		case Codes.WRONG_CLIENT:
			// код 7003: сбрасываем токены, затем бросаем исключение
			resetTokens();
		default:
			throw new ResultWithErrorException(String.format("checkResponseCode failed"), error);
		}
	}
	
	//
	//
	// misc api
	//
	//
	
	public Uri uriForProvider(final AuthProvider provider) throws NetworkException, ResultWithErrorException {
		final String token = returnOrRequestToken(new ObjectHolder<Integer>(null));
		final Uri uri = mHttpApi.authUri(provider);
		return RalroRelHttpApi.appendTokenToUri(uri, token);
	}
	
	/**
	 * Blocks until Volley answers. Any failure returns an empty BrandListResponse, as executeSync
	 * describes. 0 is passed as the date argument and as the request id.
	 */
	public BrandListResponse getBrandsSync() {
		final long date = 0;
		final Uri uri = mHttpApi.getBrands(date);
		final Integer id = 0;
		final ApiRequest<Integer, BrandListResponse> request =
				new ApiRequest<Integer, BrandListResponse>(this, uri, BrandListResponse.class, id);
		final BrandListResponse defaultResponse = new BrandListResponse();
		return executeSync(request, defaultResponse);
	}

	/**
	 * Same pattern as getBrandsSync, for the cards list.
	 */
	public CardListResponse getCardsSync() {
		final long date = 0;
		final Uri uri = mHttpApi.cardsUri(date);
		final Integer id = 0;
		final ApiRequest<Integer, CardListResponse> request =
				new ApiRequest<Integer, CardListResponse>(this, uri, CardListResponse.class, id);
		final CardListResponse defaultResponse = new CardListResponse();
		return executeSync(request, defaultResponse);
	}

	/**
	 * Same pattern as getBrandsSync, for the services list.
	 */
	public ServiceListResponse getServicesSync() {
		final long date = 0;
		final Uri uri = mHttpApi.getServices(date);
		final Integer id = 0;
		final ApiRequest<Integer, ServiceListResponse> request =
				new ApiRequest<Integer, ServiceListResponse>(this, uri, ServiceListResponse.class, id);
		final ServiceListResponse defaultResponse = new ServiceListResponse();
		return executeSync(request, defaultResponse);
	}
	
	/**
	 * Blocks the calling thread until the queued request completes. Any failure, including failing
	 * to obtain a token, yields defaultResponse instead of an exception, so callers cannot tell a
	 * failure from a default result. A request that could not be sent for want of a token reports
	 * that error to its callback.
	 */
	private <C, RESPONSE extends AbstractParser> RESPONSE executeSync(final ApiRequest<C, RESPONSE> request,
			final RESPONSE defaultResponse) {
		if (mShowLogs) Log.v(TAG, String.format("executeSync request=%s", request));
		RESPONSE response;
		try {
			final String token = returnOrRequestToken(new ObjectHolder<Integer>(null));
			// The token is set before queuing, and the request goes straight into the Volley
			// queue, bypassing the pending queue that async calls use.
			request.setToken(token);
			mRequestQueue.add(request);
			response = request.getFuture().get();
		} catch (ResultWithErrorException e) {
			if (mShowLogs) e.printStackTrace();
			request.handleError(e);
			response = defaultResponse;
		} catch (InterruptedException e) {
			if (mShowLogs) e.printStackTrace();
			response = defaultResponse;
		} catch (ExecutionException e) {
			if (mShowLogs) e.printStackTrace();
			response = defaultResponse;
		} catch (NetworkException e) {
			if (mShowLogs) e.printStackTrace();
			request.handleError(e);
			response = defaultResponse;
		}
		return response;		
	}

	/**
	 * запрос пары: геоданные + топливо (пока на одно)
	 * 
	 * @param request_id внутреннеий id запроса, переданный в callback
	 * @param lat центр широта
	 * @param lng центр долгота
	 * @param fuel_id id топлива
	 * @param radius_km радиус
	 * @param callback коллбэк
	 */
	public Request getAvgPrice(final int request_id, final float lat, final float lng,
			final int fuel_id, final int radius_km, final ApiCallback<Integer, AvgPriceResponse> callback) { 
		final Uri uri = mHttpApi.averagePrices(lat, lng, fuel_id, radius_km);
		final ApiRequest<Integer, AvgPriceResponse> request = 
				new ApiRequest<Integer, AvgPriceResponse>(this, uri, AvgPriceResponse.class, request_id, callback);
		// The returned request may not be in the Volley queue yet; it goes in once a token is
		// known, so cancelling it is the caller's concern.
		appendTokenAsync(request);
		return request;
	}

	public Request getNews(final int request_id, final float lat, final float lng, final int fuel_id, 
			final ApiCallback<Integer, NewsResponse> callback) {
		// In debug builds, the test variant of the news URI is used.
		final Uri uri = mDebug ? mHttpApi.getNewsTest(lat, lng, fuel_id) : mHttpApi.getNews(lat, lng, fuel_id);
		final ApiRequest<Integer, NewsResponse> request = new ApiRequest<Integer, NewsResponse>(
				this, uri, NewsResponse.class, request_id, callback);
		appendTokenAsync(request);
		return request;
	}

	// запрос рекламы; если у рекламы есть id, перед доставкой загружается её изображение
	public void getAd(final int request_id, final double lat, final double lng,
			final int fuel_id, final String date, final AdListener listener) {
		final Uri uri = mHttpApi.getAds((float)lat, (float)lng, fuel_id, date);
		final Class<AdResponse> clazz = AdResponse.class;

		final ApiCallback<Integer, AdResponse> internalCallback = new ApiCallback<Integer, AdResponse>() {
			@Override
			public void onComplete(final Integer request_id, final AdResponse response) {
				final Ad ad = response.getObj();
				if (ad.getId() == Ad.AD_EMPTY) {
					// докинуть callback
					listener.adDeliver(request_id, ad);
				} else {
					// загрузить изображение
					mImageLoader.get(ad.getImageUrl(), new ImageLoader.ImageListener() {
						@Override
						public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
							final Bitmap bm = response.getBitmap();
							// Volley's ImageLoader first calls onResponse immediately with a null
							// bitmap when the image is not cached. That call is skipped, and the
							// ad is delivered on the later call that carries the bitmap.
							if (bm != null) {
								ad.setBitmap(bm);
								// вернуть успех
								listener.adDeliver(request_id, ad);
							}
						}
						@Override
						public void onErrorResponse(VolleyError error) {
							// вернуть ошибку
							listener.adRequestFailed(request_id, error);
						}
					});
				}
			}
			@Override
			public void onError(final Integer id, final Throwable error) {
				// вернуть ошибку
				listener.adRequestFailed(id, error);
			}
		};

		final ApiRequest<Integer, AdResponse> request =
				new ApiRequest<Integer, AdResponse>(this, uri, clazz, request_id, internalCallback);

		executeSync(request, new AdResponse());
	}

	/**
	 * Needs a token already held; it never requests one. With no token it returns null, and the
	 * callback is never called. The returned container lets the caller cancel the load.
	 */
	public static ImageLoader.ImageContainer getIcon(final Api api, final Brand brand,
			final ApiCallback<Brand, Bitmap> callback) {
		// обязательно токен
		String token;
		try {
			token = api.returnAnyToken();
		} catch (NoTokenException e) {
			if (api.mDebug) Log.e(TAG, String.format("getIcon %s", brand.getName()), e);
			return null;
		}
		Uri uri = api.mHttpApi.mMarkersUri
				.buildUpon()
				.appendPath("brand")
				.appendPath("icon")
				.appendPath(String.valueOf(brand.getId()))
				.appendPath("kmml")
				.build();
		// The token is part of the URL, which Volley's ImageLoader uses as its cache key, so a new
		// token misses icons cached under the old one.
		uri = RalroRelHttpApi.appendTokenToUri(uri, token);
		return api.mImageLoader.get(uri.toString(), new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				final Bitmap bm = response.getBitmap();
				// The immediate call with a null bitmap is ignored, as in getAd.
				if (bm != null) {
					callback.onComplete(brand, bm);
				}
			}
			@Override
			public void onErrorResponse(VolleyError error) {
				callback.onError(brand, error);
			}
		});
	}

	@SuppressWarnings("deprecation")
	public Request getUserInfo(
			final ApiCallback<Integer, UserResponse> callback) {
		@SuppressWarnings("deprecation")
		final Uri uri = mHttpApi.getUserInfo();
		final ApiRequest<Integer, UserResponse> request = new ApiRequest<Integer, UserResponse>(
				this, uri, UserResponse.class, 0, callback);
		appendTokenAsync(request);
		return request;
	}
	
	// сохраняем токен в JSON
	private void appendToken(final JSONObject json, final String token)
			throws JSONException {
		RalroRelHttpApi.appendTokenToJson(json, token);
	}

	// возвращает корректный токен в любом случае, используется только в синхронных запросах
	private String returnOrRequestToken(final ObjectHolder<Integer> error) throws NetworkException,
			ResultWithErrorException {
		String token = null;
		try {
			token = returnAnyToken();
		} catch (NoTokenException ignore) {
			token = mApiAuthenticator.requestTokenSync(this, error);
		}
		return token;
	}

	private Uri appendTokenSync(Uri uri, final ObjectHolder<Integer> error)
			throws NetworkException, ResultWithErrorException {
		final String token = returnOrRequestToken(error);
		uri = RalroRelHttpApi.appendTokenToUri(uri, token);
		return uri;
	}

	// сохраняем запрос в очередь для выполнения
	private void appendTokenAsync(final ApiRequest request) {
		// запрос, который будет выполнятсья, когда мы получим токен
		mPendingRequestQueue.add(request);
		// попробовать вспомнить токен или запросить новый, если нужно
		try {
			String token = returnAnyToken();
			mPendingRequestQueue.onTokenReceived(token, mRequestQueue);
		} catch (NoTokenException e) {
			mApiAuthenticator.requestTokenAsync(this);
		}
	}

	public Request<String> checkConnection(final ApiCallback<Integer, String> callback) {
		// The target comes from the "ralrorel.server" system property, with a fixed default. No
		// token is added, and both outcomes report id 0 to the callback.
		final String uri = System.getProperty("ralrorel.server", "http://www.google.com");
		return mRequestQueue.add(new StringRequest(Request.Method.GET, uri, new Response.Listener<String>() {
			@Override
			public void onResponse(final String response) {
				callback.onComplete(0, response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final VolleyError error) {
				callback.onError(0, error);
			}
		}));
	}

	// сбрасываем токены при ошибке авторизации
	void resetTokens() {
		mApiAuthenticator.resetToken();
		mUserAuthenticator.signOut();
	}

	//
	// userdata
	//

	public void saveUserInfo(final User user, final int provider) {
		String token;
		try {
			token = returnAnyToken();
		} catch (NoTokenException e) {
			if (mDebug) throw new IllegalStateException(e);
			return;
		}
		mUserAuthenticator.setUser(user, provider);
		mUserAuthenticator.setToken(token);
		// сброс токена доступа
		mApiAuthenticator.resetToken();
	}
	
	/**
	 * @return токен пользователя, если он есть, иначе api токен
	 * @throws NoTokenException если токена нет
	 */
	public String returnAnyToken() throws NoTokenException {
		String token;
		try {
			token = mUserAuthenticator.getToken();
		} catch (AccessDeniedException e) {
			token = mApiAuthenticator.getToken();
		}
		if (mShowLogs) Log.v(TAG, "returnAnyToken");
		if (token.equals(RalrorelContract.UNAUTHORIZED)) throw new NoTokenException();
		return token;
	}

	//
	//
	// allevac
	//
	//

	/**
	 * отправить заказ на эвакуатор
	 * @param towingRequest
	 * @param callback
	 */
	public Request postTowingRequest(final AllEvacApi.TowingRequest towingRequest, final ApiCallback<Integer,
			AllEvacApi.TowingResponse> callback) {
		final String url = AllEvacApi.Url();
		final String xml = towingRequest.toXml();
		if (mShowLogs) Log.v(TAG, String.format("postTowingRequest url=%s xml=%s", url, xml));
		AllEvacRequest<AllEvacApi.TowingResponse> request = null;
		if (xml != null) {
			 request =
					new AllEvacRequest<AllEvacApi.TowingResponse>(url, xml,
							new Response.Listener<AllEvacApi.TowingResponse>() {
								@Override
								public void onResponse(AllEvacApi.TowingResponse response) {
									callback.onComplete(0, response);
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									callback.onError(0, error);
								}
							},
							AllEvacApi.TowingResponse.class
					);

			if (mDebug) {
				// дебажный мок
				new AsyncTask<Void, Void, Void>() {
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						callback.onError(0, new VolleyError("mock error"));
					}
					@Override
					protected Void doInBackground(Void... params) {
						try {
							TimeUnit.SECONDS.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}
				}.execute();
			} else {
				mRequestQueue.add(request);				
			}
		}
		return request;
	}

	//
	//
	// subclasses
	//
	//

	// коллбэк получения токена
	private class AuthenticatorCallback implements RalroRelAuthenticator.GetAuthTokenCallback {
		@Override
		public void onTokenReceived(final String token) {
			mPendingRequestQueue.onTokenReceived(token, mRequestQueue);
		}
		@Override
		public void onTokenError(final Throwable error) {
			mPendingRequestQueue.onTokenError(error);
		}
	}

	/**
	 * Checked signal that neither authenticator holds a usable token; callers decide whether to
	 * request one or give up.
	 */
	private static class NoTokenException extends Exception {	
	}

	/**
	 * Used by getAd. adRequestFailed covers both a failed ad request and a failed image load.
	 */
	public interface AdListener {
		void adDeliver(int requestId, Ad ad);
		void adRequestFailed(final int requestId, final Throwable e);
	}
}
