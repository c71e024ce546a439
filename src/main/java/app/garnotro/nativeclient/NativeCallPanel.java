/*
 * The in-call screen and the incoming-call dialog, built in code. The panel is a full-screen
 * Dialog showing the peer's name, a status line, the remote video with the local preview in a
 * corner (both GONE for audio calls) and the call buttons; each button only runs the runnable
 * NativeCalls gave it, and NativeCalls updates labels and states through selected(). Back counts
 * as hide: the call goes on and only 挂断 ends it.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.webrtc.SurfaceViewRenderer;

final class NativeCallPanel {
  private static final int OFF_BACKGROUND = 0xFF424242;
  private static final int ON_BACKGROUND = 0xFFE0E0E0;
  private static final int HANG_UP_BACKGROUND = 0xFFC62828;

  final Dialog dialog;
  final TextView status;
  /** Local preview and remote video; not initialised here (NativeCalls calls init()). */
  final SurfaceViewRenderer local;
  final SurfaceViewRenderer remote;
  final Button mute;
  final Button speaker;
  /** Null for audio calls. */
  final Button camera;
  /** GONE until NativeCalls reports a state that needs a manual check. */
  final Button reconnectButton;
  private final float density;

  /** Builds the panel for kind "video" or (anything else) audio, and shows it. */
  NativeCallPanel(Activity activity, String peerName, String kind, Runnable hangUp, Runnable hide,
                  Runnable mute, Runnable speaker, Runnable camera, Runnable reconnect) {
    boolean video = "video".equals(kind);
    density = activity.getResources().getDisplayMetrics().density;
    FrameLayout root = new FrameLayout(activity);
    root.setBackgroundColor(Color.BLACK);
    remote = new SurfaceViewRenderer(activity);
    local = new SurfaceViewRenderer(activity);
    // The preview's surface is drawn above the remote one.
    local.setZOrderMediaOverlay(true);
    remote.setVisibility(video ? View.VISIBLE : View.GONE);
    local.setVisibility(video ? View.VISIBLE : View.GONE);
    root.addView(remote, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(dp(108), dp(144), Gravity.TOP | Gravity.END);
    corner.setMargins(dp(16), dp(96), dp(16), dp(16));
    root.addView(local, corner);

    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(dp(16), dp(24), dp(16), dp(24));
    column.addView(text(activity, peerName, 24));
    status = text(activity, video ? "视频通话" : "语音通话", 16);
    column.addView(status);
    column.addView(new View(activity), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout toggles = row(activity);
    this.mute = button(activity, toggles, "静音", mute);
    this.speaker = button(activity, toggles, "开启扬声器", speaker);
    // NativeCalls turns the loudspeaker on for video, so its toggle starts selected.
    if (video) selected(this.speaker, true, "关闭扬声器");
    this.camera = video ? button(activity, toggles, "关闭摄像头", camera) : null;
    column.addView(toggles);
    LinearLayout actions = row(activity);
    reconnectButton = button(activity, actions, "核对连接", reconnect);
    reconnectButton.setVisibility(View.GONE);
    button(activity, actions, "隐藏", hide);
    button(activity, actions, "挂断", hangUp).setBackgroundColor(HANG_UP_BACKGROUND);
    column.addView(actions);
    root.addView(column, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    dialog.setContentView(root);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOnCancelListener(ignored -> hide.run());
    dialog.show();
  }

  void show() {
    dialog.show();
  }

  void hide() {
    dialog.hide();
  }

  /** Marks a toggle on or off: selected state, label, and a light (on) or dark (off) background. */
  void selected(Button button, boolean on, String label) {
    button.setSelected(on);
    button.setText(label);
    button.setBackgroundColor(on ? ON_BACKGROUND : OFF_BACKGROUND);
    button.setTextColor(on ? Color.BLACK : Color.WHITE);
  }

  /**
   * Shows the incoming-call dialog: the caller's name, the kind, 接听 (accept) and 拒绝 (reject).
   * It cannot be cancelled, so only a button or the caller's code dismisses it; dismissed runs on
   * every dismissal, after accept or reject.
   */
  static AlertDialog incoming(Activity activity, String callerName, String kind, Runnable accept,
                              Runnable reject, Runnable dismissed) {
    return new AlertDialog.Builder(activity)
        .setTitle(callerName)
        .setMessage("video".equals(kind) ? "视频来电" : "语音来电")
        .setPositiveButton("接听", (ignored, which) -> accept.run())
        .setNegativeButton("拒绝", (ignored, which) -> reject.run())
        .setCancelable(false)
        .setOnDismissListener(ignored -> dismissed.run())
        .show();
  }

  private int dp(int value) {
    return Math.round(value * density);
  }

  private static TextView text(Activity activity, String value, int sp) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(Color.WHITE);
    view.setShadowLayer(4, 0, 0, Color.BLACK);
    return view;
  }

  private static LinearLayout row(Activity activity) {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    return row;
  }

  private Button button(Activity activity, LinearLayout row, String label, Runnable action) {
    Button button = new Button(activity);
    button.setAllCaps(false);
    selected(button, false, label);
    button.setOnClickListener(ignored -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    params.setMargins(dp(4), dp(4), dp(4), dp(4));
    row.addView(button, params);
    return button;
  }
}
