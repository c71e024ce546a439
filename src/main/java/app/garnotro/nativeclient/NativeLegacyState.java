/*
 * Tracks which account has a confirmed session and keeps it in step with the account the UI
 * expects, then resends that account's locally pending messages in the background. expect() sets
 * the expected owner; adopt, adoptBrowserGrant and restoreRemembered set owner only after the API
 * user id matches, and then refresh the pending-count description and start recovery. Store reads
 * and writes go through the disk lane, while the recovery fields are only touched inside
 * runOnUiThread callbacks. Each asynchronous result is rechecked against the owner and the API
 * epoch captured when it began, so work from a logged-out or switched account is dropped. close()
 * ends everything and leaves the instance inert.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Private ownership and recovery runtime. */
final class NativeLegacyState implements AutoCloseable {
    private final Activity activity;
    private final NativeApiClient api;
    private final NativeMessageStore messages;
    private final NativeDraftStore drafts;
    private final NativeOperationJournal journal;
    /**
     * Every store read, write and close in this class is submitted to this lane instead of running
     * on the calling thread.
     */
    private final NativeWorkLane disk = new NativeWorkLane("native-private-io", 1);
    /**
     * Guards refresh() so at most one pending-count read is queued at a time; it is set by
     * compareAndSet and cleared when the read ends or is rejected.
     */
    private final AtomicBoolean refreshQueued = new AtomicBoolean();
    /**
     * Account whose session has been confirmed; empty means none. It is only ever set to a value
     * equal to expectedOwner.
     */
    private volatile String owner = "";
    /**
     * JSON string with the pending message and journal counts, or an unavailable marker, for the
     * confirmed owner.
     */
    private volatile String description = "";
    private volatile String expectedOwner = "";
    /**
     * In-flight browser grant adoption; while it is non-null no new transfer starts and
     * needsBrowserTransfer() returns false.
     */
    private volatile CompletableFuture<JSONObject> browserTransfer;
    /**
     * API epoch the current transfer started in, invalidated if the transfer is cancelled, fails
     * or turns out stale.
     */
    private long browserTransferEpoch;
    private volatile boolean closed;
    /**
     * True while restoreSession() is in flight, so a second restore is not started.
     */
    private volatile boolean restoring;
    /**
     * With lastRestoreAt, limits restores for one owner to one per 30 seconds of elapsed realtime.
     */
    private String lastRestoreOwner = "";
    private long lastRestoreAt;

    NativeLegacyState(Activity activity) {
        this.activity = activity;
        api = new NativeApiClient(activity, NativeApiClient.serviceOrigin());
        messages = new NativeMessageStore(activity, NativeApiClient.serviceOrigin());
        drafts = new NativeDraftStore(activity, NativeApiClient.serviceOrigin());
        journal = new NativeOperationJournal(activity, NativeApiClient.serviceOrigin());
    }

    /**
     * Both fields are read before browserTransfer is cleared, so the completion callback sees a
     * different future and returns without touching state, and the epoch the transfer began in is
     * still known for invalidation.
     */
    private void cancelBrowserTransfer() {
        CompletableFuture<JSONObject> pending = browserTransfer;
        long epoch = browserTransferEpoch;
        browserTransfer = null;
        if (pending != null) {
            pending.cancel(true);
            api.invalidate(epoch);
        }
    }

    /**
     * True only for an expected, non-empty account that is not already active, and only when no
     * session is remembered or the API user is a different account. Example: expected "a" with API
     * user "b" gives true; expected "a" with API user "a" and a remembered session gives false.
     */
    boolean needsBrowserTransfer(String selectedOwner) {
        if (closed || restoring || browserTransfer != null || selectedOwner == null
                || !selectedOwner.equals(expectedOwner) || selectedOwner.isEmpty()
                || activeOwner(selectedOwner)) return false;
        JSONObject user = api.user();
        return !api.hasRememberedSession()
                || user != null && !selectedOwner.equals(user.optString("id"));
    }

    void adoptBrowserGrant(String grant, String scope, String selectedOwner,
                           Runnable ready) {
        if (closed || !selectedOwner.equals(expectedOwner) || browserTransfer != null) return;
        CompletableFuture<JSONObject> pending =
                api.adoptBrowserGrant(grant, scope, selectedOwner);
        // The future is stored before the epoch is read, so a cancel between these lines still
        // finds the transfer.
        browserTransfer = pending;
        long epoch = api.epoch();
        browserTransferEpoch = epoch;
        pending.whenComplete((user, error) -> {
            // A cancelled or superseded transfer no longer equals browserTransfer and is ignored.
            if (browserTransfer != pending) return;
            browserTransfer = null;
            // Success needs the account to still be expected and the API user id to equal it;
            // anything else falls through to invalidation.
            if (!closed && selectedOwner.equals(expectedOwner) && error == null
                    && api.user() != null && selectedOwner.equals(api.user().optString("id"))) {
                owner = selectedOwner;
                description = "";
                refresh();
                retryPending();
                ready.run();
            } else {
                // A failed or stale transfer invalidates the epoch it started in.
                api.invalidate(epoch);
            }
        });
    }

    boolean authenticated() {
        return api.authenticated();
    }

    NativeApiClient api() {
        return api;
    }

    /**
     * Null is treated as no selection. A confirmed owner survives only if it equals the new
     * expectation.
     */
    void expect(String selectedOwner) {
        if (selectedOwner == null) selectedOwner = "";
        boolean changed = !selectedOwner.equals(expectedOwner);
        if (changed) cancelBrowserTransfer();
        expectedOwner = selectedOwner;
        if (!expectedOwner.equals(owner)) {
            owner = "";
            description = "";
        }
        // Only a change of the selected account stops running recovery.
        if (changed) invalidateRecovery();
    }

    /**
     * Active means not closed, expected, non-empty, equal to the confirmed owner, and the API is
     * authenticated as that same user id.
     */
    boolean activeOwner(String selectedOwner) {
        if (closed || !expectedOwner.equals(selectedOwner) || selectedOwner == null
                || selectedOwner.isEmpty() || !selectedOwner.equals(owner)
                || !api.authenticated()) return false;
        JSONObject user = api.user();
        return user != null && selectedOwner.equals(user.optString("id"))
                && selectedOwner.equals(owner);
    }

    /** Parse and verify the stored cookie without blocking the UI. */
    void readRememberedCookie(Consumer<String> consumer) {
        // Runs on the disk lane. The fresh-cookie path hands its result over on the UI thread; the
        // restore path calls the consumer from the completion of restoreSessionForWeb.
        disk.execute(() -> {
            String cookie = "";
            String webCookie = null;
            long expires = 0L;
            String rememberedOwner = "";
            try {
                JSONObject saved = new NativeSessionStore(activity,
                        NativeApiClient.serviceOrigin()).session();
                if (saved != null) {
                    cookie = saved.optString("cookie");
                    expires = saved.optLong("expiresAt");
                    JSONObject user = saved.optJSONObject("user");
                    if (user != null) rememberedOwner = user.optString("id");
                    // A cookie is used only while unexpired and only in the exact name plus
                    // 43-character token form; any read or parse error leaves webCookie null.
                    if (expires > System.currentTimeMillis()
                            && cookie.matches("chat_session=[A-Za-z0-9_-]{43}")) {
                        // Max-Age is the remaining lifetime in whole seconds, at least 1: an
                        // expiry 90,500 ms ahead gives Max-Age=90.
                        long seconds = Math.max(1L,
                                (expires - System.currentTimeMillis()) / 1000L);
                        webCookie = cookie + "; Path=/; Secure; HttpOnly; SameSite=Strict; Max-Age="
                                + seconds;
                    }
                }
            } catch (Exception ignored) {
            }
            // Restoring needs an expired but well-formed cookie, a remembered owner id and a
            // remembered API session; with nothing saved, cookie stays empty and fails the
            // pattern.
            if (webCookie == null
                    && expires <= System.currentTimeMillis()
                    && cookie.matches("chat_session=[A-Za-z0-9_-]{43}")
                    && !rememberedOwner.isEmpty() && api.hasRememberedSession()) {
                // The stored cookie has expired: restore the remembered session
                // and hand over only a cookie verified for this owner.
                long epoch = api.epoch();
                String owner = rememberedOwner;
                String handle = cookie;
                api.restoreSessionForWeb(handle, rememberedOwner, epoch).whenComplete((user, error) -> {
                    if (closed) return;
                    String restored = error == null
                            ? api.verifiedWebCookie(epoch, owner, handle) : null;
                    if (!closed) consumer.accept(restored);
                });
                return;
            }
            // Null when no usable cookie was found.
            String saved = webCookie;
            activity.runOnUiThread(() -> {
                if (!closed) consumer.accept(saved);
            });
        });
    }

    /**
     * Unlike adoptBrowserGrant, nothing tracks this request, so a later call does not cancel it;
     * only the owner and user-id checks in the callback guard it.
     */
    void adopt(String grant, String selectedOwner, Runnable ready) {
        api.adoptBrowserSession(grant).whenComplete((user, error) -> {
            if (closed || !selectedOwner.equals(expectedOwner) || error != null
                    || api.user() == null
                    || !selectedOwner.equals(api.user().optString("id"))) return;
            owner = selectedOwner;
            description = "";
            refresh();
            retryPending();
            ready.run();
        });
    }

    /** Reopen the remembered session for the expected account. */
    void restoreRemembered(String selectedOwner, Runnable ready) {
        if (closed || !selectedOwner.equals(expectedOwner) || selectedOwner.isEmpty()) return;
        if (activeOwner(selectedOwner)) {
            ready.run();
            return;
        }
        // The API already holds the selected user, so it is confirmed without a network restore.
        JSONObject current = api.user();
        if (current != null && selectedOwner.equals(current.optString("id"))) {
            owner = selectedOwner;
            description = "";
            refresh();
            retryPending();
            ready.run();
            return;
        }
        if (restoring || !api.hasRememberedSession()) return;
        long now = SystemClock.elapsedRealtime();
        // Example: a restore for "a" at 10,000 ms blocks another for "a" at 25,000 ms (15,000 <
        // 30,000) but not at 40,001 ms; a different account is not throttled.
        if (selectedOwner.equals(lastRestoreOwner) && now - lastRestoreAt < 30_000L) return;
        lastRestoreOwner = selectedOwner;
        lastRestoreAt = now;
        restoring = true;
        // The epoch is captured so a result arriving after logout or invalidation is dropped.
        long epoch = api.epoch();
        api.restoreSession().whenComplete((user, error) -> {
            // Cleared on every outcome so a later call can try again.
            restoring = false;
            if (closed || epoch != api.epoch()
                    || !selectedOwner.equals(expectedOwner) || error != null) return;
            JSONObject restored = api.user();
            if (restored == null || !selectedOwner.equals(restored.optString("id"))) return;
            owner = selectedOwner;
            description = "";
            refresh();
            retryPending();
            ready.run();
        });
    }

    /**
     * Skipped when closed or unauthenticated; the same holds for retryNotifications().
     */
    void enrollNotifications() {
        if (!closed && authenticated()) {
            NativeCallNotificationService.enroll(activity, api);
        }
    }

    void retryNotifications() {
        if (!closed && authenticated()) {
            NativeCallNotificationService.retryEnrollment(activity, api);
        }
    }

    /**
     * The transfer is cancelled and recovery invalidated before the session is cleared, so
     * callbacks still in flight fail their owner checks.
     */
    void logout() {
        cancelBrowserTransfer();
        expectedOwner = "";
        owner = "";
        description = "";
        invalidateRecovery();
        api.clearSession();
    }

    String pendingDescription() {
        return description;
    }

    void refreshPending() {
        refresh();
    }

    private void describe(String selectedOwner, long epoch, String json) {
        activity.runOnUiThread(() -> {
            // A queued count may complete after logout or account switch. It must
            // not label a newly authenticated account as having old pending work.
            if (recoveryCurrent(selectedOwner, epoch)) description = json;
        });
    }

    /**
     * The owner is captured once; the queued read and its result are tied to that owner and the
     * current API epoch.
     */
    private void refresh() {
        String selectedOwner = owner;
        if (selectedOwner.isEmpty() || closed || !refreshQueued.compareAndSet(false, true)) return;
        long epoch = api.epoch();
        // Stale before anything is queued: the flag is released so a later refresh can run.
        if (!recoveryCurrent(selectedOwner, epoch)) {
            refreshQueued.set(false);
            return;
        }
        try {
            disk.execute(() -> {
                try {
                    // Skip the read once this owner or epoch is no longer current.
                    if (!recoveryCurrent(selectedOwner, epoch)) return;
                    try {
                        // Counts are the lengths of the pending message rows and pending journal
                        // rows for this owner.
                        int messageCount = messages.pending(selectedOwner).length();
                        int businessCount = journal.pending(selectedOwner).length();
                        describe(selectedOwner, epoch, NativeUi.json("messages",
                                messageCount, "business", businessCount).toString());
                    } catch (Exception ignored) {
                        describe(selectedOwner, epoch,
                                NativeUi.json("unavailable", true).toString());
                    }
                } finally {
                    refreshQueued.set(false);
                    // An owner switch while this refresh was queued skipped its own
                    // refresh; run it now.
                    if (!selectedOwner.equals(owner) && !closed) refresh();
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The lane refused the task, for example after shutdown, so the flag is released
            // instead of staying set.
            refreshQueued.set(false);
        }
    }

    /** Load only the selected still-logged-in account's local draft. */
    String draft(String selectedOwner, String conversation) {
        // The owner is read once, the drafts are read for that value, and activeOwner is checked
        // again afterwards so a logout during the read returns an empty string.
        String selected = owner;
        if (!activeOwner(selectedOwner) || conversation == null
                || !conversation.matches("[A-Za-z0-9:_-]{1,128}")) return "";
        try {
            String body = drafts.read(selected, conversation);
            // Only whether a reply is saved is exposed, not the reply itself.
            boolean replying = drafts.readReply(selected, conversation) != null;
            return activeOwner(selectedOwner)
                    ? NativeUi.json("body", body, "hasReply", replying).toString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    // ---- Bounded, cancellable batch of pending messages to resend ----
    static final class RecoveryBatch<T> {
        /**
         * Items not yet handed out, in their original order.
         */
        private final ArrayDeque<T> waiting;
        /**
         * Identity set, so two rows with equal content are tracked separately; finish() must
         * receive the same instance take() returned.
         */
        private final Set<T> active = Collections.newSetFromMap(new IdentityHashMap<>());
        private final int parallelism;
        private boolean cancelled;

        /**
         * Copies the pending items; parallelism below 1 is rejected.
         */
        RecoveryBatch(Collection<T> pending, int parallelism) {
            if (parallelism < 1) throw new IllegalArgumentException();
            waiting = new ArrayDeque<>(pending);
            this.parallelism = parallelism;
        }

        /**
         * Returns null when cancelled, when parallelism items are active, or when nothing waits.
         * Example: with parallelism 4 and four items active, take() returns null until one is
         * finished.
         */
        T take() {
            if (cancelled || active.size() >= parallelism) return null;
            T next = waiting.pollFirst();
            if (next != null) active.add(next);
            return next;
        }

        void finish(T item) {
            active.remove(item);
        }

        /**
         * Clears only the waiting items; active items stay until finished, so drained() becomes
         * true once in-flight sends settle.
         */
        void cancel() {
            cancelled = true;
            waiting.clear();
        }

        boolean drained() {
            return waiting.isEmpty() && active.isEmpty();
        }
    }

    /**
     * Keys of posts in flight across all batches; it caps total sends at four and refuses a second
     * send of the same key.
     */
    private final Set<String> sending = new HashSet<>();
    private RecoveryBatch<JSONObject> recovery;
    /**
     * Reentrancy guard: a send that settles at once calls back into pumpRecovery while the loop is
     * still filling the batch.
     */
    private boolean dispatchingRecovery;
    /**
     * Owner, epoch and generation of the current batch, used by settleRecovery to resume it when a
     * finished post belonged to an older batch.
     */
    private String recoveryUser = "";
    private long recoveryApiEpoch;
    /**
     * Incremented for each scan and each invalidation; results carrying an older value are
     * dropped.
     */
    private long recoveryGeneration;
    /**
     * True while a scan reads the store; prevents overlapping scans.
     */
    private volatile boolean pumping;

    /**
     * Current means not closed, still the confirmed and active owner, and the API epoch unchanged
     * since the work began.
     */
    private boolean recoveryCurrent(String selectedOwner, long epoch) {
        return !closed && selectedOwner.equals(owner) && epoch == api.epoch()
                && activeOwner(selectedOwner);
    }

    /**
     * Posted to the UI thread so every recovery field is changed on that thread only.
     */
    private void invalidateRecovery() {
        activity.runOnUiThread(() -> {
            // A generation can already be scanning the queue. Any old result or
            // remote callback must see that no batch may start or continue.
            recoveryGeneration += 1L;
            pumping = false;
            RecoveryBatch<JSONObject> current = recovery;
            if (current != null) current.cancel();
            recovery = null;
        });
    }

    /** Resend locally pending messages. */
    void retryPending() {
        activity.runOnUiThread(this::startRecovery);
    }

    private void startRecovery() {
        String selectedOwner = owner;
        if (selectedOwner.isEmpty() || closed || pumping) return;
        if (!activeOwner(selectedOwner)) return;
        // A running batch finishes before a new scan starts.
        if (recovery != null && !recovery.drained()) return;
        // This scan's generation; an invalidation before its result arrives makes the result
        // stale.
        final long generation = ++recoveryGeneration;
        final long epoch = api.epoch();
        pumping = true;
        try {
            disk.execute(() -> {
                try {
                    JSONArray rows = messages.pending(selectedOwner);
                    // Rows are deduplicated by conversation id plus client message id; the first
                    // row wins and store order is kept.
                    LinkedHashMap<String, JSONObject> byMessage = new LinkedHashMap<>();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        if (row != null) byMessage.putIfAbsent(row.optString("conversationId")
                                + "\n" + row.optString("clientMessageId"), row);
                    }
                    activity.runOnUiThread(() -> {
                        // A stale scan result is dropped and pumping is left as the later scan or
                        // invalidation set it.
                        if (generation != recoveryGeneration) return;
                        pumping = false;
                        if (!recoveryCurrent(selectedOwner, epoch)) return;
                        // The batch allows four items at once, matching the cap on sending.
                        recovery = new RecoveryBatch<>(byMessage.values(), 4);
                        recoveryUser = selectedOwner;
                        recoveryApiEpoch = epoch;
                        pumpRecovery(selectedOwner, epoch, generation, recovery);
                    });
                } catch (Exception ignored) {
                    activity.runOnUiThread(() -> {
                        if (generation == recoveryGeneration) {
                            pumping = false;
                            if (selectedOwner.equals(owner)) {
                                description = NativeUi.json("unavailable", true).toString();
                            }
                        }
                    });
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The lane refused the scan, so pumping is released and the owner is shown as
            // unavailable.
            pumping = false;
            if (selectedOwner.equals(owner)) {
                description = NativeUi.json("unavailable", true).toString();
            }
        }
    }

    /**
     * A batch that no longer matches the current generation, batch or owner epoch is cancelled
     * instead of filled.
     */
    private void pumpRecovery(String selectedOwner, long epoch, long generation, RecoveryBatch<JSONObject> batch) {
        if (generation != recoveryGeneration || recovery != batch
                || !recoveryCurrent(selectedOwner, epoch)) {
            batch.cancel();
            return;
        }
        if (dispatchingRecovery) return; // Completion callbacks inspect this same batch; the outer loop refills it.
        dispatchingRecovery = true;
        try {
            // The limit counts every post in flight, including ones still running from an older
            // batch.
            while (sending.size() < 4) {
                JSONObject pending = batch.take();
                if (pending == null) break;
                send(selectedOwner, epoch, generation, batch, pending);
            }
        } finally {
            dispatchingRecovery = false;
        }
        // Once every item has settled the batch is cleared and the pending counts are read again.
        if (batch.drained() && recovery == batch) {
            recovery = null;
            refresh();
        }
    }

    private void send(String selectedOwner, long epoch, long generation, RecoveryBatch<JSONObject> batch, JSONObject row) {
        String conversation = row.optString("conversationId");
        String client = row.optString("clientMessageId");
        // The owner and epoch are part of the key, so the same message sent under another epoch is
        // a separate send.
        String key = selectedOwner + "\n" + epoch + "\n" + conversation
                + "\n" + client;
        // Invalid ids or a duplicate key finish the row at once without taking a sending slot.
        if (!conversation.matches("[A-Za-z0-9:_-]{1,128}")
                || !client.matches("[A-Za-z0-9_-]{8,100}") || !sending.add(key)) {
            batch.finish(row);
            return;
        }
        JSONObject payload = NativeUi.json("body", row.optString("body"),
                "clientMessageId", client);
        try {
            if (row.has("replyToId")) payload.put("replyToId", row.get("replyToId"));
        } catch (Exception ignored) {
        }
        CompletableFuture<JSONObject> request;
        BiConsumer<JSONObject, Throwable> finish;
        try {
            // The post is bound to the epoch the scan started in.
            request = api.post("/api/conversations/"
                    + NativeMainActivity.enc(conversation) + "/messages", payload,
                    epoch);
            finish = (result, error) -> activity.runOnUiThread(() -> {
                // Each finisher releases only its own sending slot.
                if (error == null && recoveryCurrent(selectedOwner, epoch)) {
                    JSONObject accepted = result == null
                            ? null : result.optJSONObject("message");
                    // The server reply must echo this client id, conversation and sender before
                    // the row is confirmed.
                    if (accepted != null
                            && client.equals(accepted.optString("clientMessageId"))
                            && conversation.equals(accepted.optString("conversationId"))
                            && selectedOwner.equals(accepted.optString("senderId"))) {
                        // Confirm on the disk lane, then release the slot.
                        try {
                            disk.execute(() -> {
                                try {
                                    if (recoveryCurrent(selectedOwner, epoch)) {
                                        messages.confirm(selectedOwner, conversation, client, accepted);
                                    }
                                } catch (Exception ignored) {
                                    // The row stays pending.
                                } finally {
                                    activity.runOnUiThread(() -> settleRecovery(selectedOwner, epoch, generation, batch, row, key));
                                }
                            });
                        } catch (RejectedExecutionException ignored) {
                            // This branch already runs on the UI thread, so the slot is settled
                            // directly.
                            settleRecovery(selectedOwner, epoch, generation, batch, row, key);
                        }
                        return;
                    }
                }
                // Errors, mismatched replies and stale results release the slot without
                // confirming, so the row stays pending for a later scan.
                settleRecovery(selectedOwner, epoch, generation, batch, row, key);
            });
        } catch (RuntimeException ignored) {
            settleRecovery(selectedOwner, epoch, generation, batch, row, key);
            return;
        }
        try {
            request.whenComplete(finish);
        } catch (RuntimeException ignored) {
            // Release the slot if the callback cannot be attached.
            settleRecovery(selectedOwner, epoch, generation, batch, row, key);
        }
    }

    /**
     * Removing the key first makes repeated settles for one send do nothing.
     */
    private void settleRecovery(String selectedOwner, long epoch, long generation,
                                RecoveryBatch<JSONObject> batch, JSONObject row, String key) {
        if (!sending.remove(key)) return;
        batch.finish(row);
        if (closed) return;
        RecoveryBatch<JSONObject> current = recovery;
        // The freed slot refills its own batch if it is still current; otherwise it is given to
        // whichever batch is current, which pumpRecovery cancels if that batch is stale.
        if (current == batch && generation == recoveryGeneration) {
            pumpRecovery(selectedOwner, epoch, generation, batch);
        } else if (current != null) {
            pumpRecovery(recoveryUser, recoveryApiEpoch, recoveryGeneration, current);
        }
    }

    @Override
    public void close() {
        // Repeated calls do nothing.
        if (closed) return;
        closed = true;
        cancelBrowserTransfer();
        api.close();
        // Closing the stores is submitted to the disk lane rather than run on the calling thread,
        // and the lane is shut down right after.
        disk.execute(() -> {
            messages.close();
            drafts.close();
            journal.close();
        });
        disk.shutdown();
    }
}
