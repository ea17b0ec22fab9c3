/*
 * Drives the door-opening gesture on the first page's ring. nearKey loads the key and moves the
 * device inside the account's radius so the key turns gold, touch sends single MotionEvents at the
 * ring's centre, and ring captures the sweep and colour the ring paints. The tests then check the
 * PUT that reaches the server, the notification card and its arc that advance to the next door,
 * and the colours and toasts of a failed opening.
 */
package br.com.torlara.chavevirtual.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import br.com.torlara.chavevirtual.R;
import br.com.torlara.chavevirtual.ui.widget.LoadCircleView;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DoorOpeningTest extends AppTestBase {

    private MainActivity nearKey() throws InterruptedException {
        MainActivity activity = launchWithKey();
        // This point is 0.0002 degrees of latitude south of the centre, about 22 m, well inside
        // keyData's 100 m radius.
        activity.onLocationChanged(location(-23.5616, -46.6559));
        await(() -> KeyScreenTest.keyImage(activity) == R.drawable.ic_key_solid_gold);
        return activity;
    }

    private static LoadCircleView circle(MainActivity activity) {
        return activity.viewPager.getChildAt(0).findViewById(R.id.load_layout);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private static final class Ring {
        float sweep;
        int color;
    }

    /**
     * Draws the circle and returns what its ring drew.
     */
    private static Ring ring(LoadCircleView circle) {
        Ring ring = new Ring();
        // The overridden drawArc records instead of painting, so after draw the fields hold the
        // last arc drawn under the circle.
        circle.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                ring.sweep = sweepAngle;
                ring.color = paint.getColor();
            }
        });
        return ring;
    }

    @Test
    public void holdingAnEnabledKeyOpensTheDoorAndTheNotificationMovesToTheNextDoor() throws InterruptedException {
        MainActivity activity = nearKey();
        LoadCircleView circle = circle(activity);
        touch(circle, MotionEvent.ACTION_DOWN);
        // 1600 ms is longer than the 1500 ms a full fill takes, so the ring reaches 360 degrees
        // and the opening starts.
        idle(1600);
        await(() -> openedPath != null);
        // The first door, Portaria, is server 1 and door 10 in keyData.
        assertEquals("/api/virtual-key/" + KEY + "/servers/1/doors/10/open", openedPath);
        touch(circle, MotionEvent.ACTION_UP);

        await(() -> activity.cardViewNotification.getVisibility() == View.VISIBLE);
        assertEquals("Portaria aberta!", activity.tvNotificationMessage.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.green), ring(circle).color);
        // The card's arc runs to a full turn before the pager moves to the second door and the
        // card hides.
        await(() -> activity.arcView.getArcAngle() == 360f);
        await(() -> activity.viewPager.getCurrentItem() == 1);
        assertEquals(View.GONE, activity.cardViewNotification.getVisibility());
    }

    @Test
    public void aFailedOpeningPaintsTheCircleRedAndTellsWhy() throws InterruptedException {
        // The connection drops after the PUT, so the opening fails in transport rather than with a
        // status code.
        openResponse = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        MainActivity activity = nearKey();
        LoadCircleView circle = circle(activity);
        touch(circle, MotionEvent.ACTION_DOWN);
        idle(1600);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_server_communication_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getResources().getColor(R.color.red), ring(circle).color);
        // 1500 ms later the ring is back to its normal blue, and no notification was shown.
        idle(1500);
        assertEquals(activity.getResources().getColor(R.color.blue_dk), ring(circle).color);
        assertEquals(View.GONE, activity.cardViewNotification.getVisibility());

        openResponse = new MockResponse().setResponseCode(410);
        MainActivity expired = nearKey();
        touch(circle(expired), MotionEvent.ACTION_DOWN);
        idle(1600);
        await(() -> expired.getString(R.string.error_key_expired).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expired.getResources().getColor(R.color.red), ring(circle(expired)).color);
    }

    @Test
    public void anEarlyReleaseEmptiesTheRingAndAGreyKeyDoesNotFill() throws InterruptedException {
        MainActivity activity = nearKey();
        LoadCircleView circle = circle(activity);
        touch(circle, MotionEvent.ACTION_DOWN);
        idle(600);
        // After 600 ms the fill is at 600 / 1500 × 360 = 144 degrees.
        assertTrue(ring(circle).sweep > 90f);
        touch(circle, MotionEvent.ACTION_UP);
        idle(1000);
        // Whether the ring rewinds at the fill rate, which from 144 degrees takes 600 ms, or is
        // cleared at once, it is empty within the 1000 ms waited.
        assertEquals(0f, ring(circle).sweep, 0f);

        // 0.0086 degrees south is roughly 950 m away, outside the radius, so the key turns grey.
        activity.onLocationChanged(location(-23.5700, -46.6559));
        // The new page takes touches once it is laid out, when the grey key lies over its centre.
        await(() -> KeyScreenTest.keyImage(activity) == R.drawable.ic_key_solid_grey && circle(activity).getWidth() > 0);
        LoadCircleView grey = circle(activity);
        touch(grey, MotionEvent.ACTION_DOWN);
        idle(2000);
        assertEquals(0f, ring(grey).sweep, 0f);
        assertNull(openedPath);
    }

    @Test
    public void theNotificationClosesOnItsArcAndStaysSilentOnTheLastPage() throws InterruptedException {
        MainActivity activity = launchWithKey();
        activity.showNotification("Portaria");
        assertEquals(View.VISIBLE, activity.cardViewNotification.getVisibility());
        // Clicking the arc closes the card, and the 7 s idle shows that closing it also keeps the
        // pager on the first door.
        activity.arcView.performClick();
        assertEquals(View.GONE, activity.cardViewNotification.getVisibility());
        idle(7000);
        assertEquals(0, activity.viewPager.getCurrentItem());

        activity.viewPager.setCurrentItem(1);
        // Item 1 is the last of the two doors, so no notification appears there.
        activity.showNotification("Elevador");
        assertEquals(View.GONE, activity.cardViewNotification.getVisibility());
    }
}
