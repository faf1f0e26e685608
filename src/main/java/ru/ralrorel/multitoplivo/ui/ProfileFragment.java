/*
 * Shows the signed-in user's profile in two passes. First it shows the user cached by the
 * authenticator, with its counts shown as " ? ". Then a server user-info request runs, and its
 * result is saved, replaces the stored favourite-station set and is shown with real counts.
 * mInfoRequest stops a second request from starting while one is pending, and onDestroy cancels
 * it. A finished load hides the progress view, sends a local "toplivo.user_info_changed"
 * broadcast, sets RESULT_OK on the host activity and may finish it. Sign-out and name edits go
 * through the authenticator, the stored preferences and the host's ProfileListener.
 */
package ru.ralrorel.multitoplivo.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import ru.ralrorel.api.Api;
import ru.ralrorel.api.ApiCallback;
import ru.ralrorel.api.UserAuthenticator;
import ru.ralrorel.error.AccessDeniedException;
import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.model.AuthProvider;
import ru.ralrorel.model.User;
import ru.ralrorel.multitoplivo.R;
import ru.ralrorel.multitoplivo.controllers.ApiFactory;
import ru.ralrorel.multitoplivo.storage.UploadsStorage;
import ru.ralrorel.multitoplivo.storage.preferences.AppPrefs;
import ru.ralrorel.multitoplivo.views.ProfileInfoView;
import ru.ralrorel.parsers.UserResponse;
import ru.ralrorel.utils.ObjectHolder;

/**
 * Профиль пользователя
 */
public class ProfileFragment extends BaseDialogFragment implements ProfileInfoView.EditListener {
    /**
     * Value passed as accepted or rejected to setDetailInfo to leave that column blank; a real
     * count of -1 would also be shown blank.
     */
    private static final int INVISIBLE_FIELD = -1;
    /**
     * Count value meaning "not fetched yet"; setDetailInfo shows it as " ? " instead of a number.
     */
    private static final int DETAIL_NOT_LOADED = -1;

    private static final String EXTRA_AUTH_PROVIDER = "extra_auth_provider";
    /**
     * Ordinal into AuthProvider.values(), taken from the arguments; it labels the provider and is
     * passed when the user is saved.
     */
    private int mAuthProviderIndex;

    private Api mApi;
    private AppPrefs mPrefs;
    /**
     * Non-null only while the user-info request is in flight: onActivityCreated skips a new
     * request when it is set, and onDestroy cancels it.
     */
    private Request mInfoRequest;
    private ProfileListener mCallback;
    private UserAuthenticator mUserAuthenticator;

    private View progressUpdateView;
    private ProfileInfoView profileInfoView;
    private TextView providerView;
    private LinearLayout infoCntContainer;

    /**
     * The host activity must implement this, because onAttach casts the activity to it.
     */
    public interface ProfileListener	{
        void signOut();
        void showUploads();
    }

    /**
     * authProvider is expected to be an AuthProvider ordinal; an out-of-range value only leaves
     * the provider label empty, since showUserInfo catches the failed lookup.
     */
    public static ProfileFragment newInstance(int authProvider) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_AUTH_PROVIDER, authProvider);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );
        // A host activity that does not implement ProfileListener makes this cast throw
        // ClassCastException at attach time.
        mCallback = ( ProfileListener )activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = AppPrefs.getInstance();
        mApi = ApiFactory.getInstance();
        Context context = getActivity();
        mUserAuthenticator = new UserAuthenticator( context );
    }

    @Override
    protected View createView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    protected void viewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.viewCreated(view, savedInstanceState);

        // Arguments must come from newInstance; without them getArguments() is null and this line
        // throws.
        mAuthProviderIndex = getArguments().getInt( EXTRA_AUTH_PROVIDER);
        progressUpdateView = view.findViewById(R.id.profile_update);
        infoCntContainer = (LinearLayout) view.findViewById(R.id.info_cnt_container);

        final View profileView = view.findViewById( R.id.menu_profile );
        profileInfoView = new ProfileInfoView( profileView, false);
        providerView = (TextView) view.findViewById( R.id.profile_provider );
        view.findViewById(R.id.profile_logout).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The stored session is signed out first, then favourites are cleared, and only
                // then is the host told, so the host sees no user and no favourites.
                mUserAuthenticator.signOut();
                // Очистка избранного (для того, чтобы потом получить правильную инфу, когда пользователь авторизуется
                // после разлогина
                Set<String> set = new HashSet<String>();
                mPrefs.replaceStationsFav(set);
                ProfileFragment.this.mCallback.signOut();
            }
        });
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // While a request from an earlier call is still pending, neither the cached user nor a
        // second request is started; only the progress view is shown again.
        if ( mInfoRequest == null ) {
            try {
                // If getUser throws AccessDeniedException, no cached user is shown, but the server
                // request below still runs.
                final User savedInfo = mUserAuthenticator.getUser();
                // isLoaded is false, so the review, price, object and favourite counts read " ? "
                // until the server answers.
                showUserInfo( savedInfo, false );
            } catch(AccessDeniedException e) {
                if (DEBUG)
                    e.printStackTrace();
            }

            mInfoRequest = mApi.getUserInfo(new ApiCallback<Integer, UserResponse>() {
                @Override
                public void onComplete(Integer requestCode, UserResponse obj) {
                    mInfoRequest = null;
                    // Fallback with an empty name and rating 0 for a response without a user
                    // object; it is still saved and shown as loaded, and the stored favourites are
                    // left untouched.
                    User user = new User("", 0);
                    UserResponse.Info info = obj.getUser();
                    if (info != null) {
                        user = new User(info.getName(), info.getRating());
                        UserResponse.Stat stat = info.getCnt();
                        if (stat != null) {
                            user.setReviewsCnt(stat.getComments());
                            user.setPricesCnt(stat.getFuel_prices());
                            user.setObjectsCnt(stat.getNew_objs());
                        }
                        // A set collapses duplicate ids, so the favourite count is the number of
                        // distinct ids: ["5","5","9"] gives 2.
                        Set<String> set = new HashSet<String>();
                        String[] favIds = info.getFavObjs();
                        if (favIds != null)
                            Collections.addAll(set, favIds);
                        user.setFavStation(set.size());
                        mPrefs.replaceStationsFav(set);
                    }
                    // The user is saved before it is shown, so the authenticator already holds the
                    // new data when listeners react to the broadcast sent from onRequestComplete.
                    mApi.saveUserInfo(user, mAuthProviderIndex);
                    showUserInfo(user, true);
                    onRequestComplete(true);
                }

                @Override
                public void onError(Integer requestCode, Throwable e) {
                    if (DEBUG)
                        Log.e(TAG, String.format("mInfoRequest onError"), e);
                    // On error the cached display stays as it was, with " ? " counts, and only the
                    // progress view is hidden.
                    onRequestComplete(false);
                }
            });
        }
        // Set visible on every call, including while an earlier request is pending; only
        // onRequestComplete hides it.
        progressUpdateView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Volley does not deliver responses for a cancelled request, so the callbacks won't touch
        // this fragment's views after it is destroyed.
        if (mInfoRequest != null) {
            mInfoRequest.cancel();
            mInfoRequest = null;
        }
    }

    // Вывод сохраненной инфы
    private void showUserInfo( User user, boolean isLoaded ) {
        // A late network callback can arrive after the fragment is detached; with no activity,
        // nothing is drawn.
        Context context = getActivity();
        if ( context != null ) {
            if (DEBUG)     Log.d( TAG, String.format("showUserInfo") );
            profileInfoView.setupInfo( user );
            // Registers this fragment as the EditListener, so a name edit in the header calls
            // onProfileDidEdit.
            profileInfoView.setEditable(this);

            String providerName = "";
            try {
                // An index outside values() throws ArrayIndexOutOfBoundsException; the empty catch
                // swallows it and the label stays "".
                AuthProvider provider = AuthProvider.values()[mAuthProviderIndex];
                providerName = providerName( provider );
            } catch ( Exception e ) {
            }
            providerView.setText( providerName );

            // accepted and rejected stay 0, so the first three rows always show "0" in both
            // columns.
            int accepted = 0;
            int rejected = 0;

            UploadsStorage uploadsStorage = new UploadsStorage(context);
            // The size of the pending-upload queue is read from local storage, so this row has a
            // real number even before the server answers.
            int msgQueue = uploadsStorage.getPending().size();

            // The rows are rebuilt on every call; without clearing them, the second call after
            // loading would append a duplicate set.
            infoCntContainer.removeAllViews();
            LayoutInflater li = LayoutInflater.from(context);

            setDetailInfo( li, R.string.info_reviews_cnt,  isLoaded ? user.getReviewsCnt() : DETAIL_NOT_LOADED, accepted, rejected );
            setDetailInfo( li, R.string.info_prices_cnt,   isLoaded ? user.getPricesCnt() : DETAIL_NOT_LOADED, accepted, rejected );
            setDetailInfo( li, R.string.info_objects_cnt,  isLoaded ? user.getObjectsCnt() : DETAIL_NOT_LOADED, accepted, rejected );

            // избранное отдельно, т.к. не имеет принятых/отклоненных
            setDetailInfo( li, R.string.info_fav_stations, isLoaded ? user.getFavStation() : DETAIL_NOT_LOADED, INVISIBLE_FIELD, INVISIBLE_FIELD );

            // очередь сообщений
            View queueView = setDetailInfo( li, R.string.info_msg_queue, msgQueue, INVISIBLE_FIELD, INVISIBLE_FIELD );
            // Only the queue row gets a background and a click handler, which opens the uploads
            // screen through the host.
            queueView.setBackgroundResource(R.drawable.bg);
            queueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.showUploads();
                }
            });
        }
    }

    // Завершение запроса
    private void onRequestComplete( boolean isLoaded ) {
        // The handle is cleared here as well, so a later onActivityCreated can start a fresh
        // request.
        mInfoRequest = null;
        Context context = getActivity();
        if ( context != null ) {
            progressUpdateView.setVisibility( View.GONE );
            if ( isLoaded ) {
                Intent intent = new Intent( "toplivo.user_info_changed" );
                LocalBroadcastManager.getInstance( context ).sendBroadcast( intent );

                // Обновляем intent, переданный в Активити
                Intent data = getActivity().getIntent();
                getActivity().setResult( Activity.RESULT_OK, data );
                // Если было расширение для действий, по которым надо было авторизоваться, и зашли мы из него, надо вернуться
                if ( data.getBooleanExtra("user_token_close_after_signup", false) ) {
                    getActivity().finish();
                }
            }
        }
    }

    // Детальная инфа
    private View setDetailInfo( LayoutInflater li, int nameId, int cnt, int accepted, int rejected ) {
        // Builds one row, "name (count)" plus accepted and rejected columns, appends it to
        // infoCntContainer and returns it.
        String name = getString( nameId );

        // attachToRoot is false so the parent's layout params apply, and the row is added
        // explicitly below.
        View userInfoCntView = li.inflate(R.layout.item_user_info_cnt, infoCntContainer, false);
        TextView detailNameView = (TextView) userInfoCntView.findViewById( R.id.info_detail_name );
        TextView acceptedView   = (TextView) userInfoCntView.findViewById( R.id.info_detail_accepted );
        TextView rejectedView   = (TextView) userInfoCntView.findViewById( R.id.info_detail_rejected );
        // With cnt 12 and a name "Reviews" the text is "Reviews (12)"; with DETAIL_NOT_LOADED it
        // is "Reviews ( ? )".
        detailNameView.setText( name + " (" + ( cnt != DETAIL_NOT_LOADED ? cnt : " ? " ) + ")" );
        if ( accepted == INVISIBLE_FIELD ) {
            acceptedView.setText( "" );
        } else {
            acceptedView.setText( String.valueOf( accepted ) );
        }
        if ( rejected == INVISIBLE_FIELD ) {
            rejectedView.setText( "" );
        } else {
            rejectedView.setText( String.valueOf( rejected ) );
        }

        infoCntContainer.addView(userInfoCntView);

        // The row is returned so the caller can customise it, as showUserInfo does for the queue
        // row.
        return userInfoCntView;
    }

    // Название провайдера
    private String providerName( AuthProvider provider ) {
        String result;
        // Each known provider maps to its string resource; any other constant gets an empty label.
        switch( provider ) {
            case FACEBOOK:
                result = getString( R.string.provider_facebook );
                break;
            case VK:
                result = getString( R.string.provider_vk );
                break;
            case GOOGLE:
                result = getString( R.string.provider_google );
                break;
            case TWITTER:
                result = getString( R.string.provider_twitter );
                break;
            case GITHUB:
                result = getString( R.string.provider_github );
                break;
            case ANDROID:
                result = getString( R.string.provider_android );
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    @Override
    public void onProfileDidEdit(final String name) {
        if(DEBUG)
            Log.i(TAG, "newProfileName " + name);

        AsyncTask<String, Void, Integer> editProfileNameTask = new AsyncTask<String, Void, Integer>() {

            // Result codes passed from doInBackground to onPostExecute.
            private final int task_success = 0;
            private final int task_failure = 1;
            // Written in doInBackground and read in onPostExecute to update the stored user.
            String profileName;
            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The progress dialog is shown before the request starts and dismissed in
                // onPostExecute, but only if the fragment is still attached.
                progress = new ProgressDialog(getActivity());
                progress.setMessage(getString(R.string.progress_username_update));
                progress.show();
            }

            @Override
            protected Integer doInBackground(String... params) {
                try {
                    profileName = params[ 0 ];

                    ObjectHolder<Integer> code = new ObjectHolder<>(null);
                    ObjectHolder<JSONObject> obj = new ObjectHolder<>(null);

                    // If the fragment is already detached, the task reports failure without
                    // posting.
                    Context context = getActivity();
                    if ( context == null )
                        return task_failure;

                    // The request blocks this background thread; success is judged only by the
                    // call returning without an exception.
                    mApi.postUserName(
                            profileName,
                            code,
                            obj);

                } catch (NetworkException e) {
                    if(DEBUG)
                        Log.e(TAG, "editProfileNameTask", e);

                    return task_failure;

                } catch (ResultWithErrorException e) {
                    // In debug builds a server error is rethrown as RuntimeException; in release
                    // builds it is logged and reported as failure.
                    if(DEBUG)
                        throw new RuntimeException("editProfileNameTask", e);
                    else
                        Log.e(TAG, "editProfileNameTask", e);

                    return task_failure;
                }

                return task_success;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);
                Context context = getActivity();
                if ( context != null ) {
                    progress.dismiss();
                    // On failure nothing changes locally, so the stored user keeps its old name.
                    if ( result == task_success ) {
                        try {
                            // Обновляем профиль в данных
                            final User user = mUserAuthenticator.getUser();
                            user.setNickname(profileName);
                            mUserAuthenticator.setUser(user, mAuthProviderIndex);

                            // Обновление inline View имени в таблице
                            profileInfoView.setupInfo(user);
                        } catch (AccessDeniedException e) {
                            if (DEBUG)
                                e.printStackTrace();
                        }
                    }
                }
            }
        };
        // The edited name becomes params[0] in doInBackground.
        editProfileNameTask.execute(name);
    }

    // Переопределение показа SoftKeyboard
    @Override
    public void showSoftKeyboard(View view) {
        // Only delegates to the base class.
        super.showSoftKeyboard(view);
    }
}
