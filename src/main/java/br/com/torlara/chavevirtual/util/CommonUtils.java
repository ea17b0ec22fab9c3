package br.com.torlara.chavevirtual.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import br.com.torlara.chavevirtual.R;

/**
 * Classes uteis para o aplicativo
 */

public class CommonUtils {

    /**
     * Mostra um Toast no topo da tela, centralizado na horizontal
     */
    public static void showToast(Context cxt, String message) {
        Toast toast = Toast.makeText(cxt, message, Toast.LENGTH_LONG);
        // The y offset of 195 pixels moves the toast down from the top edge.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 195);
        toast.show();
    }

    /**
     * Mostra um diálogo quando a localização do usuário está desabilitada no GPS
     */
    public static void showLocationSettingsDialog(Context cxt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(cxt);
        builder.setTitle(R.string.general_location_disable_title)
                .setMessage(R.string.general_location_disable_subtitle)
                .setPositiveButton(R.string.action_enable, (di, i) -> {
                    Intent locationOptions = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    cxt.startActivity(locationOptions);
                })
                .setNegativeButton(R.string.action_cancel, (di, i) -> {});

        builder.show();
    }

    /**
     * Formata a distância em texto baseado no tamanho em metros
     */
    public static String formatDistanceDescription(double dist) {
        String unit = "metros";
        if (dist < 1.0) {
            dist *= 1000.0;
            unit = "mm";
        } else if (dist > 10000.0) {
            dist /= 1000.0;
            unit = "km";
        }
        // Values under 1 m are shown in millimetres and values over 10000 m in kilometres. For
        // example, 0.25 gives "250.0 mm" and 12500 gives "12.5 km". Exactly 10000 stays in metres.
        // Negative values also fall into the millimetre branch. The number format follows the
        // default locale, so the decimal separator may be a comma.
        return String.format("%4.1f %s", dist, unit);
    }

    /**
     * Formata a distância em texto baseado no tamanho em metros
     */
    public static String formatDistance(double dist) {
        String unit = "m";
        if (dist < 1.0) {
            dist *= 1000.0;
            unit = "mm";
        } else if (dist > 10000.0) {
            dist /= 1000.0;
            unit = "km";
        }
        // Uses the same unit thresholds as formatDistanceDescription, but with no space before the
        // unit and three spaces of padding on each side.
        return String.format("   %4.1f%s   ", dist, unit);
    }

    /**
     * Muda a cor da barra de status
     */
    public static void changeStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // This flag is needed for the window to paint its own status bar background.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor exists only from Lollipop on. The flags above are still applied on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            window.setStatusBarColor(color);
    }
}
