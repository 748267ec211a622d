/*
 * Runs a pool's ApiRequest on its own thread and reports the outcome through OnResultListener on
 * that worker thread, not on the caller's. On the normal paths the callback gets either parsed
 * entries with a null error, or a null result with a user-facing error string from resources. The
 * four checked API exceptions each map to their own message. Other exceptions are not caught, so
 * no callback is made for them.
 */
package com.fenrenia.android.poolwatch.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fenrenia.android.poolwatch.R;
import com.fenrenia.android.poolwatch.api.exceptions.EmptyResultException;
import com.fenrenia.android.poolwatch.api.exceptions.InvalidAPIFormatException;
import com.fenrenia.android.poolwatch.api.exceptions.InvalidUriException;
import com.fenrenia.android.poolwatch.api.exceptions.NetworkConnectionException;
import com.fenrenia.android.poolwatch.pools.Pool;

/**
 * Provides parsed JSON data
 */
public class ApiProvider {
    private Pool pool;
    private OnResultListener listener;
    private Context context;

    /**
     * A null pool is not rejected here; get reports it later as an unknown error.
     */
    public ApiProvider(@NonNull Pool pool, @NonNull Context context, @NonNull OnResultListener onResultListener) {
        this.pool = pool;
        this.listener = onResultListener;
        this.context = context;
    }

    /**
     * Starts download data and calls result callback
     */
    public void get(final boolean forceDownload) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (pool == null) {
                    callOnResult(null, context.getString(R.string.unknown_error));
                } else {
                    GenericApiEntries result = null;
                    String error = null;
                    try {
                        ApiRequest req = pool.getApiRequest();
                        // if ApiRequest contains error, other downloads are skipped and the error is reported
                        if (req.getError() != null) {
                            error = req.getError();
                        } else {
                            // otherwise performs default download
                            result = req.getData(forceDownload);
                            // A null result is still reported as an error, so the listener never
                            // receives both arguments as null.
                            if (result == null) {
                                error = context.getString(R.string.unknown_error);
                            }
                        }
                    } catch (InvalidAPIFormatException e) {
                        error = context.getString(R.string.invalid_api_format);
                    } catch (NetworkConnectionException e) {
                        error = context.getString(R.string.network_error);
                    } catch (EmptyResultException e) {
                        error = context.getString(R.string.empty_result);
                    } catch (InvalidUriException e) {
                        error = context.getString(R.string.error_invalid_uri);
                    }

                    callOnResult(result, error);
                }
            }
        });
        thread.start();
    }

    /**
     * With no listener the outcome is dropped.
     */
    private void callOnResult(GenericApiEntries result, String error) {
        if (listener != null) {
            listener.onResult(result, error);
        }
    }

    /**
     * Callback for results
     */
    public interface OnResultListener {
        void onResult(@Nullable GenericApiEntries result, @Nullable String error);
    }
}
