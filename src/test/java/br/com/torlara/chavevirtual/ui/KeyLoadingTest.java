/*
 * Covers how a key reaches the pager: from a link, typed on the fallback screen, or stored from an
 * earlier start, with the mock's answers varied per test. Each key first resolves its server
 * through the hosts lookup and is then fetched with the device id. The tests check the requests,
 * the KEY and SERVER_URL settings, the screen that results and the Snackbar shown for each
 * failure.
 */
package br.com.torlara.chavevirtual.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import br.com.torlara.chavevirtual.App;
import br.com.torlara.chavevirtual.R;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class KeyLoadingTest extends AppTestBase {

    @Test
    public void aLinkLoadsTheKeyIntoThePager() throws InterruptedException {
        MainActivity activity = launchWithKey();

        // The lookup path carries only the key's first 16 characters, and the fetch that follows
        // adds the device id as IMEI.
        assertEquals("/api/situator/hosts/A1B2C3D4E5F6A7B8", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        assertEquals("/api/virtual-key/" + KEY + "?IMEI=358240051111110", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        assertEquals(KEY, App.prefs.getString("KEY", ""));
        // Built from the lookup's host and port with ssl false, so the scheme is http.
        assertEquals("http://" + server.getHostName() + ":" + server.getPort(), App.prefs.getString("SERVER_URL", ""));

        // One page per door in keyData.
        assertEquals(2, activity.viewPager.getAdapter().getCount());
        assertEquals("Portaria", ((TextView) activity.viewPager.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Torre A", ((TextView) activity.viewPager.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
        assertEquals("Reunião", activity.tvName.getText().toString());
        // The start and end dates and times are joined into one line.
        assertEquals("De 01/12/2026 08:00 até 31/12/2099 23:59", activity.tvDatetime.getText().toString());
        assertEquals("Convite de Ana Souza", activity.tvVisited.getText().toString());
        assertEquals("Visitante: Carlos Lima", activity.tvVisitor.getText().toString());
        assertEquals(View.INVISIBLE, activity.svFallback.getVisibility());
        // The loaded key screen sets a light grey status bar, while the fallback uses the dark
        // blue asserted in later tests.
        assertEquals(activity.getResources().getColor(R.color.gray_lt2), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void aLinkWithoutAWholeKeyOpensTheFallback() {
        // Neither a link without the t parameter nor one whose key has four characters makes a
        // request; both go straight to the fallback.
        for (String link : new String[] {"https://keys.example/", "https://keys.example/?t=A1B2"}) {
            assertEquals(View.VISIBLE, launch(link).svFallback.getVisibility());
        }
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aTypedKeyIsCheckedBeforeItLoads() throws InterruptedException {
        MainActivity activity = launch(null);
        String placeholder = activity.getString(R.string.info_fallback_insert_code_input_text);
        assertEquals(activity.getResources().getColor(R.color.blue_dk2), activity.getWindow().getStatusBarColor());

        // A key of 31 characters is rejected on the device with the invalid-token message.
        activity.etCodeInsert.setText(KEY.substring(1));
        activity.ivArrowForward.performClick();
        assertEquals(activity.getString(R.string.info_fallback_invalid_token), awaitSnackbar(activity));
        // Blank input sends nothing and puts the placeholder text back into the field.
        activity.etCodeInsert.setText("  ");
        activity.ivArrowForward.performClick();
        assertEquals(placeholder, activity.etCodeInsert.getText().toString());
        assertEquals(0, server.getRequestCount());

        activity.etCodeInsert.setText(KEY);
        activity.ivArrowForward.performClick();
        await(() -> activity.viewPager.getAdapter() != null);
        assertEquals(KEY, App.prefs.getString("KEY", ""));
    }

    @Test
    public void anUnknownKeyIsForgottenWithTheMessageForATypedOrAStoredKey() throws InterruptedException {
        // With the lookup answering 404, a typed key and a stored key get different messages, and
        // both are erased from KEY.
        hostKnown = false;
        MainActivity typed = launch(null);
        typed.etCodeInsert.setText(KEY);
        typed.ivArrowForward.performClick();
        assertEquals(typed.getString(R.string.info_fallback_insert_invalid_token_typed), awaitSnackbar(typed));
        assertEquals("", App.prefs.getString("KEY", ""));

        App.prefs.edit().putString("KEY", KEY).apply();
        MainActivity stored = launch(null);
        assertEquals(stored.getString(R.string.info_fallback_invalid_token), awaitSnackbar(stored));
        assertEquals("", App.prefs.getString("KEY", ""));
    }

    @Test
    public void aStoredKeyLoadsOnALaterStart() throws InterruptedException {
        App.prefs.edit().putString("KEY", KEY).apply();
        MainActivity activity = launch(null);
        await(() -> activity.viewPager.getAdapter() != null);
        // The stored key is also written into the fallback's field.
        assertEquals(KEY, activity.etCodeInsert.getText().toString());
    }

    @Test
    public void aServerWithSslIsStoredAsHttps() throws InterruptedException {
        // The lookup reports ssl true, so the stored server address switches to https on the same
        // host and port.
        hostSsl = true;
        launch("https://keys.example/?t=" + KEY);
        await(() -> App.prefs.getString("SERVER_URL", "").startsWith("https"));
        assertEquals("https://" + server.getHostName() + ":" + server.getPort(), App.prefs.getString("SERVER_URL", ""));
    }

    @Test
    public void theKeyServiceAnswersLeadToTheirMessages() throws InterruptedException {
        // The key fetch's statuses map to messages: 406 gives the used-key message and 404 gives
        // the no-doors message.
        keyResponse = new MockResponse().setResponseCode(406);
        MainActivity used = launch("https://keys.example/?t=" + KEY);
        assertEquals(used.getString(R.string.error_key_used), awaitSnackbar(used));
        assertEquals(View.VISIBLE, used.svFallback.getVisibility());

        keyResponse = new MockResponse().setResponseCode(404);
        MainActivity noDoors = launch("https://keys.example/?t=" + KEY);
        assertEquals(noDoors.getString(R.string.error_key_doors), awaitSnackbar(noDoors));

        // After a 410 the test waits for rlPgFallback to turn invisible, then finds no Snackbar
        // and the key still stored.
        keyResponse = new MockResponse().setResponseCode(410);
        MainActivity expired = launch("https://keys.example/?t=" + KEY);
        await(() -> expired.rlPgFallback.getVisibility() == View.INVISIBLE);
        assertNull(snackbar(expired));
        assertEquals(KEY, App.prefs.getString("KEY", ""));

        // A 204 has no body, so the fallback shows and the stored key is cleared.
        keyResponse = new MockResponse().setResponseCode(204);
        MainActivity empty = launch("https://keys.example/?t=" + KEY);
        await(() -> empty.rlPgFallback.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, empty.svFallback.getVisibility());
        assertEquals("", App.prefs.getString("KEY", ""));

        // A dropped connection gets the general auth error and leaves the pager without an
        // adapter.
        keyResponse = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        MainActivity failed = launch("https://keys.example/?t=" + KEY);
        assertEquals(failed.getString(R.string.error_auth_general), awaitSnackbar(failed));
        assertTrue(failed.viewPager.getAdapter() == null);

        // A truncated gzip error body fails with an exception that has no message.
        keyResponse = json("{").setResponseCode(500).setHeader("Content-Encoding", "gzip");
        MainActivity corrupt = launch("https://keys.example/?t=" + KEY);
        assertEquals(corrupt.getString(R.string.error_auth_general), awaitSnackbar(corrupt));
    }

    @Test
    public void theBackArrowShowsTheFallbackWithTheStoredKey() throws InterruptedException {
        MainActivity activity = launchWithKey();
        activity.etCodeInsert.setText("");
        // The field was cleared first, so finding KEY in it again shows the back arrow refills it
        // from the stored setting.
        activity.ivArrowBack.performClick();
        idle(500);
        assertEquals(View.VISIBLE, activity.svFallback.getVisibility());
        assertEquals(KEY, activity.etCodeInsert.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.blue_dk2), activity.getWindow().getStatusBarColor());
    }
}
