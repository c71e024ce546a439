/*
 * Stand-in for the real chat service (the server side of the app's API), for tests and the start.
 * One small HTTP server on 127.0.0.1 serving sign-in grants and sessions, calls and their signalling,
 * call notifications as a server-sent event stream, and conversation messages, for several users,
 * with real state kept in memory. Every reply is computed from what was sent.
 */
package app.garnotro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChatServiceStub {
    private static final long SESSION_MS = 60 * 60 * 1000L;
    private static final long NOTIFY_MS = 10 * 60 * 1000L;
    private static final long ICE_CONFIG_MS = 10 * 60 * 1000L;
    private static final long PING_MS = 10 * 1000L;
    private static final String CALLS = "/api/plugins/calls/";

    private static final class ApiError extends RuntimeException {
        final int status;
        final String code;

        ApiError(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    /** A session or notify token: whose it is and until when it holds. */
    private static final class Grantee {
        final String userId;
        long expiresAt;

        Grantee(String userId, long expiresAt) {
            this.userId = userId;
            this.expiresAt = expiresAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final byte[] turnSecret = new byte[32];
    private final Map<String, String> grants = new HashMap<>();
    private final Map<String, Grantee> sessions = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Grantee> notifyTokens = new HashMap<>();
    private final Map<String, JSONObject> calls = new LinkedHashMap<>();
    private final Map<String, JSONArray> conversations = new HashMap<>();
    private final Map<String, JSONObject> messagesByClientId = new HashMap<>();
    private long messageCount;
    private boolean closed;
    private HttpServer server;
    private ExecutorService executor;

    private ChatServiceStub() {
        random.nextBytes(turnSecret);
    }

    public static ChatServiceStub start() throws IOException {
        ChatServiceStub stub = new ChatServiceStub();
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stub.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "chat-service-stub");
            t.setDaemon(true);
            return t;
        });
        stub.server.setExecutor(stub.executor);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized JSONObject call(String id) {
        JSONObject record = calls.get(id);
        try {
            return record == null ? null : new JSONObject(record.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONArray messages(String conversationId) {
        JSONArray list = conversations.get(conversationId);
        try {
            return new JSONArray(list == null ? "[]" : list.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void expireNotifyTokens() {
        long now = System.currentTimeMillis();
        for (Grantee token : notifyTokens.values()) {
            token.expiresAt = Math.min(token.expiresAt, now);
        }
        notifyAll();
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            // A client whose HTTP stack refuses PATCH sends it as POST with this header.
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method.equals("POST") && "PATCH".equals(override)) method = "PATCH";
            String path = ex.getRequestURI().getRawPath();
            if (method.equals("GET") && path.equals("/api/calls/notifications/events")) {
                events(ex);
                return;
            }
            String raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int status = 200;
            JSONObject out;
            try {
                out = route(method, path, bearer(ex), raw);
            } catch (ApiError e) {
                status = e.status;
                out = error(e.code);
            } catch (JSONException e) {
                status = 400;
                out = error("BAD_REQUEST");
            } catch (RuntimeException e) {
                status = 500;
                out = error("INTERNAL");
            }
            reply(ex, status, out);
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, JSONObject out) throws IOException {
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject error(String code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    private static JSONObject parse(String raw) throws JSONException {
        return raw.trim().isEmpty() ? new JSONObject() : new JSONObject(raw);
    }

    private static String decode(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "BAD_REQUEST");
        }
    }

    private static String text(JSONObject body, String key) {
        Object value = body == null ? null : body.opt(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) throw new ApiError(400, "BAD_REQUEST");
        return (String) value;
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String me(String bearer) {
        Grantee session = bearer == null ? null : sessions.get(bearer);
        if (session == null || session.expiresAt <= System.currentTimeMillis()) {
            throw new ApiError(401, "UNAUTHORIZED");
        }
        return session.userId;
    }

    private synchronized JSONObject route(String method, String path, String bearer, String raw)
            throws JSONException {
        boolean post = method.equals("POST");
        if (post && path.equals("/api/native/grants")) {
            String userId = text(parse(raw), "userId");
            String grant = token();
            grants.put(grant, userId);
            return new JSONObject().put("grant", grant).put("scope", "native-session:" + userId);
        }
        if (post && path.equals("/api/native/session/grant")) {
            JSONObject body = parse(raw);
            String userId = grants.get(body.optString("grant"));
            if (userId == null || !("native-session:" + userId).equals(body.optString("scope"))) {
                throw new ApiError(401, "GRANT_INVALID");
            }
            grants.remove(body.optString("grant"));
            return newSession(userId, token());
        }
        if (post && path.equals("/api/native/session/browser")) {
            String userId = grants.remove(parse(raw).optString("grant"));
            if (userId == null) throw new ApiError(401, "GRANT_INVALID");
            return newSession(userId, token());
        }
        if (post && path.equals("/api/native/session/restore")) {
            String refresh = parse(raw).optString("refreshToken");
            String userId = refreshTokens.get(refresh);
            if (userId == null) throw new ApiError(401, "REFRESH_INVALID");
            return newSession(userId, refresh);
        }
        if (post && path.equals("/api/calls/notifications/register")) {
            String me = me(bearer);
            String notify = token();
            long expiresAt = System.currentTimeMillis() + NOTIFY_MS;
            notifyTokens.put(notify, new Grantee(me, expiresAt));
            return new JSONObject().put("callCapability",
                    new JSONObject().put("notifyToken", notify).put("expiresAt", expiresAt));
        }
        if (path.startsWith(CALLS)) {
            String[] parts = path.substring(CALLS.length()).split("/", -1);
            if (parts.length == 1 && post && parts[0].equals("create")) {
                String me = me(bearer);
                return view(create(me, parse(raw), null), me);
            }
            if (parts.length == 1 && method.equals("GET") && parts[0].equals("incoming")) {
                return new JSONObject().put("calls", incoming(me(bearer)));
            }
            if (parts.length == 1 && !parts[0].isEmpty() && method.equals("GET")) {
                String me = me(bearer);
                return view(visible(decode(parts[0]), me), me);
            }
            if (parts.length == 1 && !parts[0].isEmpty() && method.equals("PATCH")) {
                String me = me(bearer);
                JSONObject result = patch(decode(parts[0]), me, parse(raw));
                notifyAll();
                return result;
            }
            if (parts.length == 2 && !parts[0].isEmpty() && parts[1].equals("ice-config")
                    && method.equals("GET")) {
                String me = me(bearer);
                visible(decode(parts[0]), me);
                return iceConfig(me);
            }
        }
        if (post && path.startsWith("/api/conversations/") && path.endsWith("/messages")) {
            String segment = path.substring("/api/conversations/".length(), path.length() - "/messages".length());
            if (!segment.isEmpty() && !segment.contains("/")) {
                String me = me(bearer);
                return message(me, decode(segment), parse(raw));
            }
        }
        throw new ApiError(404, "NOT_FOUND");
    }

    // ---- sign-in

    private JSONObject newSession(String userId, String refresh) throws JSONException {
        String token = token();
        long expiresAt = System.currentTimeMillis() + SESSION_MS;
        sessions.put(token, new Grantee(userId, expiresAt));
        refreshTokens.put(refresh, userId);
        return new JSONObject()
                .put("token", token)
                .put("refreshToken", refresh)
                .put("cookie", "chat_session=" + token())
                .put("expiresAt", expiresAt)
                .put("user", new JSONObject().put("id", userId).put("name", userId));
    }

    // ---- calls

    private JSONObject create(String me, JSONObject body, String pathId) throws JSONException {
        if (body == null) throw new ApiError(400, "BAD_REQUEST");
        String id = pathId != null ? body.optString("id", pathId) : text(body, "id");
        if (pathId != null && !id.equals(pathId)) throw new ApiError(400, "BAD_REQUEST");
        String conversationId = text(body, "conversationId");
        String peerId = text(body, "peerId");
        String kind = text(body, "kind");
        if (!kind.equals("audio") && !kind.equals("video")) throw new ApiError(400, "BAD_REQUEST");
        JSONObject existing = calls.get(id);
        if (existing != null) {
            if (!existing.getString("callerId").equals(me)) throw new ApiError(409, "CALL_CONFLICT");
            return existing;
        }
        JSONObject record = new JSONObject()
                .put("id", id)
                .put("state", "ringing")
                .put("generation", 0L)
                .put("callerIce", new JSONArray())
                .put("calleeIce", new JSONArray())
                .put("restartRequested", false)
                .put("callerId", me)
                .put("callerName", me)
                .put("calleeId", peerId)
                .put("conversationId", conversationId)
                .put("kind", kind)
                .put("heartbeats", new JSONObject());
        calls.put(id, record);
        notifyAll();
        return record;
    }

    private JSONObject visible(String id, String me) throws JSONException {
        JSONObject record = calls.get(id);
        if (record == null || !(me.equals(record.getString("callerId")) || me.equals(record.getString("calleeId")))) {
            throw new ApiError(404, "CALL_NOT_FOUND");
        }
        return record;
    }

    private JSONObject view(JSONObject record, String me) throws JSONException {
        boolean caller = me.equals(record.getString("callerId"));
        JSONObject view = new JSONObject()
                .put("id", record.getString("id"))
                .put("state", record.getString("state"))
                .put("generation", record.getLong("generation"));
        if (record.has("offer")) view.put("offer", new JSONObject(record.getJSONObject("offer").toString()));
        if (record.has("answer")) view.put("answer", new JSONObject(record.getJSONObject("answer").toString()));
        return view.put("ice", new JSONArray(record.getJSONArray(caller ? "calleeIce" : "callerIce").toString()))
                .put("restartRequested", record.getBoolean("restartRequested"))
                .put("callerId", record.getString("callerId"))
                .put("callerName", record.getString("callerName"))
                .put("conversationId", record.getString("conversationId"))
                .put("kind", record.getString("kind"));
    }

    private JSONArray incoming(String me) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject record : calls.values()) {
            if (me.equals(record.getString("calleeId")) && "ringing".equals(record.getString("state"))) {
                list.put(view(record, me));
            }
        }
        return list;
    }

    private JSONObject patch(String id, String me, JSONObject body) throws JSONException {
        String action = body.optString("action");
        boolean ending = action.equals("end") || action.equals("failed") || action.equals("decline");
        if (ending && !calls.containsKey(id) && body.optJSONObject("creation") != null) {
            create(me, body.optJSONObject("creation"), id);
        }
        JSONObject record = visible(id, me);
        boolean caller = me.equals(record.getString("callerId"));
        boolean ended = "ended".equals(record.getString("state"));
        long generation = record.getLong("generation");
        if (ending) {
            if (!ended) record.put("state", "ended").put("endedAction", action);
            return view(record, me);
        }
        switch (action) {
            case "heartbeat":
                record.getJSONObject("heartbeats").put(me, System.currentTimeMillis());
                return view(record, me);
            case "offer": {
                if (!caller) throw new ApiError(403, "FORBIDDEN");
                if (ended) throw new ApiError(409, "CALL_ENDED");
                long wanted = body.getLong("generation");
                JSONObject offer = description(body);
                if (wanted < generation) throw new ApiError(409, "STALE_GENERATION");
                if (wanted > generation) {
                    record.put("generation", wanted).put("restartRequested", false).remove("answer");
                }
                record.put("offer", offer);
                return view(record, me);
            }
            case "answer": {
                if (caller) throw new ApiError(403, "FORBIDDEN");
                if (ended) throw new ApiError(409, "CALL_ENDED");
                long wanted = body.getLong("generation");
                JSONObject answer = description(body);
                if (wanted != generation) throw new ApiError(409, "STALE_GENERATION");
                record.put("answer", answer).put("state", "accepted");
                return view(record, me);
            }
            case "ice": {
                if (ended) throw new ApiError(409, "CALL_ENDED");
                long wanted = body.getLong("generation");
                long seq = body.getLong("seq");
                if (!body.has("candidate") || body.isNull("candidate")) throw new ApiError(400, "BAD_REQUEST");
                JSONArray list = record.getJSONArray(caller ? "callerIce" : "calleeIce");
                boolean known = false;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.getJSONObject(i);
                    known |= entry.getLong("generation") == wanted && entry.getLong("seq") == seq;
                }
                if (!known) {
                    list.put(new JSONObject().put("generation", wanted).put("seq", seq)
                            .put("candidate", body.get("candidate")));
                }
                return view(record, me);
            }
            case "restart-request": {
                if (caller) throw new ApiError(403, "FORBIDDEN");
                if (ended) throw new ApiError(409, "CALL_ENDED");
                if (body.getLong("generation") == generation) record.put("restartRequested", true);
                return view(record, me);
            }
            default:
                throw new ApiError(400, "BAD_REQUEST");
        }
    }

    private static JSONObject description(JSONObject body) throws JSONException {
        JSONObject description = body.optJSONObject("description");
        if (description == null) throw new ApiError(400, "BAD_REQUEST");
        return new JSONObject().put("type", text(description, "type")).put("sdp", text(description, "sdp"));
    }

    private JSONObject iceConfig(String me) throws JSONException {
        long now = System.currentTimeMillis();
        long expiresAt = now + ICE_CONFIG_MS;
        String username = (expiresAt / 1000) + ":" + me;
        String credential;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(turnSecret, "HmacSHA1"));
            credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JSONObject server = new JSONObject()
                .put("urls", new JSONArray().put("turn:127.0.0.1:3478?transport=udp"))
                .put("username", username)
                .put("credential", credential);
        return new JSONObject()
                .put("iceServers", new JSONArray().put(server))
                .put("iceTransportPolicy", "all")
                .put("expiresAt", expiresAt)
                .put("refreshAt", now + ICE_CONFIG_MS / 2)
                .put("relayConfigured", true);
    }

    // ---- messages

    private JSONObject message(String me, String conversationId, JSONObject body) throws JSONException {
        String text = text(body, "body");
        String clientMessageId = text(body, "clientMessageId");
        String key = me + "\n" + conversationId + "\n" + clientMessageId;
        JSONObject message = messagesByClientId.get(key);
        if (message == null) {
            message = new JSONObject()
                    .put("id", "m" + (++messageCount))
                    .put("conversationId", conversationId)
                    .put("clientMessageId", clientMessageId)
                    .put("senderId", me)
                    .put("body", text);
            if (body.opt("replyToId") instanceof String) message.put("replyToId", body.getString("replyToId"));
            messagesByClientId.put(key, message);
            JSONArray list = conversations.get(conversationId);
            if (list == null) conversations.put(conversationId, list = new JSONArray());
            list.put(message);
        }
        return new JSONObject().put("message", message);
    }

    // ---- call notification stream

    private void events(HttpExchange ex) throws IOException, JSONException {
        Grantee token;
        String bearer = bearer(ex);
        synchronized (this) {
            token = bearer == null ? null : notifyTokens.get(bearer);
            if (token == null || token.expiresAt <= System.currentTimeMillis()) token = null;
        }
        if (token == null) {
            reply(ex, 401, error("UNAUTHORIZED"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        String lastIds = null;
        long lastWrite = System.currentTimeMillis();
        try {
            while (true) {
                String out;
                boolean expired = false;
                synchronized (this) {
                    while (true) {
                        if (closed) return;
                        long now = System.currentTimeMillis();
                        if (token.expiresAt <= now) {
                            out = "event: expired\ndata: {}\n\n";
                            expired = true;
                            break;
                        }
                        JSONArray list = incoming(token.userId);
                        List<String> ids = new ArrayList<>();
                        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getString("id"));
                        if (!ids.toString().equals(lastIds)) {
                            lastIds = ids.toString();
                            out = "event: calls\ndata: " + new JSONObject().put("calls", list) + "\n\n";
                            break;
                        }
                        if (now - lastWrite >= PING_MS) {
                            out = ": ping\n\n";
                            break;
                        }
                        wait(Math.max(1, Math.min(lastWrite + PING_MS, token.expiresAt) - now));
                    }
                }
                os.write(out.getBytes(StandardCharsets.UTF_8));
                os.flush();
                lastWrite = System.currentTimeMillis();
                if (expired) return;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // the client went away
        }
    }
}
