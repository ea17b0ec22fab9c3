/*
 * Exercises APIHandler's static helpers against a plain Activity whose content is a FrameLayout,
 * so Snackbars have a view to attach to. The responses come from Retrofit's Response factory: a
 * 200 with a body, a 200 with a null body, and a 500 with a text body. The snackbar helper
 * advances the main looper and then reads whatever Snackbar text is on screen.
 */
package br.com.torlara.chavevirtual.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.torlara.chavevirtual.R;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import retrofit.Response;

@RunWith(RobolectricTestRunner.class)
public class APIHandlerTest {

    private final Response<String> ok = Response.success("ok");
    private final Response<String> empty = Response.success(null);
    private final Response<String> failed = Response.error(500, ResponseBody.create(MediaType.parse("text/plain"), "falhou"));
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout view = new FrameLayout(activity);

    {
        // Runs in an instance initializer, so the view is attached to the activity's window before
        // any test builds a Snackbar from it.
        activity.setContentView(view);
    }

    /**
     * Returns null when no Snackbar is showing, which is also how a dismissed one is detected once
     * enough time has passed.
     */
    private String snackbar(long waitMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void responsesCountOnlyA2xxAndBodiesOnlyWhenPresent() {
        // The plain variant counts any 2xx as success even with a null body, while the body
        // variant also needs a body.
        assertTrue(APIHandler.handlerRetrofitResponse(ok));
        assertTrue(APIHandler.handlerRetrofitResponse(empty));
        assertFalse(APIHandler.handlerRetrofitResponse(failed));

        assertTrue(APIHandler.handlerRetrofitBodyResponse(ok));
        assertFalse(APIHandler.handlerRetrofitBodyResponse(empty));
        assertFalse(APIHandler.handlerRetrofitBodyResponse(failed));
    }

    @Test
    public void theSnackbarShowsOnlyWithAViewAndAMessage() {
        // None of these three may show anything: one has no view, one has no message id (0), and
        // one is a successful response.
        APIHandler.handlerRetrofitResponse(failed, null, R.string.error_key_used);
        APIHandler.handlerRetrofitResponse(failed, view, 0);
        APIHandler.handlerRetrofitBodyResponse(ok, view, R.string.error_key_used);
        assertNull(snackbar(100));

        APIHandler.handlerRetrofitBodyResponse(empty, view, R.string.error_key_used);
        assertEquals(activity.getString(R.string.error_key_used), snackbar(100));
    }

    @Test
    public void theActionVariantsKeepTheirActionAndOnlyTheBodyOneStays() {
        boolean[] clicked = {false};
        View.OnClickListener action = v -> clicked[0] = true;
        APIHandler.handlerRetrofitResponse(failed, view, R.string.error_key_used, R.string.action_close, action);
        assertEquals(activity.getString(R.string.error_key_used), snackbar(100));
        TextView button = activity.findViewById(R.id.snackbar_action);
        assertEquals(activity.getString(R.string.action_close), button.getText().toString());
        // Four more seconds dismisses the plain variant's Snackbar, whereas the body variant's
        // Snackbar below is still showing after ten.
        assertNull(snackbar(4000));

        APIHandler.handlerRetrofitBodyResponse(empty, view, R.string.error_key_expired, R.string.action_close, action);
        assertEquals(activity.getString(R.string.error_key_expired), snackbar(10000));
        activity.findViewById(R.id.snackbar_action).performClick();
        assertTrue(clicked[0]);
    }

    @Test
    public void aTransportFailureShowsItsMessage() {
        // Without a message id, a failure shows error_app_connection; a given id replaces that
        // message.
        APIHandler.handlerRetrofitFailure(new IOException("timeout"), view);
        assertEquals(activity.getString(R.string.error_app_connection), snackbar(100));
        APIHandler.handlerRetrofitFailure(new IOException("timeout"), view, R.string.error_auth_failure);
        assertEquals(activity.getString(R.string.error_auth_failure), snackbar(1000));
    }
}
