/*
 * Exercises MainActivity's start-up gates under Robolectric: the terms dialog with its links and
 * buttons, the runtime permission request, the rationale and settings dialogs that follow a
 * denial, and the prompt shown when location is off. Before each launch, the shadows of the
 * application, the package manager and the location manager set the permission and location state.
 * Each test then reads back the latest dialog, the last permission request or the next started
 * intent.
 */
package br.com.torlara.chavevirtual.ui;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import br.com.torlara.chavevirtual.R;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class StartAndPermissionsTest extends AppTestBase {

    /**
     * Four denials, one per permission the app asks for. It is passed to
     * onRequestPermissionsResult as though the user refused everything.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Test
    public void termsDialogLinksOpenTheBrowserAndAcceptCloses() {
        MainActivity activity = launch(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.texto);
        Spanned terms = (Spanned) text.getText();
        // The test expects the terms-of-use link first and the privacy-policy link second in this
        // array.
        ClickableSpan[] links = terms.getSpans(0, terms.length(), ClickableSpan.class);

        assertEquals("o Termo de Uso e Licença do App", terms.subSequence(terms.getSpanStart(links[0]), terms.getSpanEnd(links[0])).toString());
        assertEquals("Política de Privacidade", terms.subSequence(terms.getSpanStart(links[1]), terms.getSpanEnd(links[1])).toString());
        // Calling onClick on the span stands in for a tap on the linked text, and each tap must
        // start an intent to its own page.
        links[0].onClick(text);
        assertEquals("https://privacy.example/app/situator/terms/pt-br", shadowOf(activity).getNextStartedActivity().getDataString());
        links[1].onClick(text);
        assertEquals("https://privacy.example/app/situator/policy/pt-br", shadowOf(activity).getNextStartedActivity().getDataString());

        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelOnTheTermsEndsTheApp() {
        launch(null);
        // Cancel ends the process with status 0. This SecurityManager turns that exit into a
        // SecurityException the test can catch, and its empty checkPermission lets all other
        // checks pass so the test can keep running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.cancelar).performClick();
            fail("the app did not end");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removed in finally so that a failed assertion does not leave exits blocked for the
            // tests that run after it.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void asksForTheMissingPermissionSets() {
        // Only the missing permissions are requested, all in one request, with the phone pair
        // before the location pair.
        shadowOf(app).denyPermissions(PERMISSIONS);
        assertAsked(launch(null), READ_PHONE_STATE, CALL_PHONE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        shadowOf(app).grantPermissions(READ_PHONE_STATE, CALL_PHONE);
        assertAsked(launch(null), ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);

        shadowOf(app).denyPermissions(READ_PHONE_STATE, CALL_PHONE);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        assertAsked(launch(null), READ_PHONE_STATE, CALL_PHONE);
    }

    /**
     * Checks that the last request used code 2268 and listed exactly these permissions in this
     * order.
     */
    private static void assertAsked(MainActivity activity, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2268, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }

    @Test
    public void aDenialThatCanBeExplainedAsksAgainWithTheRationale() {
        // Each permission is denied but still allowed a rationale, so the app is expected to
        // explain itself before asking.
        shadowOf(app).denyPermissions(PERMISSIONS);
        for (String permission : PERMISSIONS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        MainActivity activity = launch(null);
        // Lets the posted rationale dialog appear before it is fetched.
        idle(100);
        Dialog rationale = ShadowDialog.getLatestDialog();
        String expected = activity.getString(R.string.permissions_rationale_message, activity.getString(R.string.app_name),
                activity.getString(R.string.prompt_permission_all));
        assertEquals(expected, ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());

        // button1 is the dialog's positive button; pressing it must repeat the full request.
        rationale.findViewById(android.R.id.button1).performClick();
        idle(100);
        assertAsked(activity, READ_PHONE_STATE, CALL_PHONE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // A second denial that can still be explained must open a new dialog, not keep the first
        // one on screen.
        activity.onRequestPermissionsResult(2268, PERMISSIONS, DENIED);
        idle(100);
        assertNotSame(rationale, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPermanentDenialLeadsToTheSettingsAndTheReturnIsCheckedAgain() throws InterruptedException {
        shadowOf(app).denyPermissions(PERMISSIONS);
        // Launched with a key link.
        MainActivity activity = launch("https://keys.example/?t=" + KEY);
        // Discards the activity-for-result the launch itself started, so that the later call
        // returns the settings intent.
        shadowOf(activity).getNextStartedActivityForResult();
        // With no rationale flags set, this denial counts as permanent, which leads to the
        // settings message.
        activity.onRequestPermissionsResult(2268, PERMISSIONS, DENIED);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.permissions_rationale_some_permanently_denied),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:br.com.torlara.chavevirtual", settings.getDataString());

        // Returning from settings with the permissions still denied must check them again and open
        // a fresh dialog.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // This time the permissions are granted before the return, so the check passes and the key
        // pages load, seen as the pager getting an adapter.
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        await(() -> activity.viewPager.getAdapter() != null);
    }

    @Test
    public void locationSwitchedOffLeadsToTheLocationSettings() {
        // With location switched off, the launch must ask the user to turn it on, and the positive
        // button must open the location settings.
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        MainActivity activity = launch(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.general_location_disable_subtitle),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
