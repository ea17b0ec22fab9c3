/*
 * Runs the virtual-key screen. It takes an access token from the launching link's t parameter, a
 * typed code or the stored KEY preference, asks a hosts endpoint which server holds it, saves that
 * as SERVER_URL and then fetches the key's doors, schedule and account coordinates. That response
 * fills a ViewPager of doors and the details panel and sets the reference location and expiry
 * time. After that, each fused-location position recomputes the distance to the reference, updates
 * the near/far text and refetches the key; once past the expiry it reveals the fallback code panel
 * one time. Location, phone-state and call permissions gate the flow through EasyPermissions, and
 * a preference flag carries state across a visit to the system settings screen.
 */
package br.com.torlara.chavevirtual.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator;

import br.com.torlara.chavevirtual.App;
import br.com.torlara.chavevirtual.R;
import br.com.torlara.chavevirtual.model.Access;
import br.com.torlara.chavevirtual.rest.APIHandler;
import br.com.torlara.chavevirtual.rest.data.ServersRsp;
import br.com.torlara.chavevirtual.rest.data.VirtualKeysRsp;
import br.com.torlara.chavevirtual.ui.adapter.VirtualKeysAdapter;
import br.com.torlara.chavevirtual.ui.widget.ArcAngleAnimation;
import br.com.torlara.chavevirtual.ui.widget.ChangeLoader;
import br.com.torlara.chavevirtual.ui.widget.LoadCircleView;
import br.com.torlara.chavevirtual.util.CommonUtils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.androidpagecontrol.PageControl;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import timber.log.Timber;

/**
 * The activity is its own Play services connection listener, location listener and EasyPermissions
 * callback target, so each of those flows re-enters through the overrides below and shares this
 * instance's fields.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, EasyPermissions.PermissionCallbacks {

    /**
     * Comparison limit taken from account.radius of the latest rendered key response, in the same
     * unit as distance; held statically and checked against distance on every location update.
     */
    public static double radius;
    /**
     * Latest distance from referenceLocation, in metres from SphericalUtil, written by
     * onLocationChanged.
     */
    public static double distance;
    /**
     * Compared with isNear in the response callback to decide whether an unchanged key response
     * still needs the pager rebuilt.
     */
    public static boolean isKeyEnabled;

    @BindView(R.id.rl_fallback_d) RelativeLayout rlHeader;
    @BindView(R.id.tv_zone) TextView tvZone;
    @BindView(R.id.arrow_back) ImageView ivArrowBack;
    @BindView(R.id.view_pager) ViewPager viewPager;
    @BindView(R.id.page_control) PageControl pageControl;
    @BindView(R.id.rl_content_panel) RelativeLayout rlContentPanel;
    @BindView(R.id.tv_name) TextView tvName;
    @BindView(R.id.tv_subname) TextView tvSubname;
    @BindView(R.id.ll_no_ports) LinearLayout llNoPorts;
    @BindView(R.id.rl_key_details) RelativeLayout rlKeyDetails;
    @BindView(R.id.tv_datetime) TextView tvDatetime;
    @BindView(R.id.tv_visited) TextView tvVisited;
    @BindView(R.id.tv_visitor) TextView tvVisitor;
    @BindView(R.id.iv_show_details) ImageView ivShowDetails;
    @BindView(R.id.tv_distance) TextView tvDistance;
    @BindView(R.id.tv_distance_description) TextView tvDistanceDescription;
    @BindView(R.id.rl_key_door) RelativeLayout rlKeyDoor;
    @BindView(R.id.ll_key_details) LinearLayout llKeyDetails;
    @BindView(R.id.rl_fallback) LinearLayout rlFallback;
    @BindView(R.id.sv_fallback) ScrollView svFallback;
    @BindView(R.id.ll_components) LinearLayout llComponents;
    @BindView(R.id.rl_pg_fallback) ProgressBar rlPgFallback;
    @BindView(R.id.ll_token) LinearLayout llToken;
    @BindView(R.id.ed_code_insert) EditText etCodeInsert;
    @BindView(R.id.arrow_forward) ImageView ivArrowForward;
    @BindView(R.id.cv_alert_notification) CardView cardViewNotification;
    @BindView(R.id.arcView) ChangeLoader arcView;
    @BindView(R.id.tv_notification_message) TextView tvNotificationMessage;
    @BindView(R.id.fb_load_layout) LoadCircleView fbLoadLayout;
    @BindView(R.id.iv_fb_key) ImageView ivFbKey;

    /**
     * Device identifier sent with every key request; it stays null until phone-state permission is
     * granted and getImeiNumber runs.
     */
    private String imei = null;
    private VirtualKeysAdapter adapter;
    /**
     * Door entries behind the pager; cleared and refilled on every key response that is rendered.
     */
    private ArrayList<Access> items = new ArrayList<Access>();
    /**
     * String form of the last rendered response body, used to skip rebuilding the pager when
     * nothing changed; the forward arrow empties it to force a rebuild.
     */
    private String lastKeys = "";
    private Context mContext;

    /**
     * True while the details panel is slid up. Only the start actions of slideUp and slideDown set
     * it, so it flips when an animation begins rather than when it ends.
     */
    public boolean isLocked = false;
    /**
     * Whether the last location update fell within radius of the reference location.
     */
    public boolean isNear = false;

    /**
     * Latches true on the first location update past the expiry, so the fallback slide-in and the
     * expiry snackbar run once; while true, every key response is routed to the fallback.
     */
    private boolean isExpired = false;

    private String phoneNumber;
    /**
     * Account coordinates from the key response. It stays null until a response with coordinates
     * arrives, and onLocationChanged ignores positions until then.
     */
    private LatLng referenceLocation;
    /**
     * Geocoder result for referenceLocation, reused to refresh the zone label on each location
     * update.
     */
    private List<Address> addresses;
    /**
     * Parsed end of the key's schedule. The response callback always assigns it before
     * referenceLocation, which is what lets onLocationChanged read it once referenceLocation is
     * set.
     */
    private DateTime expireKeyDatetime;
    private LocationManager locationManager;

    private GoogleApiClient googleApiClient;

    /**
     * Fling thresholds: vertical travel in pixels and vertical speed in pixels per second that a
     * gesture must exceed to open or close the details panel.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Code used for the runtime permission request; onRequestPermissionsResult relays results for
     * it to EasyPermissions under the ANSWER code instead.
     */
    private int PHONE_STATE_AND_LOCATION_REQUEST_CODE = 2268;
    private int PHONE_STATE_AND_LOCATION_REQUEST_CODE_ANSWER = 2269;
    /**
     * Request code for the app-settings screen, matched in onActivityResult.
     */
    private int PHONE_STATE_AND_LOCATION_REQUEST_CODE_DIALOG = 2270;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * Listeners installed by showNotification. They are kept so the next notification can remove
     * them before adding its own, and they do not pile up on the pager.
     */
    private ViewPager.OnAdapterChangeListener notificationAdapterListener;
    private ViewPager.OnPageChangeListener notificationPageListener;

    @Override
    protected void onResume() {
        // The client is reconnected only after buildComponents has created it, that is once every
        // permission was granted; onConnected then restarts the location updates that onPause
        // stopped.
        super.onResume();
        if (googleApiClient != null) {
            if (!googleApiClient.isConnected() && fusedLocationClient != null) {
                googleApiClient.connect();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fused updates are removed before the disconnect so no position reaches a paused screen.
        stopLocationUpdates();
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                googleApiClient.disconnect();
            }
        }
    }

    /**
     * Removes the callback registered by startLocationUpdates; depends on initClientLocation
     * having run in onCreate.
     */
    private void stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }


    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are bound before getVirtualKey writes to etCodeInsert and the
        // spinner, and the fused client and callback exist before buildComponents connects,
        // because onConnected immediately starts updates through them.
        super.onCreate(savedInstanceState);
        mContext = this;

        // The terms dialog is shown on every creation, before the layout is set; it lives in its
        // own window, so it does not need the content view.
        initLgpd();

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        // The identifier is read first because getVirtualKey treats a null identifier, with phone
        // state granted, as a reason to use the stored key.
        getImeiNumber();
        getVirtualKey();

        initClientLocation();

        etCodeInsert.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On focus the placeholder text is cleared and input is capped at 32 characters,
                // the token length isValidToken requires; in both directions changeHeader moves
                // the header.
                if (b) {
                    if (etCodeInsert.getText().toString().equals(getString(R.string.info_fallback_insert_code_input_text))) {
                        etCodeInsert.setText("");
                    }
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(32);
                    etCodeInsert.setFilters(FilterArray);
                }
                changeHeader(b);
            }
        });

        // A touch in these areas ends editing. The listener returns false, so the touch still
        // reaches the views underneath.
        llComponents.setOnTouchListener(sTouchListener);
        llToken.setOnTouchListener(sTouchListener);

        ivArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow switches the status bar to the fallback colour, fades the
                // fallback panel in over 400 ms and refills the field with the stored KEY, or
                // empty text when none is stored.
                initFallback();

                AlphaAnimation alphaIn = new AlphaAnimation(0, 1);
                alphaIn.setDuration(400);
                alphaIn.setFillAfter(true);
                alphaIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility is set again and the animation cleared once the fade ends, so
                        // the panel keeps full opacity without depending on fillAfter.
                        svFallback.setVisibility(View.VISIBLE);
                        svFallback.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                svFallback.startAnimation(alphaIn);
                svFallback.setVisibility(View.VISIBLE);

                etCodeInsert.setText(App.prefs.getString("KEY", ""));

            }
        });

        ivArrowForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying lastKeys makes the next key response rebuild the pager even if it
                // matches the previous one.
                lastKeys = "";

                if ((etCodeInsert != null) && !etCodeInsert.getText().toString().trim().isEmpty()) {

                    // Example: a 31-character code fails isValidToken and gets the snackbar; a
                    // 32-character code shows the spinner and goes through getVirtualKey as the
                    // manual token.
                    if (!isValidToken(etCodeInsert.getText().toString())) {
                        etCodeInsert.clearFocus();
                        hideKeyboardFrom(mContext, etCodeInsert);

                        Snackbar mSnackBar = Snackbar.make(rlContentPanel, R.string.info_fallback_invalid_token, Snackbar.LENGTH_INDEFINITE);
                        mSnackBar.setAction(R.string.action_close, view1 -> mSnackBar.dismiss())
                                .show();

                        // A raw length of 32 can still fail the trimmed check, for example with
                        // surrounding spaces. Such text is stored under KEY anyway, so the back
                        // arrow brings it back.
                        if (etCodeInsert.getText().toString().length() == 32) {
                            App.prefs.edit().putString("KEY", etCodeInsert.getText().toString()).apply();
                        }
                    } else {
                        rlPgFallback.setVisibility(View.VISIBLE);
                        getVirtualKey(etCodeInsert.getText().toString());
                    }
                } else {
                    // Blank input restores the placeholder and closes the keyboard.
                    resetCodeInsertField();
                }
            }
        });

        // KEY_REQUEST_PERMISSION_REQUEST is true only after openSettingsPermissionScreen. On the
        // normal path a full grant builds the location components, and anything missing starts a
        // runtime request.
        if (!App.prefs.getBoolean("KEY_REQUEST_PERMISSION_REQUEST", false)) {
            if (EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) && EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) && EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.READ_PHONE_STATE) && EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.CALL_PHONE)) {
                buildComponents();
            } else {
                buildRequestPermission();
            }
        } else {
            // The flag is cleared before checking, so a settings round-trip is handled once here.
            // A permanently denied permission opens the settings dialog instead of a request,
            // because Android no longer shows the runtime prompt for it.
            App.prefs.edit().putBoolean("KEY_REQUEST_PERMISSION_REQUEST", false).apply();

            if (EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) && EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) && EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.CALL_PHONE) && EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                buildComponents();
            } else if (EasyPermissions.somePermissionPermanentlyDenied(this, Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                showDialogPermission();
            } else {
                buildRequestPermission();
            }
        }
    }

    /**
     * Restores the placeholder only when the field is blank; other input is kept and just loses
     * focus.
     */
    private void resetCodeInsertField() {
        if (etCodeInsert == null) return;

        if (etCodeInsert.getText().toString().trim().isEmpty()) {
            InputFilter[] FilterArray = new InputFilter[1];
            // The limit is raised to 50 before the placeholder is written, because the 32 limit
            // set on focus also applies to text written by setText.
            FilterArray[0] = new InputFilter.LengthFilter(50);
            etCodeInsert.setFilters(FilterArray);

            etCodeInsert.setText(getString(R.string.info_fallback_insert_code_input_text));
        }

        etCodeInsert.clearFocus();
        hideKeyboardFrom(mContext, etCodeInsert);
    }

   /**
    * Hides the soft keyboard through the window token of the given view; does nothing if the input
    * service is unavailable.
    */
   public static void hideKeyboardFrom(Context context, View view) {
       InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
       if (imm != null)
           imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
   }

   private View.OnTouchListener sTouchListener = new View.OnTouchListener() {
       @Override
       public boolean onTouch(View view, MotionEvent event) {
           if (event.getAction() == MotionEvent.ACTION_DOWN) {
               // Only ACTION_DOWN while the field is focused resets it, so touches made while not
               // editing leave the field alone.
               if (etCodeInsert.isFocused()) resetCodeInsertField();
           }
           return false;
       }
   };

    /**
     * Creates the fused client and a callback that forwards the newest position of each batch to
     * onLocationChanged, so both update paths share one handler.
     */
    private void initClientLocation() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result carries no position and is ignored.
                if (locationResult == null) return;

                Location location = locationResult.getLastLocation();
                MainActivity.this.onLocationChanged(location);
            }
        };
    }

    /**
     * Runs only once every permission is granted. It builds and connects the Play services client,
     * prompts for location settings when both GPS and network providers are off, sets the fallback
     * status bar colour and lets rlContentPanel feed swipes to GestureListener.
     */
    private void buildComponents() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        connectApiGoogle();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        checkLocation();
        initFallback();

        // Add integration for swipe up/down
        final GestureDetector gestureDetector = new GestureDetector(new GestureListener());
        // The listener consumes every touch on the panel so the detector sees the whole gesture
        // from ACTION_DOWN onward.
        rlContentPanel.setOnTouchListener((view, motionEvent) -> {
            gestureDetector.onTouchEvent(motionEvent);
            return true;
        });
    }

    /**
     * Picks the request from what is missing. If all four are missing, all four are requested. If
     * phone state and call are granted, the location pair is requested. Any other mix, such as
     * call denied with location granted, requests the phone-state and call pair, and location is
     * asked for on a later pass if still missing.
     */
    private void buildRequestPermission() {
        List<String> mListPermissions = new ArrayList<>();
        String rationaleText;

        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE) && !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION) && !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION) && !EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
            mListPermissions.add(Manifest.permission.READ_PHONE_STATE);
            mListPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            mListPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            mListPermissions.add(Manifest.permission.CALL_PHONE);
            rationaleText = getString(R.string.permissions_rationale_message, getString(R.string.app_name), getString(R.string.prompt_permission_all));
        } else if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE) && EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
            mListPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            mListPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            rationaleText = getString(R.string.permissions_rationale_message, getString(R.string.app_name), getString(R.string.prompt_permission_location));
        } else {
            mListPermissions.add(Manifest.permission.READ_PHONE_STATE);
            mListPermissions.add(Manifest.permission.CALL_PHONE);
            rationaleText = getString(R.string.permissions_rationale_message, getString(R.string.app_name), getString(R.string.prompt_permission_phone_state));
        }

        // Each branch above adds at least two entries, so the list is never empty here. The
        // contains checks map the three list shapes back to three request calls, all under one
        // request code.
        if (!mListPermissions.isEmpty()) {
            if (mListPermissions.contains(Manifest.permission.CALL_PHONE) && !mListPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                EasyPermissions.requestPermissions(this, rationaleText, PHONE_STATE_AND_LOCATION_REQUEST_CODE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
            } else if (mListPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) && !mListPermissions.contains(Manifest.permission.CALL_PHONE)) {
                EasyPermissions.requestPermissions(this, rationaleText, PHONE_STATE_AND_LOCATION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            } else {
                EasyPermissions.requestPermissions(this, rationaleText, PHONE_STATE_AND_LOCATION_REQUEST_CODE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
    }

    @SuppressLint("HardwareIds")
    private void getImeiNumber() {
        if (ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                imei = telephonyManager.getDeviceId();
                if ((imei == null) || (imei.length() == 0))
                    imei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                imei = null;
            }
        }
    }

    private void getVirtualKey() {
        // Automatic path: with no typed token, the launching link's t parameter or the stored key
        // is used.
        getVirtualKey(null);
    }

    /**
     * Example: launched from a link whose t parameter has 32 characters, that token is stored as
     * KEY, shown in the field and resolved by getServer. With no usable link or typed token, or
     * with imei null although phone state is granted, the stored KEY is reused when present and
     * phone state is granted; otherwise the spinner is hidden.
     */
    private void getVirtualKey(String manualToken) {
        if (((getIntent().getData() == null || !isValidToken(getIntent().getData().getQueryParameter("t"))) && !isValidToken(manualToken)) || (imei == null && ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            if (!App.prefs.getString("KEY", "").equals("") && ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String oldToken = App.prefs.getString("KEY", "");
                etCodeInsert.setText(oldToken);

                getServer(oldToken, manualToken != null);

                // The spinner is shown here only on the automatic path; the forward arrow already
                // shows it for typed codes.
                if (manualToken == null)
                    rlPgFallback.setVisibility(View.VISIBLE);
            } else rlPgFallback.setVisibility(View.GONE);
        } else {
            String token = null;

            // In this branch a non-null manualToken takes precedence over the link parameter.
            if (manualToken == null) {
                Uri uri = getIntent().getData();
                token = uri.getQueryParameter("t");
            } else token = manualToken;

            // The token is stored before the server lookup so onLocationChanged and the back arrow
            // find it under KEY.
            App.prefs.edit().putString("KEY", token).apply();
            etCodeInsert.setText(token);

            // Without phone-state permission the token is only stored; onPermissionsGranted or
            // onActivityResult calls getVirtualKey again once it is granted.
            if (ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                getServer(token, manualToken != null);
            }
        }

        // Ends any editing left over from the forward arrow.
        if (etCodeInsert.hasFocus()) {
            hideKeyboardFrom(mContext, etCodeInsert);
            etCodeInsert.clearFocus();
        }
    }

    /**
     * Accepts only non-blank text that is not the placeholder and whose trimmed length is exactly
     * 32; null, and 31 or 33 trimmed characters, are rejected.
     */
    private boolean isValidToken(String token) {
        return ((token != null) && !token.trim().isEmpty()) && !token.equals(getString(R.string.info_fallback_insert_code_input_text)) && ((token.trim().length() == 32));
    }

    @Override
    public void onConnected(Bundle bundle) {
        Location lastLocation = null;

        startLocationUpdates();

        if (ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            } catch (Exception e) {
                lastLocation = null;
            }
        }

        if (lastLocation == null) {
            startLocationUpdates();
            Toast.makeText(MainActivity.this, R.string.general_location_disable_subtitle, Toast.LENGTH_SHORT).show();
        }
    }

    private void connectApiGoogle() {
        if (googleApiClient != null) {
            // Does nothing until buildComponents creates the client.
            googleApiClient.connect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.d("Connection Suspended");
        // Reconnects right away after a suspension; onConnected then requests updates again.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Timber.d("Connection failed. Error: " + result.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location) {
        Timber.d("Location: " + Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()));

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (referenceLocation != null) {
            distance = SphericalUtil.computeDistanceBetween(referenceLocation, latLng);

            // expireKeyDatetime is safe to read here only because the callback sets it before
            // referenceLocation.
            if (expireKeyDatetime.isAfter(DateTime.now().getMillis())) {
                isExpired = false;

                // Double.compare above zero means strictly farther: with radius 100, a distance of
                // 100.0 counts as near and 100.4 as far.
                if (Double.compare(distance, radius) > 0) {
                    tvDistanceDescription.setText(getString(R.string.info_local_far));
                    isNear = false;
                } else {
                    tvDistanceDescription.setText(getString(R.string.info_local_near, CommonUtils.formatDistanceDescription(distance)));
                    isNear = true;
                }

                // The key is refetched on every update, about every 2 seconds; the lastKeys check
                // in the callback keeps an unchanged response from rebuilding the pager.
                App.getAPIService().getVirtualKey(App.prefs.getString("KEY", ""), imei).enqueue(virtualKeysRspCallback);

                if (addresses != null && !addresses.isEmpty())
                    tvZone.setText(addresses.get(0).getAddressLine(0));

                tvDistance.setText(CommonUtils.formatDistance(distance));

                // Alpha 0 marks the first display: the label starts 800 px to the right and slides
                // in while fading to full opacity; later updates only change its text.
                if (tvDistance.getAlpha() == 0) {
                    tvDistance.setX(800);
                    AdditiveAnimator.animate(tvDistance)
                            .setDuration(300)
                            .translationX(0)
                            .alpha(1)
                            .start();
                }
            } else {
                App.getAPIService().getVirtualKey(App.prefs.getString("KEY", ""), imei).enqueue(virtualKeysRspCallback);

                // isExpired makes the slide-in and snackbar happen only on the first update after
                // expiry; it becomes false again only when an update finds the key valid.
                if (!isExpired) {
                    svFallback.setX(800);
                    svFallback.setVisibility(View.VISIBLE);

                    AdditiveAnimator.animate(svFallback)
                            .setDuration(300)
                            .translationX(0)
                            .alpha(1)
                            .start();

                    Snackbar mSnackBar = Snackbar.make(rlContentPanel, R.string.error_key_expired, Snackbar.LENGTH_INDEFINITE);
                    mSnackBar.setAction(R.string.action_close, view -> mSnackBar.dismiss())
                            .show();

                    isExpired = true;
                }
            }
        }
    }

    /**
     * Shared by getServer and onLocationChanged. Status codes are checked in order: 406 shows the
     * used-key message and the fallback, 410 or an expired key shows the fallback without a
     * message, and 404 only shows the doors message. A missing body or door list clears KEY and
     * shows the fallback.
     */
    private Callback<VirtualKeysRsp> virtualKeysRspCallback = new Callback<VirtualKeysRsp>() {
        @Override
        public void onResponse(Response<VirtualKeysRsp> response, Retrofit retrofit) {
            int nextVpPage;
            // A Geocoder is created per response but used only when coordinates are present.
            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());

            //Access Key used.
            if (response.code() == 406) {
                rlPgFallback.setVisibility(View.INVISIBLE);

                Snackbar mSnackBar = Snackbar.make(rlContentPanel, R.string.error_key_used, Snackbar.LENGTH_INDEFINITE);
                mSnackBar.setAction(R.string.action_close, view -> mSnackBar.dismiss())
                        .show();

                svFallback.setVisibility(View.VISIBLE);
                initFallback();

                return;
            }

            if (response.code() == 410 || isExpired) {
                rlPgFallback.setVisibility(View.INVISIBLE);

                svFallback.setVisibility(View.VISIBLE);
                initFallback();

                return;
            }

            if (response.code() == 404) {
                rlPgFallback.setVisibility(View.INVISIBLE);

                Snackbar mSnackBar = Snackbar.make(rlContentPanel, R.string.error_key_doors, Snackbar.LENGTH_INDEFINITE);
                mSnackBar.setAction(R.string.action_close, view -> mSnackBar.dismiss())
                        .show();

                return;
            } else if (response.body() != null && response.body().doors != null && response.body().doors.size() != 0) {
                llNoPorts.setVisibility(View.GONE);
            }

            // 404 has already returned above, so this block handles responses without a body or
            // door list, which also lose the stored KEY.
            if (response.code() == 404 || response.body() == null || response.body().doors == null) {
                rlPgFallback.setVisibility(View.INVISIBLE);
                svFallback.setVisibility(View.VISIBLE);
                initFallback();
                App.prefs.edit().putString("KEY", "").apply();

                return;
            }

            // Skips the rebuild when the body renders to the same string as last time and isNear
            // equals isKeyEnabled; the first response always passes because lastKeys starts empty.
            if (!lastKeys.isEmpty() && (lastKeys.equals(response.body().toString())) && (isNear == isKeyEnabled)) {
                return;
            }

            // The current page is captured before the adapter is replaced so the page control can
            // be returned to it.
            nextVpPage = viewPager.getCurrentItem();
            items.clear();
            lastKeys = response.body().toString();

            for (VirtualKeysRsp.Door door : response.body().doors) {
                // Each door becomes one Access page carrying the zone name, server and door ids
                // and the account radius.
                Access item = new Access(door.name, response.body().zone.name, door.serverId, door.doorId, response.body().account.radius);
                items.add(item);
            }

            // The radius is updated here, before onLocationChanged next compares against it.
            radius = response.body().account.radius;

            adapter = new VirtualKeysAdapter(mContext, items);
            viewPager.setAdapter(adapter);
            pageControl.setViewPager(viewPager);
            pageControl.setPosition(nextVpPage);

            VirtualKeysRsp.Scheduling scheduling = response.body().scheduling;

            // Title priority: a non-empty environment, otherwise a non-empty occasion, otherwise
            // the common area name; for example an empty environment with an occasion set shows
            // the occasion.
            String occasionName = "";
            if ((scheduling.environment != null) && (!scheduling.environment.isEmpty()))
                occasionName = scheduling.environment;
            else if ((scheduling.occasion != null) && (!scheduling.occasion.isEmpty()))
                occasionName = scheduling.occasion;
            else occasionName = response.body().commonArea.name;

            tvName.setText(occasionName);
            tvName.setSelected(true);
            tvSubname.setText(occasionName);
            tvSubname.setSelected(true);
            tvDatetime.setText(getString(R.string.general_datetime, response.body().scheduling.startDate, response.body().scheduling.startTime, response.body().scheduling.endDate, response.body().scheduling.endTime));
            tvVisited.setText(getString(R.string.general_invite, response.body().visited.name));
            tvVisitor.setText(getString(R.string.info_fallback_visitor, response.body().visitor.name));
            // Kept for goToCall; it may be null or empty, which goToCall reports with a snackbar.
            phoneNumber = response.body().visited.phone;

            rlKeyDetails.setVisibility(View.VISIBLE);

            // The general_expires resource must format the end date and time into day/month/year,
            // a dash, then hours and minutes; a mismatch makes Joda's parseDateTime throw.
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("dd/MM/yyyy - HH:mm");
            expireKeyDatetime = dateTimeFormatter.parseDateTime(String.format(getString(R.string.general_expires), response.body().scheduling.endDate, response.body().scheduling.endTime));

            // Without coordinates the callback stops before referenceLocation is set, so location
            // updates keep being ignored and the spinner and fallback stay as they are.
            if (response.body().account.coordinates == null) {
                Snackbar mSnackBar = Snackbar.make(rlContentPanel, "Erro ao localizar o endereço das portas.", Snackbar.LENGTH_INDEFINITE);
                mSnackBar.setAction(R.string.action_close, view -> mSnackBar.dismiss())
                        .show();

                return;
            }

            referenceLocation = new LatLng(response.body().account.coordinates.latitude, response.body().account.coordinates.longitude);

            try {
                // Only one address is requested; its first line fills the zone label here and in
                // onLocationChanged. An IOException leaves the previous addresses value.
                addresses = geocoder.getFromLocation(referenceLocation.latitude, referenceLocation.longitude, 1);
                if (addresses != null && !addresses.isEmpty())
                    tvZone.setText(String.format("%s", addresses.get(0).getAddressLine(0)));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only with a complete response: the spinner is hidden and the fallback panel
            // dismissed.
            rlPgFallback.setVisibility(View.INVISIBLE);
            hideFallback();
        }

        @Override
        public void onFailure(Throwable t) {
            // The spinner is hidden first so every failure path leaves it off.
            rlPgFallback.setVisibility(View.INVISIBLE);

            if (APIHandler.ERROR_400.equals(t.getMessage())) {
                APIHandler.handlerRetrofitFailure(t, rlContentPanel, R.string.error_auth_general);
                return;
            }

            if (APIHandler.ERROR_401.equals(t.getMessage())) {
                APIHandler.handlerRetrofitFailure(t, rlContentPanel, R.string.error_auth_failure);
                return;
            }

            if (APIHandler.ERROR_404.equals(t.getMessage())) {
                APIHandler.handlerRetrofitFailure(t, rlContentPanel, R.string.error_auth_general);
                return;
            }

            if (APIHandler.ERROR_500.equals(t.getMessage())) {
                APIHandler.handlerRetrofitFailure(t, rlContentPanel, R.string.error_app_server_unavailable);
                return;
            }

            APIHandler.handlerRetrofitFailure(t, rlContentPanel, R.string.error_auth_general);
        }
    };

    /**
     * Dials only when call permission is granted and a number exists; with a number but no
     * permission nothing happens.
     */
    public void goToCall() {

        if ((ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) && !TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            startActivity(intent);
        } else if (TextUtils.isEmpty(phoneNumber)) {
            Snackbar mSnackBar = Snackbar.make(rlContentPanel, R.string.info_fallback_phone_null, Snackbar.LENGTH_INDEFINITE);
            mSnackBar.setAction(R.string.action_close, view -> mSnackBar.dismiss())
                    .show();
        }
    }

    /**
     * Opens a map query for the reference coordinates, labelled with the current title; returns
     * early until a key response with coordinates has arrived.
     */
    public void goToMap() {
        if (referenceLocation == null) return;

        String url = "http://maps.google.com/maps?q=loc: " + referenceLocation.latitude + "," + referenceLocation.longitude + " (" + tvName.getText() + ")";
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Compares the start and end Y of a fling. A start of 500 and an end of 350 is 150 px upward,
     * over the 120 px minimum, so with more than 200 px/s of vertical speed it opens the panel if
     * hidden. The mirror case closes the panel only when it is fully shown. Returning false leaves
     * the event unconsumed.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                if (llKeyDetails.getAlpha() == 0) {
                    slideUp(llKeyDetails);
                }
                return false;
            }

            if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY && llKeyDetails.getAlpha() == 1) {
                slideDown(llKeyDetails);
            }

            return false;
        }
    }

    /**
     * Toggles the details panel according to isLocked; showLocationDetails does the same.
     */
    public void showDetails() {
        if (isLocked) slideDown(llKeyDetails);
        else slideUp(llKeyDetails);
    }

    public void showLocationDetails() {
        if (isLocked) slideDown(llKeyDetails);
        else slideUp(llKeyDetails);
    }

    /**
     * Hides the fallback panel and sets the status bar to the grey used by the key view;
     * initFallback sets the fallback colour back.
     */
    public void hideFallback() {
        svFallback.setVisibility(View.INVISIBLE);
        CommonUtils.changeStatusBarColor(this, getResources().getColor(R.color.gray_lt2));
    }

    /**
     * Finds which server holds the token. The URL is the hosts URL, from HOSTS_URL or a built-in
     * default, plus the token's first 16 characters, so substring needs at least 16. A
     * 32-character token contributes only its first half. isTypedToken selects the error text.
     */
    public void getServer(String token, boolean isTypedToken) {

        String url = App.prefs.getString("HOSTS_URL", "https://keys.example/api/situator/hosts/") + token.substring(0, 16);

        App.getAPIService().getServersOnline(url).enqueue(new Callback<ServersRsp>() {
            @Override
            public void onResponse(Response<ServersRsp> response, Retrofit retrofit) {
                // The spinner stays on until virtualKeysRspCallback hides it.
                rlPgFallback.setVisibility(View.VISIBLE);
                int resLabel = 0;
                ServersRsp serversRsp = response.body();

                if (serversRsp != null) {
                    // The server base is stored as the scheme chosen by ssl, then host, a colon
                    // and port, before the key request below is issued.
                    if (serversRsp.ssl) {
                        App.prefs.edit().putString("SERVER_URL", "https://" + serversRsp.host + ":" + serversRsp.port).apply();
                    } else {
                        App.prefs.edit().putString("SERVER_URL", "http://" + serversRsp.host + ":" + serversRsp.port).apply();
                    }

                    App.getAPIService().getVirtualKey(token, imei).enqueue(virtualKeysRspCallback);
                } else {
                    if (isTypedToken) resLabel = R.string.info_fallback_insert_invalid_token_typed;
                    else resLabel = R.string.info_fallback_invalid_token;
                }

                // A null body means the token is unknown: the stored KEY is cleared when the token
                // has 32 characters, and the spinner is removed.
                if (resLabel != 0) {
                    Snackbar mSnackBar = Snackbar.make(rlContentPanel, resLabel, Snackbar.LENGTH_INDEFINITE);
                    mSnackBar.setAction(R.string.action_close, view -> mSnackBar.dismiss())
                            .show();

                    if (token.length() == 32) {
                        App.prefs.edit().putString("KEY", "").apply();
                    }

                    rlPgFallback.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // A network failure hides the spinner and shows the general auth error without
                // touching the stored KEY.
                rlPgFallback.setVisibility(View.GONE);
                APIHandler.handlerRetrofitFailure(t, rlContentPanel, R.string.error_auth_general);
            }
        });
    }

    /**
     * While editing, the header moves up by its own height and fades out, and the token panel
     * rises 300 px; false reverses both.
     */
    public void changeHeader(boolean hide) {
        AdditiveAnimator.animate(rlHeader)
                .setDuration(1000)
                .translationY(hide ? -rlHeader.getHeight() : 0)
                .alpha(hide ? 0 : 1)
                .start();

        AdditiveAnimator.animate(llToken)
                .setDuration(600)
                .translationY(hide ? -300 : 0)
                .start();
    }

    /**
     * Opens the details panel. The view starts one height below and slides to 0 while fading in;
     * the subtitle and distance text start offset left by that height and slide in; the back arrow
     * slides out; the expand icon turns 180 degrees and fades. rlKeyDetails rises by the view's
     * height and turns white.
     */
    public void slideUp(View view) {
        tvSubname.setX(-view.getHeight());
        tvDistanceDescription.setX(-view.getHeight());
        view.setVisibility(View.VISIBLE);

        // The view's height is used as the offset for the panel and the texts, so a panel not yet
        // laid out has height 0 and moves nothing.
        view.setY(view.getHeight());

        AdditiveAnimator.animate(ivArrowBack)
                .setDuration(500)
                .translationX(-view.getHeight())
                .alpha(0)
                .start();

        AdditiveAnimator.animate(view)
                .setDuration(450)
                .translationY(0)
                .alpha(1)
                .start();

        AdditiveAnimator.animate(ivShowDetails)
                .setDuration(700)
                .rotation(180)
                .alpha(0)
                .start();

        AdditiveAnimator.animate(tvSubname)
                .setDuration(700)
                .translationX(0)
                .alpha(1)
                .start();

        AdditiveAnimator.animate(tvDistanceDescription)
                .setDuration(700)
                .translationX(0)
                .alpha(1)
                .start();

        AdditiveAnimator.animate(rlKeyDoor)
                .setDuration(500)
                .translationY(-rlKeyDoor.getHeight())
                .start();

        AdditiveAnimator.animate(rlKeyDetails)
                .setDuration(500)
                .translationY(-view.getHeight())
                .backgroundColor(Color.WHITE)
                .addStartAction(() -> {
                    // State changes at animation start, so a second toggle during the 500 ms run
                    // already sees isLocked true; the icon comes back grey after 300 ms.
                    isLocked = true;
                    ivShowDetails.setColorFilter(getResources().getColor(R.color.gray));
                    tvVisitor.setVisibility(View.VISIBLE);
                    AdditiveAnimator.animate(ivShowDetails)
                            .setDuration(200)
                            .alpha(1)
                            .setStartDelay(300)
                            .start();
                })
                .start();
    }

    /**
     * Reverses slideUp: the panel drops by its height and fades, the texts slide out left, the
     * arrow and door area return, and the details bar goes back to the accent colour.
     */
    public void slideDown(View view) {
        AdditiveAnimator.animate(ivArrowBack)
                .setDuration(700)
                .translationX(0)
                .alpha(1)
                .start();

        AdditiveAnimator.animate(view)
                .setDuration(700)
                .translationY(view.getHeight())
                .alpha(0)
                .start();

        AdditiveAnimator.animate(ivShowDetails)
                .setDuration(700)
                .rotation(0)
                .alpha(0)
                .start();

        AdditiveAnimator.animate(tvSubname)
                .setDuration(500)
                .translationX(-view.getHeight())
                .alpha(0)
                .start();

        AdditiveAnimator.animate(tvDistanceDescription)
                .setDuration(500)
                .translationX(-view.getHeight())
                .alpha(0)
                .start();

        AdditiveAnimator.animate(rlKeyDoor)
                .setDuration(700)
                .translationY(0)
                .start();

        AdditiveAnimator.animate(rlKeyDetails)
                .setDuration(700)
                .translationY(0)
                .backgroundColor(getResources().getColor(R.color.theme_accent))
                .addStartAction(() -> {
                    // isLocked clears and the visitor line hides as the closing animation starts;
                    // the icon reappears untinted after 400 ms.
                    isLocked = false;
                    ivShowDetails.setColorFilter(null);
                    tvVisitor.setVisibility(View.GONE);
                    AdditiveAnimator.animate(ivShowDetails)
                            .setDuration(300)
                            .alpha(1)
                            .setStartDelay(400)
                            .start();
                })
                .start();
    }

    /**
     * Requests positions every 2000 ms at high accuracy, or at balanced accuracy when battery
     * saver is on (API 21 and later, where isPowerSaveMode exists). Nothing is registered unless
     * both location permissions are granted. Callbacks run on the calling thread's looper.
     */
    protected void startLocationUpdates() {
        int locationPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;

        /**
         * Device has battery saver on
         */
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (pm != null) if (pm.isPowerSaveMode()) {
                locationPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            }
        }

        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(locationPriority)
                .setInterval(2000L)
                .setFastestInterval(2000L);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        }
    }

    /**
     * Shows the location settings dialog when both providers are off, then returns the state as
     * read again.
     */
    private boolean checkLocation() {
        if (!isLocationEnabled())
            CommonUtils.showLocationSettingsDialog(this);
        return isLocationEnabled();
    }

    private boolean isLocationEnabled() {
        // Location counts as enabled when either the GPS or the network provider is on.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private void initFallback() {
        // Sets the status bar to the dark blue of the fallback panel.
        CommonUtils.changeStatusBarColor(this, getResources().getColor(R.color.blue_dk2));
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if ((EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) && EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) && EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.READ_PHONE_STATE) && EasyPermissions.hasPermissions(MainActivity.this, Manifest.permission.CALL_PHONE))) {
            getImeiNumber();
            getVirtualKey();

            buildComponents();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Requests made by this activity reach EasyPermissions under the ANSWER code, so for them
        // the choice rests on the permanent-denial check: permanently denied opens the settings
        // dialog, otherwise the request is repeated.
        if ((requestCode == PHONE_STATE_AND_LOCATION_REQUEST_CODE) || EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            showDialogPermission();
        } else {
            buildRequestPermission();
        }
    }

    /**
     * The dialog cannot be cancelled; its only button opens the app's settings page.
     */
    private void showDialogPermission() {
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.CustomDialogPermissionConfig);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(getString(R.string.prompt_permissions_title_needed))
                .setMessage(getString(R.string.permissions_rationale_some_permanently_denied))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.action_ok), (dialogInterface, i) -> openSettingsPermissionScreen())
                .show();
    }

    /**
     * Opens this package's page in system settings and sets KEY_REQUEST_PERMISSION_REQUEST so that
     * onActivityResult, or onCreate if the activity is recreated, knows the user went there.
     */
    private void openSettingsPermissionScreen() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts(getString(R.string.permission_config_uri_name), getPackageName(), null);
        intent.setData(uri);

        startActivityForResult(intent, PHONE_STATE_AND_LOCATION_REQUEST_CODE_DIALOG);
        App.prefs.edit().putBoolean("KEY_REQUEST_PERMISSION_REQUEST", true).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only after a settings visit. Returning from settings with any permission still
        // missing reopens the dialog; otherwise the identifier, key and components are set up as
        // after a grant. The flag is cleared on both paths.
        if (App.prefs.getBoolean("KEY_REQUEST_PERMISSION_REQUEST", false)) {
            if (requestCode == PHONE_STATE_AND_LOCATION_REQUEST_CODE_DIALOG) {
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION) || !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION) || !EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE) || !EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
                    showDialogPermission();
                    App.prefs.edit().putBoolean("KEY_REQUEST_PERMISSION_REQUEST", false).apply();

                    return;
                }
            }

            getImeiNumber();
            getVirtualKey();
            buildComponents();
            App.prefs.edit().putBoolean("KEY_REQUEST_PERMISSION_REQUEST", false).apply();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for this activity's request code are relayed under the ANSWER code; other codes
        // pass through unchanged.
        EasyPermissions.onRequestPermissionsResult(requestCode != PHONE_STATE_AND_LOCATION_REQUEST_CODE ? requestCode : PHONE_STATE_AND_LOCATION_REQUEST_CODE_ANSWER, permissions, grantResults, this);
    }

    /**
     * Shows a card for the opened door and, unless it is dismissed, moves the page control to the
     * next page after the card fades. With 3 pages and page 2 current, nextItem is 3, past the
     * end, so nothing is shown. From page 0 the card fades from 5 s to 6 s while the arc fills 360
     * degrees over 5 s, then page 1 is selected.
     */
    public void showNotification(String message) {
        int nextItem = viewPager.getCurrentItem() + 1;
        if (viewPager.getAdapter() != null && nextItem >= viewPager.getAdapter().getCount()) return;

        cardViewNotification.setVisibility(View.VISIBLE);

        // One-element array so the click listener can record a manual dismiss that the animation
        // listener reads.
        final boolean[] alphaIsCanceled = {false};

        tvNotificationMessage.setText(mContext.getString(R.string.info_access_door_opened_notification, message));

        AlphaAnimation alphaToTransparent = new AlphaAnimation(1, 0);
        alphaToTransparent.setDuration(1000);
        alphaToTransparent.setStartOffset(5000);
        alphaToTransparent.setFillAfter(true);
        alphaToTransparent.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!alphaIsCanceled[0]) {
                    // The page moves on only if the card is still visible; paging or an adapter
                    // change hides it first.
                    if (cardViewNotification.getVisibility() == View.VISIBLE) pageControl.setPosition(nextItem);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Old listeners from a previous notification are removed before new ones are added.
        viewPager.removeOnAdapterChangeListener(notificationAdapterListener);
        viewPager.removeOnPageChangeListener(notificationPageListener);

        // Replacing the adapter or selecting another page hides the card at once.
        notificationAdapterListener = new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager viewPager, @Nullable PagerAdapter pagerAdapter, @Nullable PagerAdapter pagerAdapter1) {
                cardViewNotification.clearAnimation();
                cardViewNotification.setVisibility(View.GONE);
            }
        };
        viewPager.addOnAdapterChangeListener(notificationAdapterListener);

        notificationPageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (cardViewNotification.getVisibility() == View.VISIBLE) {
                    cardViewNotification.clearAnimation();
                    cardViewNotification.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(notificationPageListener);

        cardViewNotification.setVisibility(View.VISIBLE);
        cardViewNotification.startAnimation(alphaToTransparent);

        // The arc is reset to 0 before animating to 360, so repeated notifications start empty.
        arcView.setArcAngle(0);
        arcView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the arc cancels the pending page move and hides the card.
                alphaIsCanceled[0] = true;
                cardViewNotification.clearAnimation();
                cardViewNotification.setVisibility(View.GONE);
            }
        });

        ArcAngleAnimation arcAnimation = new ArcAngleAnimation(arcView, 360);
        arcAnimation.setDuration(5000);

        arcView.startAnimation(arcAnimation);
    }

    /**
     * Shows the terms dialog from custom_modal with two clickable ranges in its text. OK dismisses
     * it and cancel ends the process; touches outside do not close it.
     */
    public void initLgpd(){

        String content = getResources().getString(R.string.lgpd_terms_and_licence);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_modal, null);
        AlertDialog dialog;
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setView(view);

        SpannableString spannableString = new SpannableString(content);
        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent terms = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/app/situator/terms/pt-br"));
                startActivity(terms);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // Spans use hard-coded character offsets into the lgpd_terms_and_licence text, end
        // exclusive, so editing or translating that string shifts the links. Characters 7 to 37
        // open the terms page.
        int positionTermsInicio = 7;
        int positionTermsFim = 38;
        spannableString.setSpan(clickableSpanTerms, positionTermsInicio, positionTermsFim, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan clickableSpanPolicy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/app/situator/policy/pt-br"));
                startActivity(policy);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // Characters 41 to 63 open the policy page.
        int positionPolicyInicio = 41;
        int positionPolicyFim = 64;
        spannableString.setSpan(clickableSpanPolicy, positionPolicyInicio, positionPolicyFim, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView dialog_message = view.findViewById(R.id.texto);
        dialog_message.setText(spannableString);
        // LinkMovementMethod is needed for the spans to receive taps; the transparent highlight
        // hides the tap flash.
        dialog_message.setMovementMethod(LinkMovementMethod.getInstance());
        dialog_message.setHighlightColor(Color.TRANSPARENT);
        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Ends the whole process rather than just finishing the activity.
                System.exit(0);
            }
        });

        dialog.show();
    }
}
