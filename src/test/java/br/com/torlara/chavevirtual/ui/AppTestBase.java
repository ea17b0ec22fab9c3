/*
 * Shared setup for screen tests that run the real MainActivity under Robolectric, with the key
 * service replaced by a MockWebServer. setUpApp pauses frames, resets MainActivity's static state,
 * points the HOSTS_URL setting at the server and installs a dispatcher. That dispatcher answers
 * hosts lookups, key fetches and door openings from volatile fields that subclasses change. Tests
 * then launch the activity and drive the looper with idle and await, because network answers
 * arrive on other threads; stopServer drains the looper and shuts the server down.
 */
package br.com.torlara.chavevirtual.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import br.com.torlara.chavevirtual.App;
import br.com.torlara.chavevirtual.R;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Runs the app as it joins itself: App, then MainActivity from its intent, with the key service on
 * a MockWebServer that the HOSTS_URL setting points at, and the permissions granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The key has 32 characters; the hosts lookup uses its first 16, and the key and door paths
     * use all of them.
     */
    protected static final String KEY = "A1B2C3D4E5F6A7B8C9D0E1F2A3B4C5D6";
    protected static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    protected final MockWebServer server = new MockWebServer();
    /**
     * These fields are volatile because the dispatcher reads them on the server's thread while
     * tests set them on their own thread.
     */
    protected volatile boolean hostKnown = true;
    protected volatile boolean hostSsl = false;
    protected volatile MockResponse keyResponse = keyData("31/12/2099", "+5511999990000");
    protected volatile MockResponse openResponse = new MockResponse();
    /**
     * Holds the path of the last PUT, set by the dispatcher; it stays null until a door opening
     * reaches the server.
     */
    protected volatile String openedPath;
    protected Application app;

    @Before
    public void setUpApp() throws IOException {
        // Frames, and so animations, follow the clock that the tests advance.
        ShadowChoreographer.setPaused(true);
        // Zeroed before each launch, so a test starts with no distance or radius and the key
        // disabled, whatever an earlier test left.
        MainActivity.distance = 0;
        MainActivity.radius = 0;
        MainActivity.isKeyEnabled = false;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A known key's lookup answers with this same server's host and port, so the key
                // and door calls that follow come back here; hostSsl only sets the ssl flag in
                // that answer.
                if (request.getPath().startsWith("/api/situator/hosts/" + KEY.substring(0, 16)) && hostKnown) {
                    return json("{\"host\":\"" + server.getHostName() + "\",\"port\":" + server.getPort() + ",\"ssl\":" + hostSsl + "}");
                } else if (request.getPath().startsWith("/api/situator/hosts/")) {
                    return new MockResponse().setResponseCode(404);
                }
                // Every non-PUT outside the hosts path, such as the key fetch, gets keyResponse;
                // PUTs are door openings.
                if (!request.getMethod().equals("PUT")) return keyResponse;
                openedPath = request.getPath();
                return openResponse;
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        App.prefs.edit().putString("HOSTS_URL", server.url("/api/situator/hosts/").toString()).apply();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // This id is sent as the IMEI query parameter of the key fetch.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
    }

    /**
     * Runs what the looper still holds, such as ButterKnife re-enabling clicks, before it is reset.
     */
    @After
    public void stopServer() throws IOException {
        idle(100);
        server.shutdown();
    }

    protected static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * The key's data, radius 100 m around (-23.5614, -46.6559), two doors.
     */
    protected static MockResponse keyData(String endDate, String phone) {
        return json("{\"account\":{\"id\":7,\"name\":\"Aurora\",\"radius\":100,\"coordinates\":{\"latitude\":-23.5614,\"longitude\":-46.6559}},"
                + "\"scheduling\":{\"id\":1,\"startDate\":\"01/12/2026\",\"startTime\":\"08:00\",\"endDate\":\"" + endDate + "\",\"endTime\":\"23:59\","
                + "\"environment\":\"\",\"occasion\":\"Reunião\",\"status\":1},\"zone\":{\"id\":2,\"name\":\"Torre A\"},"
                + "\"doors\":[{\"serverId\":1,\"doorId\":10,\"name\":\"Portaria\"},{\"serverId\":1,\"doorId\":11,\"name\":\"Elevador\"}],"
                + "\"visited\":{\"id\":3,\"name\":\"Ana Souza\",\"phone\":\"" + phone + "\"},\"visitor\":{\"id\":4,\"name\":\"Carlos Lima\"},"
                + "\"commonArea\":{\"id\":5,\"name\":\"Hall\"}}");
    }

    protected MainActivity launch(String link) {
        // A null link gives a plain MAIN start, which shows the fallback or loads a stored key;
        // any other link arrives as a VIEW intent.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Launches from the key's link and waits until its doors fill the pager.
     */
    protected MainActivity launchWithKey() throws InterruptedException {
        MainActivity activity = launch("https://keys.example/?t=" + KEY);
        await(() -> activity.viewPager.getAdapter() != null);
        return activity;
    }

    /**
     * Runs the main looper, as the network answers on other threads, until the condition holds.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Makes up to 300 rounds of 32 ms of looper time plus 20 ms of real sleep, so a condition
        // gets at least six seconds of wall time before the assertion fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(32);
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Advances the clock a frame at a time, so that animations run as they would on a device.
     */
    protected static void idle(long millis) {
        // Advances in steps of 16 ms with a shorter last step: 100 ms runs as six 16 ms frames and
        // a final 4 ms.
        for (long frame = 0; frame < millis; frame += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - frame)));
        }
    }

    protected static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    protected static String snackbar(MainActivity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Null when no Snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    protected static String awaitSnackbar(MainActivity activity) throws InterruptedException {
        await(() -> snackbar(activity) != null);
        return snackbar(activity);
    }
}
