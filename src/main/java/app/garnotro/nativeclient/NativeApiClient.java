/*
 * JSON client of the chat service at one origin. Requests run on a NativeWorkLane with the
 * session's Bearer token and complete on the main thread. Every request belongs to an epoch: a
 * request for an epoch that is no longer current fails without being sent, and a reply that
 * arrives after its epoch ended fails too. Adopting a session, invalidating and clearing start a
 * new epoch; restoring keeps it. The session is persisted through NativeSessionStore, and each
 * reply's Date header feeds the server clock.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

final class NativeApiClient implements AutoCloseable {
    /** A reply with a status other than 2xx; code is the body's "code", or "". */
    static final class ApiException extends Exception {
        final int status;
        final String code;

        ApiException(int status, String code) {
            super("HTTP " + status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    private final String origin;
    private final NativeSessionStore store;
    private final NativeServerClock clock = new NativeServerClock();
    private final NativeWorkLane lane = new NativeWorkLane("native-api", 4);
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Session in use: {token, refreshToken, cookie, expiresAt, user, callCapability}, or null. */
    private JSONObject session;
    /** Refresh token of the saved session, kept even after the session itself expired. */
    private String refreshToken = "";
    private JSONObject capability;
    private long epoch;
    /** Set by detachForCallNotifications: close() then leaves the client running. */
    private boolean detached;
    private boolean closed;

    /** The service origin setting: the system property garnotro.origin. */
    static String serviceOrigin() {
        return System.getProperty("garnotro.origin", "https://service.example");
    }

    NativeApiClient(Context context, String origin) {
        this.origin = origin;
        store = new NativeSessionStore(context, origin);
        JSONObject saved = store.session();
        if (saved != null) {
            refreshToken = saved.optString("refreshToken");
            if (saved.optLong("expiresAt") > System.currentTimeMillis()) {
                session = saved;
                capability = saved.optJSONObject("callCapability");
            }
        }
    }

    String origin() {
        return origin;
    }

    synchronized JSONObject user() {
        return session == null ? null : session.optJSONObject("user");
    }

    synchronized boolean authenticated() {
        return !closed && session != null && !session.optString("token").isEmpty();
    }

    synchronized long epoch() {
        return epoch;
    }

    long serverTimeMillis() {
        return clock.now();
    }

    synchronized JSONObject callCapability() {
        return capability;
    }

    synchronized boolean hasRememberedSession() {
        return !refreshToken.isEmpty();
    }

    CompletableFuture<JSONObject> get(String path, long epoch) {
        return request("GET", path, null, epoch);
    }

    CompletableFuture<JSONObject> post(String path, JSONObject body, long epoch) {
        return request("POST", path, body, epoch);
    }

    CompletableFuture<JSONObject> post(String path, JSONObject body) {
        return request("POST", path, body, epoch());
    }

    CompletableFuture<JSONObject> request(String method, String path, JSONObject body, long epoch) {
        return exchange(method, path, body, epoch, null);
    }

    /**
     * Sends on the lane, then on the main thread checks that the epoch still holds, runs adopt
     * (which may install a session and returns the result) and completes the future.
     */
    private CompletableFuture<JSONObject> exchange(String method, String path, JSONObject body,
                                                   long epoch, Adopt adopt) {
        CompletableFuture<JSONObject> future = new CompletableFuture<>();
        String token;
        synchronized (this) {
            if (closed || epoch != this.epoch) {
                future.completeExceptionally(new IllegalStateException("会话已变更"));
                return future;
            }
            token = session == null ? "" : session.optString("token");
        }
        try {
            lane.execute(() -> {
                Callable<JSONObject> outcome;
                try {
                    JSONObject reply = send(method, path, body, token);
                    outcome = () -> adopt == null ? reply : adopt.apply(reply);
                } catch (Exception error) {
                    outcome = () -> { throw error; };
                }
                Callable<JSONObject> result = outcome;
                main.post(() -> {
                    try {
                        synchronized (this) {
                            if (closed || epoch != this.epoch) throw new IllegalStateException("会话已变更");
                        }
                        future.complete(result.call());
                    } catch (Exception error) {
                        future.completeExceptionally(error);
                    }
                });
            });
        } catch (RejectedExecutionException error) {
            future.completeExceptionally(error);
        }
        return future;
    }

    private interface Adopt {
        JSONObject apply(JSONObject reply) throws Exception;
    }

    private JSONObject send(String method, String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setInstanceFollowRedirects(false);
            try {
                connection.setRequestMethod(method);
            } catch (ProtocolException refused) {
                // HTTP stacks without PATCH send it as POST with the override header.
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", method);
            }
            connection.setRequestProperty("Accept", "application/json");
            if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            clock.observe(connection.getHeaderFieldDate("Date", 0));
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject reply = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (status < 200 || status > 299) throw new ApiException(status, reply.optString("code"));
            JSONObject offered = reply.optJSONObject("callCapability");
            if (offered != null) {
                synchronized (this) {
                    capability = offered;
                    if (session != null && session.optString("token").equals(token)) {
                        session.put("callCapability", offered);
                        store.save(session);
                    }
                }
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws Exception {
        if (input == null) return "";
        try (InputStream stream = input) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int size; (size = stream.read(buffer)) != -1; ) output.write(buffer, 0, size);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /** Installs a session reply; owner, when given, must be the session's user id. */
    private synchronized JSONObject install(JSONObject reply, String owner) throws Exception {
        JSONObject user = reply.optJSONObject("user");
        if (reply.optString("token").isEmpty() || user == null || user.optString("id").isEmpty()
                || owner != null && !owner.equals(user.optString("id"))) {
            throw new IllegalStateException("登录账号不一致");
        }
        session = reply;
        refreshToken = reply.optString("refreshToken", refreshToken);
        session.put("refreshToken", refreshToken);
        capability = reply.optJSONObject("callCapability");
        store.save(session);
        return user;
    }

    /** Takes the session the browser grant opens for owner, in a new epoch. */
    CompletableFuture<JSONObject> adoptBrowserGrant(String grant, String scope, String owner) {
        return exchange("POST", "/api/native/session/grant",
                NativeUi.json("grant", grant, "scope", scope), newEpoch(), reply -> install(reply, owner));
    }

    /** Takes the session the browser grant opens, in a new epoch. */
    CompletableFuture<JSONObject> adoptBrowserSession(String grant) {
        return exchange("POST", "/api/native/session/browser", NativeUi.json("grant", grant),
                newEpoch(), reply -> install(reply, null));
    }

    /** Exchanges the remembered refresh token for a fresh session, keeping the epoch. */
    CompletableFuture<JSONObject> restoreSession() {
        return restore(null, epoch());
    }

    /** As restoreSession, for the web page's expired cookie handle of owner. */
    CompletableFuture<JSONObject> restoreSessionForWeb(String handle, String owner, long epoch) {
        return restore(owner, epoch);
    }

    private CompletableFuture<JSONObject> restore(String owner, long epoch) {
        String remembered;
        synchronized (this) {
            remembered = refreshToken;
        }
        if (remembered.isEmpty()) {
            return CompletableFuture.failedFuture(new IllegalStateException("没有可恢复的会话"));
        }
        return exchange("POST", "/api/native/session/restore",
                NativeUi.json("refreshToken", remembered), epoch, reply -> install(reply, owner));
    }

    /**
     * The session cookie for the WebView, only while epoch and owner still hold and the cookie
     * differs from the expired handle it replaces; null otherwise.
     */
    synchronized String verifiedWebCookie(long epoch, String owner, String handle) {
        JSONObject user = user();
        if (closed || epoch != this.epoch || user == null || !owner.equals(user.optString("id"))) return null;
        String cookie = session.optString("cookie");
        long left = session.optLong("expiresAt") - System.currentTimeMillis();
        if (cookie.equals(handle) || !cookie.matches("chat_session=[A-Za-z0-9_-]{43}") || left <= 0) return null;
        return cookie + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age=" + Math.max(1L, left / 1000L);
    }

    private synchronized long newEpoch() {
        return ++epoch;
    }

    /** Ends the epoch if it is still the current one. */
    synchronized void invalidate(long epoch) {
        if (epoch == this.epoch) this.epoch++;
    }

    /** Forgets the session, saved copy included, and starts a new epoch. */
    synchronized void clearSession() {
        session = null;
        refreshToken = "";
        capability = null;
        store.save(null);
        epoch++;
    }

    /**
     * Hands the client to the call-notification service: true when epoch and owner still hold.
     * It starts a new epoch, and close() then leaves the client running until
     * finishNotificationClient().
     */
    synchronized boolean detachForCallNotifications(long epoch, String owner) {
        JSONObject user = user();
        if (closed || epoch != this.epoch || user == null || !owner.equals(user.optString("id"))) return false;
        detached = true;
        this.epoch++;
        return true;
    }

    void finishNotificationClient() {
        synchronized (this) {
            detached = false;
        }
        close();
    }

    @Override
    public void close() {
        synchronized (this) {
            if (detached || closed) return;
            closed = true;
        }
        lane.shutdownNow();
    }
}
