/*
 * Connects a MainActivity's fields to the views of its layout, routes four views' clicks to its
 * methods, and undoes all of it on request. Each constructor looks up each view by resource id
 * under a source view, casts it to the field's type and stores it on the target. The four
 * clickable views are also kept here so unbind can detach their listeners. unbind works once: it
 * clears the target's view fields and this object's references, and a second call throws.
 */
package br.com.torlara.chavevirtual.ui;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.torlara.chavevirtual.R;
import br.com.torlara.chavevirtual.ui.widget.ChangeLoader;
import br.com.torlara.chavevirtual.ui.widget.LoadCircleView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.androidpagecontrol.PageControl;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled; unbind sets it to null, which is how a repeated unbind
   * is detected.
   */
  private MainActivity target;

  /**
   * Kept only so unbind can remove the click listener; rlKeyDetails is also stored on the target,
   * while the other three clickable views are never stored there.
   */
  private View rlKeyDetailsView;

  private View ivPhoneView;

  private View ivAddressView;

  private View rlDistanceView;

  /**
   * Uses the window's decor view as the search root, so every id below must exist somewhere in the
   * activity's whole view tree, and the content view must be set before this runs.
   */
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each lookup throws with a message naming the field or method if its id is missing, or, for
   * typed lookups, if the view is not of the expected class. A layout change that drops or retypes
   * a view therefore breaks binding here rather than later.
   */
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.rlContentPanel = Utils.findRequiredViewAsType(source, R.id.rl_content_panel, "field 'rlContentPanel'", RelativeLayout.class);
    target.rlKeyDoor = Utils.findRequiredViewAsType(source, R.id.rl_key_door, "field 'rlKeyDoor'", RelativeLayout.class);
    // The message names both the field and the method, because this one view serves as a field and
    // a click target.
    view = Utils.findRequiredView(source, R.id.rl_key_details, "field 'rlKeyDetails' and method 'showDetails'");
    target.rlKeyDetails = Utils.castView(view, R.id.rl_key_details, "field 'rlKeyDetails'", RelativeLayout.class);
    rlKeyDetailsView = view;
    // The debouncing listener swallows repeat clicks that arrive before the earlier one has been
    // handled, so a double tap does not run showDetails twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showDetails();
      }
    });
    target.rlFallback = Utils.findRequiredViewAsType(source, R.id.rl_fallback, "field 'rlFallback'", LinearLayout.class);
    target.rlPgFallback = Utils.findRequiredViewAsType(source, R.id.rl_pg_fallback, "field 'rlPgFallback'", ProgressBar.class);
    target.fbLoadLayout = Utils.findRequiredViewAsType(source, R.id.fb_load_layout, "field 'fbLoadLayout'", LoadCircleView.class);
    target.llKeyDetails = Utils.findRequiredViewAsType(source, R.id.ll_key_details, "field 'llKeyDetails'", LinearLayout.class);
    target.llNoPorts = Utils.findRequiredViewAsType(source, R.id.ll_no_ports, "field 'llNoPorts'", LinearLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
    target.tvSubname = Utils.findRequiredViewAsType(source, R.id.tv_subname, "field 'tvSubname'", TextView.class);
    target.tvDistance = Utils.findRequiredViewAsType(source, R.id.tv_distance, "field 'tvDistance'", TextView.class);
    target.tvDistanceDescription = Utils.findRequiredViewAsType(source, R.id.tv_distance_description, "field 'tvDistanceDescription'", TextView.class);
    target.tvDatetime = Utils.findRequiredViewAsType(source, R.id.tv_datetime, "field 'tvDatetime'", TextView.class);
    target.tvVisited = Utils.findRequiredViewAsType(source, R.id.tv_visited, "field 'tvVisited'", TextView.class);
    target.tvVisitor = Utils.findRequiredViewAsType(source, R.id.tv_visitor, "field 'tvVisitor'", TextView.class);
    target.tvZone = Utils.findRequiredViewAsType(source, R.id.tv_zone, "field 'tvZone'", TextView.class);
    target.ivShowDetails = Utils.findRequiredViewAsType(source, R.id.iv_show_details, "field 'ivShowDetails'", ImageView.class);
    target.ivFbKey = Utils.findRequiredViewAsType(source, R.id.iv_fb_key, "field 'ivFbKey'", ImageView.class);
    target.pageControl = Utils.findRequiredViewAsType(source, R.id.page_control, "field 'pageControl'", PageControl.class);
    target.cardViewNotification = Utils.findRequiredViewAsType(source, R.id.cv_alert_notification, "field 'cardViewNotification'", CardView.class);
    target.tvNotificationMessage = Utils.findRequiredViewAsType(source, R.id.tv_notification_message, "field 'tvNotificationMessage'", TextView.class);
    target.arcView = Utils.findRequiredViewAsType(source, R.id.arcView, "field 'arcView'", ChangeLoader.class);
    target.etCodeInsert = Utils.findRequiredViewAsType(source, R.id.ed_code_insert, "field 'etCodeInsert'", EditText.class);
    target.svFallback = Utils.findRequiredViewAsType(source, R.id.sv_fallback, "field 'svFallback'", ScrollView.class);
    target.llToken = Utils.findRequiredViewAsType(source, R.id.ll_token, "field 'llToken'", LinearLayout.class);
    // The field rlHeader is filled from the id rl_fallback_d, so renaming either side must keep
    // this pairing.
    target.rlHeader = Utils.findRequiredViewAsType(source, R.id.rl_fallback_d, "field 'rlHeader'", RelativeLayout.class);
    target.ivArrowForward = Utils.findRequiredViewAsType(source, R.id.arrow_forward, "field 'ivArrowForward'", ImageView.class);
    target.ivArrowBack = Utils.findRequiredViewAsType(source, R.id.arrow_back, "field 'ivArrowBack'", ImageView.class);
    target.llComponents = Utils.findRequiredViewAsType(source, R.id.ll_components, "field 'llComponents'", LinearLayout.class);
    // The phone, address and distance views only get click handlers; the activity holds no field
    // for them, so they are looked up untyped.
    view = Utils.findRequiredView(source, R.id.iv_phone, "method 'goToCall'");
    ivPhoneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_address, "method 'goToMap'");
    ivAddressView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToMap();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_distance, "method 'showLocationDetails'");
    rlDistanceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showLocationDetails();
      }
    });
  }

  @Override
  public void unbind() {
    // Read into a local before clearing so the fields below can still be nulled after this.target
    // is set to null.
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlContentPanel = null;
    target.rlKeyDoor = null;
    target.rlKeyDetails = null;
    target.rlFallback = null;
    target.rlPgFallback = null;
    target.fbLoadLayout = null;
    target.llKeyDetails = null;
    target.llNoPorts = null;
    target.viewPager = null;
    target.tvName = null;
    target.tvSubname = null;
    target.tvDistance = null;
    target.tvDistanceDescription = null;
    target.tvDatetime = null;
    target.tvVisited = null;
    target.tvVisitor = null;
    target.tvZone = null;
    target.ivShowDetails = null;
    target.ivFbKey = null;
    target.pageControl = null;
    target.cardViewNotification = null;
    target.tvNotificationMessage = null;
    target.arcView = null;
    target.etCodeInsert = null;
    target.svFallback = null;
    target.llToken = null;
    target.rlHeader = null;
    target.ivArrowForward = null;
    target.ivArrowBack = null;
    target.llComponents = null;

    // Detaching the listeners drops the anonymous classes' hold on the activity, so a view that
    // outlives the activity does not keep it reachable.
    rlKeyDetailsView.setOnClickListener(null);
    rlKeyDetailsView = null;
    ivPhoneView.setOnClickListener(null);
    ivPhoneView = null;
    ivAddressView.setOnClickListener(null);
    ivAddressView = null;
    rlDistanceView.setOnClickListener(null);
    rlDistanceView = null;
  }
}
