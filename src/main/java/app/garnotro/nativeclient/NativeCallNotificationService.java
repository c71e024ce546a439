/*
 * Keeps a foreground service open on a server-sent event stream that is authorised by a
 * short-lived call capability token, and shows a private incoming-call notification with a
 * ringtone while the app is hidden. Static state holds the token, its expiry, the bound client's
 * owner and epoch, and the network callback, all under the class lock: enroll and retryEnrollment
 * bind a client and start the service. renewCapability posts a registration and feeds the new
 * capability back into enroll. planRenewal schedules that renewal on the main handler.
 * onStartCommand queues one receive loop per new token, and that loop posts render or expire back
 * to the main thread.
 */
package app.garnotro.nativeclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeCallNotificationService extends Service {
  private static final String ONLINE = "call-connection-v1";
  private static final String INCOMING = "incoming-calls-v1";
  private static final int ONLINE_ID = 7301;
  private static final int CALL_ID = 7302;
  /**
   * An empty capability means nothing is enrolled; onStartCommand, alive and planRenewal all test
   * for it.
   */
  private static volatile String capability = "";
  /**
   * Expiry in server-clock milliseconds, compared against serverTimeMillis; reset to 0 whenever
   * the capability is cleared.
   */
  private static volatile long expiresAt = 0;
  /**
   * The live service, set in onCreate and cleared in onDestroy only if it still points at that
   * instance.
   */
  private static volatile NativeCallNotificationService current;
  private static volatile boolean appVisible = false;
  private static final Registration registration = new Registration();
  /**
   * Held weakly: once the client is collected, renewCapability and serverTimeMillis find null and
   * fall back or stop.
   */
  private static WeakReference<NativeApiClient> renewalApi = new WeakReference<>(null);
  private static String renewalOwner = "";
  /**
   * An epoch of -1 with an empty owner marks the unbound state that clear restores.
   */
  private static long renewalEpoch = -1;
  private static Context renewalContext;
  private static ConnectivityManager networkManager;
  private static ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Strong reference taken by retainForBackground and dropped by releaseBackgroundClient.
   */
  private static NativeApiClient backgroundApi;
  /**
   * Caches the refresh time per token and expiry pair, so repeated planning does not push the
   * renewal later.
   */
  private final RefreshSchedule refreshSchedule = new RefreshSchedule();

  /** Refreshes halfway to expiry, but never more than one minute before it. */
  static long capabilityRefreshAt(long expiresAt, long now) {
    // Example: 600000 ms left gives min(60000, 300000) = 60000, so refresh one minute before
    // expiry. With 30000 ms left it gives 15000, so refresh at now+15000. An already expired value
    // makes retry 1, expiresAt-1 < now, and the result is now.
    long retry = Math.min(60_000, Math.max(1, (expiresAt - now) / 2));
    return Math.max(now, expiresAt - retry);
  }

  private static long serverTimeMillis() {
    // Uses the bound client's server clock, so comparisons match the server-issued expiresAt; the
    // device clock is used only when no client is held.
    NativeApiClient api = renewalApi.get();
    return api == null ? System.currentTimeMillis() : api.serverTimeMillis();
  }

  /**
   * Succeeds only for the bound client with a still-valid capability, and only if it agrees to
   * detach for the current owner and epoch. The first time, the epoch is re-read after detaching
   * and the registration is rebound with changed=true. That bumps the ticket sequence, so an
   * in-flight register completion is discarded, and renewal is then replanned.
   */
  static synchronized boolean retainForBackground(NativeApiClient api) {
    if (renewalApi.get() != api
        || renewalContext == null
        || capability.isEmpty()
        || expiresAt <= serverTimeMillis()
        || !api.detachForCallNotifications(renewalEpoch, renewalOwner)) {
      return false;
    }
    if (backgroundApi != api) {
      backgroundApi = api;
      renewalEpoch = api.epoch();
      registration.bind(renewalOwner, renewalEpoch, true);
      NativeCallNotificationService service = current;
      if (service != null) service.planRenewal();
    }
    return true;
  }

  private static synchronized void releaseBackgroundClient() {
    NativeApiClient api = backgroundApi;
    backgroundApi = null;
    if (api != null) api.finishNotificationClient();
  }

  /**
   * True only when an owner is already bound and either a different user arrives or the same
   * client reports a new epoch. Example: owner "a", next "a", epochs 3 and 4, same client gives
   * true; a different client with a new epoch gives false.
   */
  static boolean enrollmentIdentityChanged(String owner, String nextOwner, long epoch, long nextEpoch, boolean sameClient) {
    return !owner.isEmpty() && (!owner.equals(nextOwner) || sameClient && epoch != nextEpoch);
  }

  /**
   * A different client offering an equal or earlier-expiring capability for the same owner does
   * not replace a live, valid bound client; only the renewal is replanned. Otherwise the client is
   * bound and its capability adopted. With none available, one is requested from the server.
   */
  static synchronized void enroll(Context context, NativeApiClient api) {
    JSONObject peeked = api.callCapability();
    NativeApiClient active = renewalApi.get();
    JSONObject user = api.user();
    if (peeked != null && user != null && keepCurrentCapability(
        active != null && active.authenticated() && active.epoch() == renewalEpoch,
        active != api,
        user.optString("id").equals(renewalOwner),
        current != null,
        expiresAt,
        peeked.optLong("expiresAt"),
        serverTimeMillis())) {
      // Safe to dereference because keepCurrentCapability required current != null under the same
      // lock.
      current.planRenewal();
      return;
    }
    if (!bindClient(context, api)) return;
    JSONObject capability = api.callCapability();
    if (capability == null) {
      renewCapability();
      return;
    }
    String nextCapability = capability.optString("notifyToken");
    long nextExpiresAt = capability.optLong("expiresAt");
    // A changed token or expiry clears a failed-registration wait, since planRenewal schedules
    // nothing while the registration is blocked.
    if (!nextCapability.equals(NativeCallNotificationService.capability) || nextExpiresAt != expiresAt) registration.retry();
    // Starts or refreshes the foreground service; this is a no-op if the same token is already
    // running.
    enroll(context, nextCapability, nextExpiresAt);
    NativeCallNotificationService service = current;
    if (service != null) service.planRenewal();
  }

  /**
   * Clears any failed-registration wait and asks the server for a fresh capability at once.
   */
  static synchronized void retryEnrollment(Context context, NativeApiClient api) {
    if (!bindClient(context, api)) return;
    registration.retry();
    renewCapability();
  }

  /**
   * Rejects unauthenticated or anonymous clients. A changed identity clears everything first,
   * which stops the service. A different background client is released, and the registration is
   * rebound with changed set whenever the client object differs, which invalidates outstanding
   * tickets.
   */
  private static boolean bindClient(Context context, NativeApiClient api) {
    JSONObject user = api.user();
    if (!api.authenticated() || user == null || user.optString("id").isEmpty()) return false;
    String nextOwner = user.optString("id");
    long nextEpoch = api.epoch();
    if (enrollmentIdentityChanged(renewalOwner, nextOwner, renewalEpoch, nextEpoch, renewalApi.get() == api)) {
      clear(context);
    }
    if (backgroundApi != null && backgroundApi != api) releaseBackgroundClient();
    registration.bind(nextOwner, nextEpoch, renewalApi.get() != api);
    renewalApi = new WeakReference<>(api);
    renewalOwner = nextOwner;
    renewalEpoch = nextEpoch;
    renewalContext = context.getApplicationContext();
    watchNetwork();
    return true;
  }

  /**
   * Registers at most one default-network callback per bound session. If registration throws, the
   * fields stay null, so a later bind tries again.
   */
  private static synchronized void watchNetwork() {
    if (networkCallback != null || renewalContext == null) return;
    ConnectivityManager manager = renewalContext.getSystemService(ConnectivityManager.class);
    if (manager == null) return;
    ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
        // The callback runs on a system thread, so it takes the same class lock as the static
        // methods; it retries only after a failed registration.
        synchronized (NativeCallNotificationService.class) {
          if (registration.waiting()) {
            registration.retry();
            renewCapability();
          }
        }
      }
    };
    try {
      manager.registerDefaultNetworkCallback(callback);
      networkManager = manager;
      networkCallback = callback;
    } catch (RuntimeException ignored) { }
  }

  /**
   * registration.begin returns -1 while a request is in flight or a failure awaits retry, so at
   * most one register call is outstanding. The completion re-checks owner and epoch because the
   * binding can change while the request runs.
   */
  private static synchronized void renewCapability() {
    NativeApiClient api = renewalApi.get();
    String owner = renewalOwner;
    long epoch = renewalEpoch;
    if (api == null || !api.authenticated() || api.epoch() != epoch || api.user() == null || !owner.equals(api.user().optString("id"))) return;
    long ticket = registration.begin();
    if (ticket < 0) return;
    api.post("/api/calls/notifications/register", new JSONObject()).whenComplete((ignored, error) -> {
      synchronized (NativeCallNotificationService.class) {
        if (renewalApi.get() != api || !owner.equals(renewalOwner) || epoch != renewalEpoch || api.epoch() != epoch || api.user() == null || !owner.equals(api.user().optString("id"))) return;
        JSONObject capability = api.callCapability();
        // Success also requires the returned capability to expire after server now.
        boolean succeeded = error == null && capability != null && capability.optLong("expiresAt") > serverTimeMillis();
        if (!registration.complete(ticket, succeeded)) return;
        // Re-enters the class lock, which is reentrant, to adopt the new token and restart or
        // replan the service.
        if (succeeded) enroll(renewalContext, api);
      }
    });
  }

  /**
   * Any pending renewal is cancelled first. The new runnable captures token and expiry, so it
   * fires only if both are unchanged and this is still the current service.
   */
  private void planRenewal() {
    if (renewal != null) {
      handler.removeCallbacks(renewal);
      renewal = null;
    }
    if (registration.blocked() || capability.isEmpty()) return;
    long captured = expiresAt;
    String token = capability;
    long now = serverTimeMillis();
    // Example: planned at now=0 with expiry 600000, the result is 540000; replanned at now=500000
    // it stays 540000 instead of a freshly computed 550000.
    long refreshAt = refreshSchedule.at(token, captured, now);
    renewal = () -> {
      if (current == this && token.equals(capability) && captured == expiresAt) renewCapability();
    };
    handler.postDelayed(renewal, Math.max(0, refreshAt - now));
  }
  /**
   * render, expire, clearRing from visible, and the renewal runnable all run on the main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One thread, so receive loops run one after another; a new token's loop starts once the old one
   * exits.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  private Runnable renewal;
  /**
   * Volatile because the main thread reads it to disconnect, which unblocks a read in progress.
   */
  private volatile HttpURLConnection connection;
  private volatile boolean stopped;
  /**
   * Token whose receive loop was last queued.
   */
  private String running = "";
  /**
   * Call id of the notification currently shown.
   */
  private String ringing = "";
  private Ringtone ringtone;

  static synchronized void enroll(Context context, String token, long expires) {
    // Accepts only 16 to 512 URL-safe characters and a future expiry; a duplicate with a running
    // service is ignored.
    if (token == null || !token.matches("[A-Za-z0-9_-]{16,512}") || expires <= serverTimeMillis()) return;
    if (capability.equals(token) && expiresAt == expires && current != null) return;
    capability = token;
    expiresAt = expires;
    try {
      context.startForegroundService(new Intent(context, NativeCallNotificationService.class));
    } catch (RuntimeException ignored) {
      // Rolls back if the foreground start is refused, so nothing appears enrolled.
      capability = "";
      expiresAt = 0;
    }
  }

  static synchronized void clear(Context context) {
    releaseBackgroundClient();
    registration.clear();
    renewalApi = new WeakReference<>(null);
    renewalOwner = "";
    renewalEpoch = -1;
    renewalContext = null;
    ConnectivityManager manager = networkManager;
    if (manager != null && networkCallback != null) {
      try {
        manager.unregisterNetworkCallback(networkCallback);
      } catch (RuntimeException ignored) { }
    }
    networkManager = null;
    networkCallback = null;
    capability = "";
    expiresAt = 0;
    // Stopping the service runs onDestroy, which closes the stream and cancels any ring.
    context.stopService(new Intent(context, NativeCallNotificationService.class));
  }

  static void visible(boolean visible) {
    appVisible = visible;
    NativeCallNotificationService service = current;
    // Becoming visible cancels the ring on the main thread; becoming hidden waits for the next
    // event to render.
    if (visible && service != null) service.handler.post(service::clearRing);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    current = this;
    NotificationManager manager = getSystemService(NotificationManager.class);
    // The call channel has no sound because the ringtone is played manually in render.
    NotificationChannel persistent = new NotificationChannel(ONLINE, "来电连接", NotificationManager.IMPORTANCE_LOW);
    persistent.setShowBadge(false);
    manager.createNotificationChannel(persistent);
    NotificationChannel calls = new NotificationChannel(INCOMING, "聊天来电", NotificationManager.IMPORTANCE_HIGH);
    calls.setSound(null, null);
    manager.createNotificationChannel(calls);
    var notification = new Notification.Builder(this, ONLINE)
        .setSmallIcon(R.drawable.app_icon)
        .setContentTitle(getString(R.string.app_name))
        .setContentText("来电接收连接已开启")
        .setContentIntent(open())
        .setOngoing(true)
        .build();
    // From API 34 a foreground service type must be passed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(ONLINE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    } else {
      startForeground(ONLINE_ID, notification);
    }
  }

  private PendingIntent open() {
    // Request code 0 with the same intent and FLAG_UPDATE_CURRENT lets both notifications share
    // one PendingIntent.
    return PendingIntent.getActivity(this, 0, new Intent(this, NativeFullUIActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String token = capability;
    // START_NOT_STICKY means the system does not restart the service; only enroll starts it again.
    if (token.isEmpty() || expiresAt <= serverTimeMillis()) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (token.equals(running)) {
      planRenewal();
      return START_NOT_STICKY;
    }
    running = token;
    HttpURLConnection previous = connection;
    // Disconnecting unblocks the old loop's read so it notices its token is stale and exits.
    if (previous != null) previous.disconnect();
    executor.execute(() -> receive(token));
    planRenewal();
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private boolean alive(String token) {
    return !stopped && token.equals(capability) && expiresAt > serverTimeMillis();
  }

  /**
   * Reads character by character: LF ends a line and CR is dropped. A final unterminated line is
   * returned, and null signals end of stream.
   */
  private static String line(BufferedReader reader) throws IOException {
    StringBuilder value = new StringBuilder();
    int next;
    while ((next = reader.read()) != -1) {
      if (next == '\n') return value.toString();
      if (next != '\r') value.append((char) next);
    }
    return value.length() == 0 ? null : value.toString();
  }

  private void receive(String token) {
    // Backoff runs 1, 2, 4, 8 and then 15 seconds between reconnects, and resets after each
    // successful handshake.
    int delay = 1000;
    while (alive(token)) {
      HttpURLConnection opened = null;
      try {
        opened = (HttpURLConnection) new URL(NativeApiClient.serviceOrigin() + "/api/calls/notifications/events").openConnection();
        connection = opened;
        opened.setConnectTimeout(10_000);
        // A stream silent for 25 s throws a timeout, which is caught and leads to a reconnect.
        opened.setReadTimeout(25_000);
        // A redirect then yields a 3xx status, which is treated as unavailable and retried.
        opened.setInstanceFollowRedirects(false);
        opened.setRequestProperty("Authorization", "Bearer " + token);
        opened.setRequestProperty("Accept", "text/event-stream");
        int status = opened.getResponseCode();
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
          expire(token);
          return;
        }
        // String.valueOf turns a missing content type into "null", which fails the check.
        if (status != HttpURLConnection.HTTP_OK || !String.valueOf(opened.getContentType()).startsWith("text/event-stream")) {
          throw new IOException("unavailable");
        }
        delay = 1000;
        // Server-sent events: "event:" and "data:" lines, dispatched on a blank line.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(opened.getInputStream(), StandardCharsets.UTF_8))) {
          String event = "";
          String data = "";
          String read;
          // alive is tested on every line, so a replaced token ends the loop promptly.
          while (alive(token) && (read = line(reader)) != null) {
            if (read.isEmpty()) {
              if (event.equals("expired")) {
                expire(token);
                return;
              }
              if (event.equals("calls") && !data.isEmpty()) {
                // Only the first call is rendered; a missing array renders null, which clears the
                // ring. Bad JSON throws into the outer catch and a reconnect.
                JSONArray calls = new JSONObject(data).optJSONArray("calls");
                final JSONObject call = calls == null ? null : calls.optJSONObject(0);
                handler.post(() -> { if (alive(token)) render(call); });
              }
              event = "";
              data = "";
            } else if (read.startsWith("event:")) {
              event = read.substring(6).trim();
            } else if (read.startsWith("data:")) {
              // Multiple data lines are joined without a separator after trimming.
              data += read.substring(5).trim();
            }
          }
        }
      } catch (Exception ignored) {
      } finally {
        if (opened != null) opened.disconnect();
        // Clears the shared field only if it still points here, leaving a newer connection alone.
        if (connection == opened) connection = null;
      }
      if (!alive(token)) break;
      try {
        Thread.sleep(delay);
      } catch (InterruptedException ignored) {
        // The interrupt from shutdownNow ends the loop.
        Thread.currentThread().interrupt();
        break;
      }
      delay = Math.min(15_000, delay * 2);
    }
    // Every exit expires its own token; expire ignores a token that has already been replaced.
    expire(token);
  }

  private void expire(String token) {
    // Runs on the main thread and compares against the current capability under the class lock
    // that renewal adopts under, so a stale loop cannot wipe a newer token.
    handler.post(() -> {
      synchronized (NativeCallNotificationService.class) {
        if (!token.equals(capability)) return;
        capability = "";
        expiresAt = 0;
      }
      clearRing();
      stopSelf();
    });
  }

  private void render(JSONObject call) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    // The ring is cleared when the app is visible, the call is absent or notifications are off. A
    // missing state counts as ringing, while any other state clears it.
    if (appVisible || call == null || !manager.areNotificationsEnabled()) {
      clearRing();
      return;
    }
    String id = call.optString("id");
    if (id.isEmpty() || !"ringing".equals(call.optString("state", "ringing"))) {
      clearRing();
      return;
    }
    if (!id.equals(ringing)) {
      // A new call id stops the previous ringtone so it restarts for this call.
      clearRing();
      ringing = id;
    }
    // Control characters are stripped from the caller name before display.
    String name = call.optString("callerName", "联系人").replaceAll("[\\p{Cntrl}]", "");
    // Lock-screen version without the caller name.
    var publicVersion = new Notification.Builder(this, INCOMING)
        .setSmallIcon(R.drawable.app_icon)
        .setContentTitle("聊天来电")
        .setContentText("打开应用查看")
        .build();
    var incoming = new Notification.Builder(this, INCOMING)
        .setSmallIcon(R.drawable.app_icon)
        .setContentTitle(name + "来电")
        .setContentText("点击打开聊天接听")
        .setContentIntent(open())
        .setPublicVersion(publicVersion)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setCategory(Notification.CATEGORY_CALL)
        .setOnlyAlertOnce(true)
        .build();
    try {
      manager.notify(CALL_ID, incoming);
    } catch (SecurityException ignored) {
      clearRing();
      return;
    }
    NotificationChannel channel = manager.getNotificationChannel(INCOMING);
    // Sound plays only on a default-or-higher channel with no Do Not Disturb filter and nothing
    // already playing, so repeated events for one call keep a single ringtone.
    if (channel == null || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT) return;
    if (manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) return;
    if (ringtone != null) return;
    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
    if (ringtone == null) return;
    ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
    // Looping exists only from API 28; earlier versions play once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
    ringtone.play();
  }

  private void stopSound() {
    if (ringtone == null) return;
    try { ringtone.stop(); } catch (RuntimeException ignored) { }
    ringtone = null;
  }

  private void clearRing() {
    getSystemService(NotificationManager.class).cancel(CALL_ID);
    stopSound();
    ringing = "";
  }

  @Override
  public void onDestroy() {
    // stopped makes alive false, disconnecting unblocks the reader, shutdownNow interrupts a
    // sleep, and removing callbacks drops pending renewals and renders.
    stopped = true;
    HttpURLConnection value = connection;
    if (value != null) value.disconnect();
    executor.shutdownNow();
    handler.removeCallbacksAndMessages(null);
    clearRing();
    if (current == this) {
      current = null;
      releaseBackgroundClient();
    }
    stopForeground(STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  /**
   * Example: current expiry 1000, candidate 900, now 500 gives true; a candidate of 1100 gives
   * false, so the later one is adopted.
   */
  static boolean keepCurrentCapability(boolean renewalValid, boolean clientChanged, boolean ownerMatches, boolean active, long currentExpiresAt, long candidateExpiresAt, long now) {
    return renewalValid
        && clientChanged
        && ownerMatches
        && active
        && currentExpiresAt > now
        && candidateExpiresAt > now
        && candidateExpiresAt <= currentExpiresAt;
  }

  /** Tracks the in-flight capability registration for the bound owner and epoch. */
  static final class Registration {
    private String owner = "";
    private long epoch = -1;
    /**
     * Ticket counter; each bump invalidates outstanding tickets.
     */
    private long sequence;
    /**
     * A register request is in flight.
     */
    private boolean active;
    /**
     * The last request failed; begin refuses until retry, rebind or clear.
     */
    private boolean waiting;

    synchronized void bind(String nextOwner, long nextEpoch, boolean changed) {
      // Same identity without a forced change keeps any in-flight ticket.
      if (!changed && owner.equals(nextOwner) && epoch == nextEpoch) return;
      owner = nextOwner;
      epoch = nextEpoch;
      sequence++;
      active = false;
      waiting = false;
    }

    synchronized long begin() {
      // -1 means no request may start now.
      if (active || waiting) return -1;
      active = true;
      return ++sequence;
    }

    synchronized boolean complete(long ticket, boolean succeeded) {
      // Only the latest ticket of an active request counts; a failure sets waiting.
      if (!active || ticket != sequence) return false;
      active = false;
      waiting = !succeeded;
      return true;
    }

    synchronized void retry() {
      // Never cancels an in-flight request.
      if (!active) waiting = false;
    }

    synchronized boolean blocked() {
      return active || waiting;
    }

    synchronized boolean waiting() {
      return waiting;
    }

    synchronized void clear() {
      sequence++;
      owner = "";
      epoch = -1;
      active = false;
      waiting = false;
    }
  }

  /**
   * Returns the cached refresh time until the token or expiry changes.
   */
  static final class RefreshSchedule {
    private String token = "";
    private long expiresAt;
    private long at;

    synchronized long at(String token, long expiresAt, long now) {
      if (!token.equals(this.token) || this.expiresAt != expiresAt) {
        this.token = token;
        this.expiresAt = expiresAt;
        at = capabilityRefreshAt(expiresAt, now);
      }
      return at;
    }
  }
}
