/*
 * Drives MainActivity's key screen under Robolectric and checks five things: location fixes that
 * switch the key between grey and gold and fill the distance texts, a schedule that has ended, the
 * sliding details panel, and the phone and map buttons. Each test starts the activity through
 * launchWithKey and swaps the key data it loads by setting keyResponse beforehand. It then reads
 * the activity's fields, the intents it started or the snackbar text.
 */
package br.com.torlara.chavevirtual.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import br.com.torlara.chavevirtual.R;
import br.com.torlara.chavevirtual.util.CommonUtils;

import org.junit.Test;

public class KeyScreenTest extends AppTestBase {

    /**
     * Reads the status ImageView of the pager's first page and returns the resource id Robolectric
     * recorded for its drawable. Tests can then compare it against R.drawable ids instead of
     * images.
     */
    static int keyImage(MainActivity activity) {
        ImageView key = activity.viewPager.getChildAt(0).findViewById(R.id.iv_status);
        return shadowOf(key.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void eachLocationGivesTheDistanceAndEnablesTheKeysInsideTheRadius() throws InterruptedException {
        MainActivity activity = launchWithKey();
        assertEquals(R.drawable.ic_key_solid_grey, keyImage(activity));

        // This fix is 0.0002° of latitude south of the account's -23.5614 (the point the map test
        // opens), about 0.0002 × 111 km ≈ 22.2 m, which is the distance asserted below.
        activity.onLocationChanged(location(-23.5616, -46.6559));
        // The image is awaited rather than checked at once, so the tests allow the switch to gold
        // to land after onLocationChanged returns.
        await(() -> keyImage(activity) == R.drawable.ic_key_solid_gold);
        assertTrue(activity.isNear);
        // distance is static on MainActivity, so it is read from the class and not from the
        // activity.
        assertEquals(22.2, MainActivity.distance, 0.1);
        assertEquals(activity.getString(R.string.info_local_near, CommonUtils.formatDistanceDescription(MainActivity.distance)),
                activity.tvDistanceDescription.getText().toString());
        assertEquals(CommonUtils.formatDistance(MainActivity.distance), activity.tvDistance.getText().toString());

        // This fix is 0.0086° farther south, roughly 956 m, which the test expects to lie outside
        // the door's radius, so the key returns to grey.
        activity.onLocationChanged(location(-23.5700, -46.6559));
        await(() -> keyImage(activity) == R.drawable.ic_key_solid_grey);
        assertFalse(activity.isNear);
        assertEquals(activity.getString(R.string.info_local_far), activity.tvDistanceDescription.getText().toString());
    }

    @Test
    public void afterTheSchedulingEndsTheFallbackAndTheExpiredMessageShow() throws InterruptedException {
        // The end date given here is already past, so the first location fix is expected to report
        // the key as expired and to reveal the fallback view.
        keyResponse = keyData("01/01/2020", "+5511999990000");
        MainActivity activity = launchWithKey();
        activity.onLocationChanged(location(-23.5616, -46.6559));
        assertEquals(activity.getString(R.string.error_key_expired), awaitSnackbar(activity));
        assertEquals(View.VISIBLE, activity.svFallback.getVisibility());
    }

    @Test
    public void tappingOrSwipingSlidesTheDetailsInAndOut() throws InterruptedException {
        MainActivity activity = launchWithKey();
        // A click on the details header locks the panel open, and idle(1000) gives the slide time
        // to finish before alpha and visibility are read.
        activity.rlKeyDetails.performClick();
        idle(1000);
        assertTrue(activity.isLocked);
        assertEquals(1f, activity.llKeyDetails.getAlpha(), 0f);
        assertEquals(View.VISIBLE, activity.tvVisitor.getVisibility());

        // A click on the distance area slides the panel back out, bringing alpha to 0 and hiding
        // the visitor line.
        activity.findViewById(R.id.rl_distance).performClick();
        idle(1000);
        assertFalse(activity.isLocked);
        assertEquals(0f, activity.llKeyDetails.getAlpha(), 0f);
        assertEquals(View.GONE, activity.tvVisitor.getVisibility());

        // A drag upward from y 600 to 100 locks the panel, and the reverse drag unlocks it.
        fling(activity, 600, 100);
        assertTrue(activity.isLocked);
        fling(activity, 100, 600);
        assertFalse(activity.isLocked);
    }

    /**
     * Feeds the panel's touch listener directly with five synthetic events 20 ms apart at x 100:
     * DOWN, three MOVEs, then UP. It then idles so any animation the gesture started can end.
     */
    private static void fling(MainActivity activity, float fromY, float toY) {
        View.OnTouchListener panel = shadowOf(activity.rlContentPanel).getOnTouchListener();
        long start = SystemClock.uptimeMillis();
        for (int step = 0; step <= 4; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // y moves linearly from fromY to toY; for 600 to 100 the steps are 600, 475, 350, 225
            // and 100.
            panel.onTouch(activity.rlContentPanel, MotionEvent.obtain(start, start + step * 20, action, 100, fromY + (toY - fromY) * step / 4, 0));
        }
        idle(1000);
    }

    @Test
    public void thePhoneCallsTheVisitedPersonOrSaysThereIsNoNumber() throws InterruptedException {
        MainActivity activity = launchWithKey();
        activity.findViewById(R.id.iv_phone).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+5511999990000", call.getDataString());

        // An empty phone, and below a JSON null phone, must both give the no-number snackbar
        // instead of a call intent.
        keyResponse = keyData("31/12/2099", "");
        MainActivity noPhone = launchWithKey();
        noPhone.findViewById(R.id.iv_phone).performClick();
        assertEquals(noPhone.getString(R.string.info_fallback_phone_null), awaitSnackbar(noPhone));

        // Rewrites the JSON text so that phone is null. This works only if keyData serialises the
        // empty phone exactly as "phone":"".
        keyResponse = json(keyData("31/12/2099", "").getBody().readUtf8().replace("\"phone\":\"\"", "\"phone\":null"));
        MainActivity nullPhone = launchWithKey();
        nullPhone.findViewById(R.id.iv_phone).performClick();
        assertEquals(nullPhone.getString(R.string.info_fallback_phone_null), awaitSnackbar(nullPhone));
    }

    @Test
    public void theMapOpensAtTheAccountsCoordinates() throws InterruptedException {
        MainActivity activity = launchWithKey();
        activity.findViewById(R.id.iv_address).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The query holds the account's latitude and longitude, then its name in parentheses.
        assertEquals("http://maps.google.com/maps?q=loc: -23.5614,-46.6559 (Reunião)", map.getDataString());

        // Drops the coordinates object; the non-greedy match ends at its first closing brace. With
        // no coordinates, the launch itself reports that the doors could not be located, and the
        // address button starts nothing.
        keyResponse = json(keyData("31/12/2099", "").getBody().readUtf8().replaceFirst(",\"coordinates\":\\{.*?}", ""));
        MainActivity noPlace = launchWithKey();
        assertEquals("Erro ao localizar o endereço das portas.", awaitSnackbar(noPlace));
        noPlace.findViewById(R.id.iv_address).performClick();
        assertNull(shadowOf(noPlace).getNextStartedActivity());
    }
}
