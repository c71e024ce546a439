/*
 * Keeps the app in the foreground for the duration of a call, with an ongoing-call notification
 * of type microphone (plus camera for video), so the system keeps the media running while the
 * app is hidden. begin() records the call id and its failure runnable under the class lock and
 * starts the service; onStartCommand goes foreground for the call in the intent, and if the
 * system refuses it runs that call's failure runnable and stops. finish(id) forgets the call and
 * stops the service only if it is foreground for that same id, so a newer call is left alone.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class NativeOngoingCallService extends Service {
  private static final String CHANNEL = "ongoing-call-v1";
  private static final int NOTIFICATION_ID = 7303;
  private static final String EXTRA_ID = "id";
  private static final String EXTRA_KIND = "kind";
  /** The call begin() was last given and not yet finished, or empty; guarded by the class lock. */
  private static String active = "";
  /** The failure runnable of the active call. */
  private static Runnable activeFailed;
  /**
   * The live service, set in onStartCommand and cleared in onDestroy only if it still points at
   * that instance.
   */
  private static volatile NativeOngoingCallService current;
  /** The call this instance is foreground for, and the start that made it so; class lock. */
  private String running = "";
  private int runningStart;

  /**
   * Starts the service for call id; a synchronous refusal (e.g. a background start) is thrown
   * to the caller after the call is forgotten. failed runs on the main thread if the service later
   * cannot go foreground.
   */
  static void begin(Activity activity, String id, String kind, Runnable failed) {
    synchronized (NativeOngoingCallService.class) {
      active = id;
      activeFailed = failed;
    }
    try {
      activity.startForegroundService(new Intent(activity, NativeOngoingCallService.class)
          .putExtra(EXTRA_ID, id).putExtra(EXTRA_KIND, kind));
    } catch (RuntimeException refused) {
      forget(id);
      throw refused;
    }
  }

  /**
   * Stops the service if it is foreground for call id. stopSelf with the start id of that call
   * keeps the service alive if a newer begin has already queued another start.
   */
  static void finish(String id) {
    NativeOngoingCallService service;
    int start;
    synchronized (NativeOngoingCallService.class) {
      forget(id);
      service = current;
      if (service == null || !service.running.equals(id)) return;
      service.running = "";
      start = service.runningStart;
    }
    service.stopSelf(start);
  }

  private static synchronized void forget(String id) {
    if (active.equals(id)) {
      active = "";
      activeFailed = null;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String id = intent == null ? null : intent.getStringExtra(EXTRA_ID);
    boolean video = intent != null && "video".equals(intent.getStringExtra(EXTRA_KIND));
    current = this;
    // Every start through startForegroundService must reach startForeground, even a stale one.
    try {
      foreground(video);
    } catch (RuntimeException refused) {
      Runnable failed;
      synchronized (NativeOngoingCallService.class) {
        failed = id != null && id.equals(active) ? activeFailed : null;
        if (id != null) forget(id);
      }
      stopSelf(startId);
      if (failed != null) failed.run();
      return START_NOT_STICKY;
    }
    synchronized (NativeOngoingCallService.class) {
      if (id != null && id.equals(active)) {
        running = id;
        runningStart = startId;
        return START_NOT_STICKY;
      }
      // The call was finished before its start arrived: stop, unless a call is running here or a
      // newer start is queued.
      if (!running.isEmpty()) return START_NOT_STICKY;
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  private void foreground(boolean video) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "进行中的通话", NotificationManager.IMPORTANCE_LOW));
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, NativeFullUIActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.app_icon)
        .setContentTitle(getString(R.string.app_name))
        .setContentText("通话进行中")
        .setContentIntent(open)
        .setCategory(Notification.CATEGORY_CALL)
        .setOngoing(true)
        .build();
    // The microphone and camera types exist from API 30.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
      if (video) type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
      startForeground(NOTIFICATION_ID, notification, type);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    synchronized (NativeOngoingCallService.class) {
      if (current == this) current = null;
      running = "";
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
