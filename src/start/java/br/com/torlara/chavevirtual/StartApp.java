package br.com.torlara.chavevirtual;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.torlara.chavevirtual.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric: launches App and MainActivity from a launcher intent,
 * or from the key link in -Dlink, with the hosts lookup at -Dhosts (by default the key service
 * stand-in on port 8765). It does the host's part only: grants the permissions as the user would,
 * gives the device an id (-Ddevice), runs the looper, hands the location in -Dlocation=lat,lng to
 * the activity's own callback as Google Play services would, and prints what the screen shows.
 * Not a test: run it with -Dtest=StartApp (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(System.getProperty("device", "358240051111110"));
        App.prefs.edit().putString("HOSTS_URL", System.getProperty("hosts", "http://127.0.0.1:8765/api/situator/hosts/")).apply();

        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        runLooper();

        String location = System.getProperty("location", "");
        if (!location.isEmpty()) {
            Location fix = new Location("fused");
            fix.setLatitude(Double.parseDouble(location.split(",")[0]));
            fix.setLongitude(Double.parseDouble(location.split(",")[1]));
            activity.onLocationChanged(fix);
            runLooper();
        }

        System.out.println("== Tela");
        print(activity.getWindow().getDecorView(), false);
        System.out.println("== Painel de detalhes (abre ao tocar na barra da chave)");
        print(activity.findViewById(R.id.ll_key_details), true);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("== Diálogo");
            print(dialog.getWindow().getDecorView(), false);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== Toast\n" + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Lets the main looper run while the network answers.
     */
    private static void runLooper() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /**
     * Prints the texts and images under the view that are on screen, or all of them with all.
     */
    private static void print(View view, boolean all) {
        if (!all && (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0)) return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) + ": " : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(id + ((TextView) view).getText());
        }
        Drawable image = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
        if (image != null && shadowOf(image).getCreatedFromResId() > 0) {
            System.out.println(id + view.getResources().getResourceEntryName(shadowOf(image).getCreatedFromResId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), all);
        }
    }
}
