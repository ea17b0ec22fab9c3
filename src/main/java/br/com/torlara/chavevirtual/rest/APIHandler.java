/*
 * Static helpers that turn a Retrofit result into a boolean and, when given a view and a message
 * resource, show a Snackbar on failure. Status-based checks test isSuccess, while body-based
 * checks test for a null body. Both log the error body or the status message through Timber. The
 * failure helpers handle thrown exceptions, such as network errors, instead of HTTP responses.
 */
package br.com.torlara.chavevirtual.rest;

import android.support.design.widget.Snackbar;
import android.view.View;

import br.com.torlara.chavevirtual.R;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import retrofit.Response;

import timber.log.Timber;

public abstract class APIHandler {

    /**
     * Fixed English descriptions of HTTP error statuses, one constant per code.
     */
    public static final String ERROR_400 = "400 Bad Request - The request is invalid.";
    public static final String ERROR_401 = "401 Unauthorized - An authentication error occurred.";
    public static final String ERROR_403 = "403 Forbidden - The authenticated user profile doesn't have the required permissions.";
    public static final String ERROR_404 = "404 Not Found - The scheduling does not exists.";
    public static final String ERROR_410 = "410 Gone -  The virtual-key has expired and no information is available.";
    public static final String ERROR_500 = "500 Internal Server Error - An internal server error occurred.";
    public static final String ERROR_503 = "503 Service Unavailable - An error occurred on opening door.";

    public static boolean handlerRetrofitResponse(Response<?> response) {
        return handlerRetrofitResponse(response, null, 0);
    }

    /**
     * A null view or a msg of 0 means the failure is only logged. Android resource ids are
     * positive, so any real string id passes the msg > 0 test.
     */
    public static boolean handlerRetrofitResponse(Response<?> response, View view, int msg) {
        if (response.isSuccess()) {
            return true;
        } else {
            APIHandler.logResponseError(response);
            if (view != null && msg > 0) {
                Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
            }
            return false;
        }
    }

    public static boolean handlerRetrofitResponse(Response<?> response, View view, int msg, int msgAction, View.OnClickListener onClickAction) {
        if (response.isSuccess()) {
            return true;
        } else {
            APIHandler.logResponseError(response);
            if (view != null && msg > 0) {
                Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
                        .setAction(msgAction, onClickAction)
                        .show();
            }
            return false;
        }
    }

    public static boolean handlerRetrofitBodyResponse(Response<?> response) {
        return handlerRetrofitBodyResponse(response, null, 0);
    }

    /**
     * Tests the body instead of the status. Retrofit leaves the body null on non-2xx responses, so
     * an error status fails here too, as does a successful reply with no parsed body.
     */
    public static boolean handlerRetrofitBodyResponse(Response<?> response, View view, int msg) {
        if (response.body() == null) {
            APIHandler.logResponseError(response);
            if (view != null && msg > 0) {
                Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
            }
            return false;
        } else {
            return true;
        }
    }

    public static boolean handlerRetrofitBodyResponse(Response<?> response, View view, int msg, int msgAction, View.OnClickListener onClickAction) {
        if (response.body() == null) {
            APIHandler.logResponseError(response);
            if (view != null && msg > 0) {
                // Unlike the other helpers, this Snackbar stays on screen until it is dismissed or
                // its action is tapped.
                Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE)
                        .setAction(msgAction, onClickAction)
                        .show();
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * errorBody().string() consumes the stream, so after a failed check the error body cannot be
     * read again by the caller.
     */
    private static void logResponseError(Response<?> response){
        try {
            ResponseBody responseError = response.errorBody();
            if(responseError != null) {
                Timber.e(responseError.string());
            } else {
                Timber.e(response.message());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the response helpers, this does not check view for null, and it always shows the
     * generic connection-error text.
     */
    public static void handlerRetrofitFailure(Throwable t, View view) {
        Timber.e(t, t.getMessage());
        Snackbar.make(view, R.string.error_app_connection, Snackbar.LENGTH_LONG).show();
    }

    public static void handlerRetrofitFailure(Throwable t, View view, int msg) {
        Timber.e(t, t.getMessage());
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }
}
