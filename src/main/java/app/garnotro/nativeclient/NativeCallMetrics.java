/*
 * Diagnostics of one call, written only once start() is called: one JSON object per line,
 * appended to files/call-diagnostics/<callId>.jsonl. Lines are {type:"start"}, events with the
 * panel and activity visibility, a stats sample whenever NativeCalls finds due() (every 2 s) and
 * {type:"end"}, after which nothing more is written. Every line carries "at" (wall-clock ms).
 * The public fields are set by NativeCalls and copied into the lines. Frame callbacks arrive on
 * WebRTC threads and only bump counters; everything else runs under the instance lock.
 */
package app.garnotro.nativeclient;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.VideoFrame;

final class NativeCallMetrics {
  private static final long SAMPLE_MILLIS = 2000;

  volatile boolean panelVisible = true;
  volatile boolean activityVisible = true;
  volatile int generation;
  volatile String pcState = "new";
  volatile boolean audioEnabled;

  private final Context context;
  /** The call id with everything but [A-Za-z0-9_-] removed, so the file stays in its folder. */
  private final String fileName;
  private final AtomicLong sourceFrames = new AtomicLong();
  private final AtomicLong receivedFrames = new AtomicLong();
  private File file;
  private boolean ended;
  /** Elapsed-realtime of the last sample; set at start() so the first sample is due at once. */
  private long sampledAt;

  NativeCallMetrics(Activity activity, String callId) {
    context = activity.getApplicationContext();
    String safe = callId == null ? "" : callId.replaceAll("[^A-Za-z0-9_-]", "");
    fileName = safe.isEmpty() ? "call" : safe;
  }

  /** Creates the folder and writes the start line; later calls, and calls after end(), do nothing. */
  synchronized void start() throws Exception {
    if (file != null || ended) return;
    File folder = new File(context.getFilesDir(), "call-diagnostics");
    if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("no diagnostics folder");
    file = new File(folder, fileName + ".jsonl");
    sampledAt = SystemClock.elapsedRealtime() - SAMPLE_MILLIS;
    append(line("start"));
  }

  synchronized void event(String name, int generation) {
    if (!recording()) return;
    try {
      append(line("event").put("name", name).put("generation", generation)
          .put("panelVisible", panelVisible).put("activityVisible", activityVisible));
    } catch (Exception ignored) {
      // A diagnostic line that cannot be written is dropped.
    }
  }

  /** True at most once per 2 s while recording; a true answer counts as the sample being taken. */
  synchronized boolean due() {
    long now = SystemClock.elapsedRealtime();
    if (!recording() || now - sampledAt < SAMPLE_MILLIS) return false;
    sampledAt = now;
    return true;
  }

  /** Writes a stats line: the fields, the frame counts and each report entry's id and type. */
  synchronized void write(RTCStatsReport report) throws Exception {
    if (!recording()) return;
    JSONObject stats = new JSONObject();
    if (report != null) {
      for (Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
        stats.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().getType());
      }
    }
    append(line("stats").put("generation", generation).put("pcState", pcState)
        .put("audioEnabled", audioEnabled).put("sourceFrames", sourceFrames.get())
        .put("receivedFrames", receivedFrames.get()).put("stats", stats));
  }

  void sourceFrame(VideoFrame frame) {
    sourceFrames.incrementAndGet();
  }

  void receivedFrame(VideoFrame frame) {
    receivedFrames.incrementAndGet();
  }

  /** Writes the end line if recording and stops all further writing, start() included. */
  synchronized void end() {
    try {
      if (recording()) append(line("end"));
    } catch (Exception ignored) {
    } finally {
      ended = true;
    }
  }

  private boolean recording() {
    return file != null && !ended;
  }

  private static JSONObject line(String type) throws Exception {
    return new JSONObject().put("type", type).put("at", System.currentTimeMillis());
  }

  private void append(JSONObject line) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file, true)) {
      out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }
  }
}
