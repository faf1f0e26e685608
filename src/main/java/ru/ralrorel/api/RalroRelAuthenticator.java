/*
 * Obtains and caches the API token through a two-step handshake. A rand request is sent for the
 * app id, then an init request sends the rand, the installation id and a hash of the two, and its
 * response holds the token. mApiToken holds the sentinel "unauthorized" until a token arrives, and
 * again after resetToken. A one-permit semaphore lets only one handshake run at a time: the sync
 * path blocks on request futures, while the async path uses callbacks. Every token received is
 * reported to the GetAuthTokenCallback.
 */
package ru.ralrorel.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.RequestQueue;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;

import ru.ralrorel.error.NetworkException;
import ru.ralrorel.error.ResultWithErrorException;
import ru.ralrorel.parsers.TokenInitResponse;
import ru.ralrorel.parsers.TokenRandResponse;
import ru.ralrorel.utils.Installation;
import ru.ralrorel.utils.ObjectHolder;
import ru.ralrorel.utils.Security;

public class RalroRelAuthenticator {
    private final String TAG = RalroRelAuthenticator.class.getSimpleName();

    private static final String UNAUTHORIZED = "unauthorized";
    private static final String GO_APP_ID = "YOUR_APP_ID";

    private final boolean showLogs;
    private RalroRelHttpApi mHttpApi;
    private RequestQueue mQueue;
    private String mApiToken = UNAUTHORIZED;
    /**
     * One permit: whoever holds it runs the only active handshake, and it must be released on
     * every path that finishes.
     */
    private Semaphore mObtainingToken;
    private final String mInstallationId;
    /**
     * Must be non-null, because onSuccess and handleError call it without a check.
     */
    private GetAuthTokenCallback mCallback;

    RalroRelAuthenticator(boolean showLogs, Context context, final RalroRelHttpApi httpApi, RequestQueue queue, GetAuthTokenCallback callback) {
        this.showLogs = showLogs;
        mInstallationId = Installation.id(context);

        if(showLogs) Log.v(TAG, String.format("RalroRelAuthenticator %s", mInstallationId));

        mHttpApi = httpApi;
        mQueue = queue;
        mObtainingToken = new Semaphore(1);
        mCallback = callback;
    }


    /**
     * Returns the cached token at once when authorized. Otherwise it waits for the permit and
     * checks again, since a handshake that held the permit may already have set a token. Server
     * failures put the err code into error.param and throw ResultWithErrorException; interruption
     * and request failures become NetworkException with no code set.
     */
    String requestTokenSync(Api controller, ObjectHolder<Integer> error) throws NetworkException, ResultWithErrorException {
        String token = null;
        if (isAuthorized()) {
            token = mApiToken;
        } else {
            boolean locked = false;
            try {
                mObtainingToken.acquire();
                locked = true;
                if (!isAuthorized()) {

                    Uri rand_uri = mHttpApi.apiTokenRand(GO_APP_ID);
                    ApiRequest<Integer, TokenRandResponse> randRequest = new ApiRequest<Integer, TokenRandResponse>(controller,
                            rand_uri, TokenRandResponse.class, 0);
                    mQueue.add(randRequest);
                    // get() blocks this thread. The future receives the parser even for error
                    // codes, hence the isSuccess check.
                    TokenRandResponse rand = randRequest.getFuture().get();
                    if (rand.isSuccess()) {
                        String rand_v = rand.getRand();

                        String hash = Security.getHash(mInstallationId + rand_v);
                        Uri init_uri = mHttpApi.apiTokenInit(rand_v, mInstallationId, hash);

                        ApiRequest<Integer, TokenInitResponse> initRequest = new ApiRequest<Integer, TokenInitResponse>(controller,
                                init_uri, TokenInitResponse.class, 0);

                        mQueue.add(initRequest);

                        TokenInitResponse init = initRequest.getFuture().get();
                        if (init.isSuccess()) {
                            String token_v = init.getToken();
                            onSuccess(token_v);
                        } else {
                            int err = init.getErr();
                            error.param = err;
                            throw new ResultWithErrorException("UNAUTHORIZED init request failed", err);
                        }
                    } else {
                        int err = rand.getErr();
                        error.param = err;
                        throw new ResultWithErrorException("UNAUTHORIZED rand request failed", err);
                    }
                }
            } catch (InterruptedException e) {
                throw new NetworkException("requestTokenSync", e);
            } catch (ExecutionException e) {
                throw new NetworkException("requestTokenSync", e);
            } finally {
                // locked stays false if acquire() was interrupted, so a permit that was never
                // taken is not returned.
                if (locked) releaseLock();
            }
            // Read again after the permit is released: if the token is still the sentinel, the
            // call fails instead of returning it.
            if (!isAuthorized()) {
                throw new NetworkException("UNAUTHORIZED");
            } else {
                token = mApiToken;
            }
        }
        return token;
    }

    /**
     * Starts a handshake only if the permit is free, and otherwise returns at once without any
     * callback. It does not check isAuthorized, so a free permit always means a new token is
     * fetched. The permit is released in the init success handler and in both error handlers.
     */
    void requestTokenAsync(final Api controller) {
        boolean permitted = mObtainingToken.tryAcquire();
        if (permitted) {
            Uri rand_uri = mHttpApi.apiTokenRand(GO_APP_ID);
            mQueue.add(new ApiRequest<Integer, TokenRandResponse>(controller, rand_uri, TokenRandResponse.class, 0, new ApiCallback<Integer, TokenRandResponse>() {
                @Override
                public void onComplete(Integer code, TokenRandResponse obj) {
                    String rand = obj.getRand();
                    String hash = Security.getHash(mInstallationId + rand);
                    
                    Uri init_uri = mHttpApi.apiTokenInit(rand, mInstallationId, hash);
                    mQueue.add(new ApiRequest<Integer, TokenInitResponse>(controller, init_uri, TokenInitResponse.class, 0, new ApiCallback<Integer, TokenInitResponse>() {
                        @Override
                        public void onComplete(Integer code, TokenInitResponse obj) {
                            String token = obj.getToken();
                            onSuccess(token);
                            releaseLock();
                        }

                        @Override
                        public void onError(Integer code, Throwable e) {
                            handleError(e);
                            releaseLock();
                        }
                    }));
                }

                @Override
                public void onError(Integer code, Throwable e) {
                    handleError(e);
                    releaseLock();
                }
            }));

        }
    }

    private void onSuccess(String token) {
        setToken(token);
        mCallback.onTokenReceived(token);
    }

    private void handleError(Throwable e) {
        mCallback.onTokenError(e);
    }

    private void releaseLock() {
        mObtainingToken.release();
    }

    /**
     * Restores the sentinel so that the next requestTokenSync runs the handshake again.
     */
    void resetToken() {
        setToken(UNAUTHORIZED);
    }

    String getToken() {
        return mApiToken;
    }

    private void setToken(final String token) {
        if(showLogs) Log.v(TAG, "setToken");
        mApiToken = token;
    }

    private boolean isAuthorized() {
        return !mApiToken.equals(UNAUTHORIZED);
    }

    public interface GetAuthTokenCallback {

        public void onTokenReceived(String token);

        public void onTokenError(Throwable e);
    }
}
