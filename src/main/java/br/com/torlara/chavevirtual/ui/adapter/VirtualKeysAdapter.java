/*
 * Supplies the pages of a ViewPager, one per Access item up to a cap, each showing a door name, a
 * zone and a key icon. A page is enabled only when the activity's static distance lies within the
 * item's radius; then its circular loader is set up so that filling it opens the door. On fill,
 * with both location permissions granted, a key-turn animation and the open-door request run in
 * parallel. The loader switches to success colors once both end, or to error colors at once on
 * failure. A success also asks the hosting MainActivity to show a notification.
 */
package br.com.torlara.chavevirtual.ui.adapter;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.wirecube.additiveanimations.additive_animator.AdditiveAnimator;

import br.com.torlara.chavevirtual.App;
import br.com.torlara.chavevirtual.R;
import br.com.torlara.chavevirtual.model.Access;
import br.com.torlara.chavevirtual.rest.APIHandler;
import br.com.torlara.chavevirtual.ui.MainActivity;
import br.com.torlara.chavevirtual.ui.widget.LoadCircleView;
import br.com.torlara.chavevirtual.util.CommonUtils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class VirtualKeysAdapter extends PagerAdapter {

    /**
     * Upper bound on the page count, applied in getCount.
     */
    private static final int NUM_OF_VIEWS = 99;

    private Context context;
    /**
     * Held by reference and indexed by page position; positions come from getCount, so they stay
     * below the list's size as it was when getCount was last called.
     */
    private ArrayList<Access> items;
    /**
     * Overwritten by each instantiateItem call, so it refers to the loader of the most recently
     * built page, not necessarily the one on screen. The fill flow itself uses the loader passed
     * into getFillListener.
     */
    private LoadCircleView loadLayout;

    public VirtualKeysAdapter(Context context, ArrayList<Access> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // Returns the smaller of the list size and the cap; for example, 5 items give 5 pages and
        // 150 items give 99.
        return NUM_OF_VIEWS > items.size() ? items.size() : NUM_OF_VIEWS;
    }

    /**
     * Instantiate each item of pager layout (cards with keys load layout)
     *
     * @return view element
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        // Inflated without a parent because the view is attached to the container below, with
        // match-parent size.
        View view = LayoutInflater.from(context).inflate(R.layout.item_page_access, null, false);

        final LinearLayout emptyFallback = view.findViewById(R.id.empty_fallback);

        final TextView tvTip = view.findViewById(R.id.tv_tip);
        final TextView tvName = view.findViewById(R.id.tv_name);
        final TextView tvStatus = view.findViewById(R.id.tv_status);
        final ImageView ivStatus = view.findViewById(R.id.iv_status);

        loadLayout = view.findViewById(R.id.load_layout);

        if (items.isEmpty()) {
            emptyFallback.setVisibility(View.VISIBLE);
        }

        tvName.setText(items.get(position).getDoor());
        tvStatus.setText(items.get(position).getZone());

        // A distance of exactly 0 also disables the key: with radius 50, a distance of 30 enables
        // it, while 0 or 80 disable it. MainActivity.isKeyEnabled is static and ends up reflecting
        // whichever page was built last.
        if (MainActivity.distance > items.get(position).getRadius() || MainActivity.distance == 0) {
            MainActivity.isKeyEnabled = false;
            tvTip.setVisibility(View.INVISIBLE);
            ivStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_key_solid_grey));
            // Returning true consumes the long press on a disabled key so it triggers nothing
            // else.
            ivStatus.setOnLongClickListener(v -> {
                return true;
            });
        } else {
            MainActivity.isKeyEnabled = true;
            tvTip.setVisibility(View.VISIBLE);
            ivStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_key_solid_gold));

            loadLayout.setColorAnimator(
                    context.getResources().getColor(R.color.theme_accent_lt),
                    context.getResources().getColor(R.color.blue));

            loadLayout.setStartAngle(LoadCircleView.Angle.TOP);
            // The listener captures this page's position, icon and loader, so the open request
            // targets the page that was filled.
            loadLayout.setFillListener(getFillListener(position, ivStatus, loadLayout));
            loadLayout.setHoldAtLastPosition(false);
            loadLayout.setStopWhenFilled(true);
            loadLayout.setPlayReverseAnimation(true);
        }

        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Assumes the inflated root of item_page_access is a PercentRelativeLayout; any other root
        // type throws ClassCastException here.
        container.removeView((PercentRelativeLayout) object);
    }

    /**
     * This method returns the listener called when the load layout reaches 100%; it
     * checks the location permissions and then starts the animation and request
     * for opening the door
     *
     * @return LoadCircleView.FillListener
     */
    private LoadCircleView.FillListener getFillListener(int position, ImageView ivStatus, LoadCircleView loadCircleView) {
        return new LoadCircleView.FillListener() {
            @Override
            public void onEmpty() {

            }

            @Override
            public void onAngleChanged(float angle) {

            }

            @Override
            public void onOffsetChanged(float offset) {

            }

            @Override
            public void onFull() {
                // Both fine and coarse location must be granted; otherwise a full loader does
                // nothing further, with no prompt and no state change.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    openAccessDoor(position, ivStatus, loadCircleView);
                }
            }
        };
    }

    /**
     * This method animates the key and sends the request to open the door.
     *
     * @param position position of the access item whose door is opened.
     */
    private void openAccessDoor(int position, ImageView ivStatus, LoadCircleView loadCircleView) {

        // One-element arrays let the animation listener and the network callback share mutable
        // flags from inside anonymous classes. Whichever finishes second sees the other's flag set
        // and calls changeState.
        final boolean[] isAnimationFinished = {false};
        final boolean[] isRequestFinished = {false};

        // The rotations sum to 495-180+135-120+60-30+15-15 = 360 degrees, so the icon ends one
        // full turn from its start after a settling swing. rotationX is reset to 0 first.
        AdditiveAnimator.animate(ivStatus)
                .rotationX(0)
                .rotationBy(495f)
                .then()
                .rotationBy(-180f)
                .then()
                .rotationBy(135f)
                .then()
                .rotationBy(-120f)
                .then()
                .rotationBy(60f)
                .then()
                .rotationBy(-30f)
                .then()
                .rotationBy(15f)
                .then()
                .rotationBy(-15f)
                .addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isAnimationFinished[0] = true;
                        if (isRequestFinished[0]) {
                            changeState(loadCircleView, false, position);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();

        loadCircleView.cancelLongPress();

        // Sends the key stored under KEY in the app preferences, or an empty string if none is
        // stored, together with this item's server and door ids.
        App.getAPIService().openDoorUser(App.prefs.getString("KEY", ""), items.get(position).getServerId(), items.get(position).getDoorId())
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Response<Void> response, Retrofit retrofit) {
                        // An HTTP error status fails as a transport failure does, with the known
                        // message for 404 and 410.
                        if (!APIHandler.handlerRetrofitResponse(response)) {
                            onFailure(new Exception(response.code() == 404 ? APIHandler.ERROR_404 : response.code() == 410 ? APIHandler.ERROR_410 : response.message()));
                            return;
                        }
                        // Success is recorded only after the status check, so an HTTP error never
                        // marks the request finished.
                        isRequestFinished[0] = true;
                        if (isAnimationFinished[0]) {
                            changeState(loadCircleView, false, position);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // The failure path does not wait for the animation, so the error colors
                        // can appear while the key is still turning.
                        loadCircleView.changeColor(context.getResources().getColor(R.color.red));
                        changeState(loadCircleView, true, position);

                        // A null throwable skips the toast but still leaves the loader in the
                        // error state.
                        if (t != null) {
                            if (APIHandler.ERROR_404.equals(t.getMessage())) {
                                CommonUtils.showToast(context, context.getString(R.string.error_key_notfound));
                            } else if (APIHandler.ERROR_410.equals(t.getMessage())) {
                                CommonUtils.showToast(context, context.getString(R.string.error_key_expired));
                            } else {
                                CommonUtils.showToast(context, context.getString(R.string.error_server_communication_fail));
                            }
                        }

                    }
                });
    }

    /**
     * This method change the state of LoadLayout between success or fail states
     *
     * @param isError current state
     */
    private void changeState(LoadCircleView loadCircleView, boolean isError, int position) {
        // Errors use red for both animator colors; success uses green, then dark green.
        loadCircleView.setColorAnimator(
                isError ? context.getResources().getColor(R.color.red) : context.getResources().getColor(R.color.green),
                isError ? context.getResources().getColor(R.color.red) : context.getResources().getColor(R.color.green_dk));

        loadCircleView.forceInvalidate();
        loadCircleView.cancelLongPress();

        // The Handler binds to the looper of the calling thread; 1500 ms later the loader returns
        // to blue whatever the outcome.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCircleView.setColorAnimator(
                        context.getResources().getColor(R.color.blue),
                        context.getResources().getColor(R.color.blue_dk));
            }
        }, 1500);

        // Requires the adapter's context to be a MainActivity; any other context throws
        // ClassCastException on success.
        if (!isError) {
            ((MainActivity) context).showNotification(items.get(position).getDoor());
        }
    }

}
