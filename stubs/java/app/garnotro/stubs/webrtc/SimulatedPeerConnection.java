/*
 * Stand-in for WebRTC's native media engine under Robolectric: one simulated peer connection.
 * Offers and answers carry an a=ice-ufrag line and one m= section per kind of media; setting a
 * local description with a new ufrag gathers two local candidates carrying "ufrag <that ufrag>";
 * the connection is CONNECTED while both descriptions are set (signaling stable) and a remote
 * candidate for the current remote ufrag was added, so an ICE restart goes through again.
 * Every callback comes from the connection's own daemon thread; after close there are none.
 */
package app.garnotro.stubs.webrtc;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnection.PeerConnectionState;
import org.webrtc.PeerConnection.SignalingState;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps signaling state, descriptions, ICE credentials and added tracks under the object's lock,
 * and queues every observer callback through post. Unlike WebRTC, no ICE checks, DTLS or media
 * run, so its SDP, candidates and statistics are built from that state alone.
 */
final class SimulatedPeerConnection {
    private static final AtomicInteger THREADS = new AtomicInteger();
    private static final Pattern ICE_UFRAG = Pattern.compile("(?m)^a=ice-ufrag:(\\S+)");
    private static final Pattern CANDIDATE_UFRAG = Pattern.compile("(?:^|\\s)ufrag\\s+(\\S+)");
    private static final Pattern MID = Pattern.compile("(?m)^a=mid:(\\S+)");
    private static final Pattern DIRECTION = Pattern.compile("(?m)^a=(sendrecv|sendonly|recvonly|inactive)\\b");
    private static final Pattern MSID = Pattern.compile("(?m)^a=msid:\\S+ (\\S+)");
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** One audio or video m= section: kind, mid, direction as written, and the msid track id if any. */
    private record Section(String kind, String mid, String direction, String trackId) {}

    private final PeerConnection.Observer observer;
    private final ExecutorService events;
    private final Map<NativeEngine.Track, String> senders = new LinkedHashMap<>();
    private final Set<String> remoteCandidateUfrags = new HashSet<>();
    private final Set<String> announcedMids = new HashSet<>();
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final String fingerprint;
    private PeerConnection.IceTransportsType transports;
    private SessionDescription local;
    private SessionDescription remote;
    private String ufrag;
    private String password;
    private String gatheredUfrag;
    private String sessionRemoteUfrag;
    private int version;
    private long connectedAt;
    private SignalingState signaling = SignalingState.STABLE;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private volatile boolean closed;

    SimulatedPeerConnection(PeerConnection.Observer observer, PeerConnection.RTCConfiguration configuration) {
        this.observer = observer;
        this.transports = configuration.iceTransportsType;
        this.events = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "webrtc-stand-in-" + THREADS.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        StringBuilder hex = new StringBuilder();
        for (int index = 0; index < 32; index++) {
            // The fingerprint is random bytes, not the hash of any certificate as WebRTC's would
            // be.
            hex.append(index == 0 ? "" : ":").append(String.format("%02X", ThreadLocalRandom.current().nextInt(256)));
        }
        this.fingerprint = hex.toString();
        newCredentials();
    }

    synchronized SessionDescription local() {
        return local;
    }

    synchronized SessionDescription remote() {
        return remote;
    }

    synchronized PeerConnectionState state() {
        return state;
    }

    synchronized boolean configure(PeerConnection.RTCConfiguration configuration) {
        if (closed || configuration == null) return false;
        transports = configuration.iceTransportsType;
        return true;
    }

    synchronized boolean addTrack(NativeEngine.Track track, List<String> streamIds) {
        if (closed || senders.containsKey(track)) return false;
        senders.put(track, streamIds == null || streamIds.isEmpty() ? "-" : streamIds.get(0));
        return true;
    }

    synchronized void createOffer(SdpObserver callback, MediaConstraints constraints) {
        if (closed) return;
        if (iceRestart(constraints)) newCredentials();
        Set<String> kinds = new TreeSet<>();
        for (NativeEngine.Track track : senders.keySet()) kinds.add(track.kind);
        for (Section section : sections(local)) kinds.add(section.kind());
        for (Section section : sections(remote)) kinds.add(section.kind());
        List<Section> plan = new ArrayList<>();
        // Builds one section per kind, in TreeSet order, with mids by position. With both audio
        // and video senders this gives audio mid 0 and video mid 1. A second video track adds no
        // section, unlike WebRTC, where each transceiver gets its own.
        for (String kind : kinds) plan.add(new Section(kind, String.valueOf(plan.size()), null, null));
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, describe("actpass", plan));
        post(() -> callback.onCreateSuccess(offer));
    }

    synchronized void createAnswer(SdpObserver callback, MediaConstraints constraints) {
        if (closed) return;
        if (signaling != SignalingState.HAVE_REMOTE_OFFER) {
            post(() -> callback.onCreateFailure("PeerConnection cannot create an answer in a state other than "
                    + "have-remote-offer or have-local-pranswer."));
            return;
        }
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER,
                describe("active", sections(remote)));
        post(() -> callback.onCreateSuccess(answer));
    }

    synchronized void setLocal(SdpObserver callback, SessionDescription description) {
        if (closed) return;
        String refusal = refusal(description, true);
        if (refusal != null) {
            post(() -> callback.onSetFailure("Failed to set local description: " + refusal));
            return;
        }
        local = description;
        signal(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        post(callback::onSetSuccess);
        String localUfrag = ufrag(description);
        if (localUfrag != null && !localUfrag.equals(gatheredUfrag)) {
            List<Section> sections = sections(description);
            gatheredUfrag = localUfrag;
            gather(localUfrag, sections.isEmpty() ? "0" : sections.get(0).mid());
        }
        settle();
    }

    synchronized void setRemote(SdpObserver callback, SessionDescription description) {
        if (closed) return;
        String refusal = refusal(description, false);
        if (refusal != null) {
            post(() -> callback.onSetFailure("Failed to set remote description: " + refusal));
            return;
        }
        String previousUfrag = ufrag(remote);
        remote = description;
        // A remote offer with a new ufrag restarts ICE, so the answer gets new credentials too.
        if (description.type == SessionDescription.Type.OFFER && previousUfrag != null
                && !previousUfrag.equals(ufrag(description))) newCredentials();
        signal(description.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        for (Section section : sections(description)) {
            if (!sends(section.direction()) || !announcedMids.add(section.mid())) continue;
            NativeEngine.Track track = new NativeEngine.Track(section.trackId() != null ? section.trackId()
                    : "remote-" + section.kind() + "-" + section.mid(), section.kind());
            long transceiver = NativeEngine.register(track);
            post(() -> observer.onTrack(ReflectionHelpers.callConstructor(RtpTransceiver.class,
                    ClassParameter.from(long.class, transceiver))));
        }
        post(callback::onSetSuccess);
        settle();
    }

    synchronized boolean addRemoteCandidate(String sdp) {
        String expected = ufrag(remote);
        if (closed || expected == null || sdp == null || !sdp.contains("candidate:")) return false;
        Matcher named = CANDIDATE_UFRAG.matcher(sdp);
        // A candidate with no ufrag token counts for the current remote ufrag, so any line
        // containing "candidate:" can complete the connection once the descriptions are settled.
        if (named.find() && !named.group(1).equals(expected)) return false;
        remoteCandidateUfrags.add(expected);
        settle();
        return true;
    }

    synchronized void stats(RTCStatsCollectorCallback callback) {
        if (closed) return;
        long now = System.currentTimeMillis() * 1000;
        boolean connected = state == PeerConnectionState.CONNECTED;
        double seconds = connected ? (System.nanoTime() - connectedAt) / 1e9 : 0;
        Map<String, RTCStats> report = new LinkedHashMap<>();
        long[] bytes = new long[2];
        for (int side = 0; side < 2; side++) {
            String direction = side == 0 ? "outbound-rtp" : "inbound-rtp";
            for (Section section : sections(side == 0 ? local : remote)) {
                if (!sends(section.direction())) continue;
                boolean video = section.kind().equals("video");
                // Traffic figures come from the time since CONNECTED. After 2 s, a sending video
                // section reports 144 packets, 144000 bytes and 48 frames, and an audio section
                // reports 100 packets and 8000 bytes.
                long packets = (long) (seconds * (video ? 72 : 50));
                long sectionBytes = packets * (video ? 1000 : 80);
                bytes[side] += sectionBytes;
                stat(report, now, direction, direction + "-" + section.mid(), "kind", section.kind(),
                        side == 0 ? "packetsSent" : "packetsReceived", BigInteger.valueOf(packets),
                        side == 0 ? "bytesSent" : "bytesReceived", BigInteger.valueOf(sectionBytes),
                        side == 0 ? "framesEncoded" : "framesDecoded", video ? (long) (seconds * 24) : null);
            }
        }
        // The round-trip time and the candidate pair and transport ids are fixed values.
        stat(report, now, "candidate-pair", "CP01", "state", connected ? "succeeded" : "in-progress",
                "nominated", connected, "currentRoundTripTime", 0.02,
                "bytesSent", BigInteger.valueOf(bytes[0]), "bytesReceived", BigInteger.valueOf(bytes[1]));
        stat(report, now, "transport", "T01", "dtlsState", connected ? "connected" : "new",
                "selectedCandidatePairId", "CP01");
        RTCStatsReport delivered = new RTCStatsReport(now, report);
        post(() -> callback.onStatsDelivered(delivered));
    }

    void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            state = PeerConnectionState.CLOSED;
            signaling = SignalingState.CLOSED;
        }
        events.shutdown();
    }

    private String refusal(SessionDescription description, boolean local) {
        if (description == null || description.type == null || description.description == null
                || !description.description.startsWith("v=0")) return "SessionDescription is missing or cannot be parsed.";
        SignalingState offering = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answering = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        boolean fits = switch (description.type) {
            case OFFER -> signaling == SignalingState.STABLE || signaling == offering;
            case ANSWER -> signaling == answering;
            default -> false;
        };
        return fits ? null : "Called in wrong state: " + signaling;
    }

    private String describe(String setup, List<Section> plan) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++version)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        if (!plan.isEmpty()) {
            sdp.append("a=group:BUNDLE");
            for (Section section : plan) sdp.append(' ').append(section.mid());
            sdp.append("\r\n");
        }
        for (Section section : plan) {
            NativeEngine.Track track = null;
            for (NativeEngine.Track candidate : senders.keySet()) {
                if (candidate.kind.equals(section.kind())) { track = candidate; break; }
            }
            boolean audio = section.kind().equals("audio");
            String offered = section.direction();
            boolean receive = offered == null || sends(offered);
            boolean send = track != null && (offered == null || offered.equals("sendrecv") || offered.equals("recvonly"));
            // Codecs are always Opus on payload 111 and VP8 on payload 96, whatever the remote
            // offered.
            sdp.append("m=").append(section.kind()).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
                    .append("\r\na=ice-pwd:").append(password)
                    .append("\r\na=ice-options:trickle\r\na=fingerprint:sha-256 ").append(fingerprint)
                    .append("\r\na=setup:").append(setup)
                    .append("\r\na=mid:").append(section.mid())
                    .append("\r\na=").append(send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive"))
                    .append("\r\n");
            if (send) sdp.append("a=msid:").append(senders.get(track)).append(' ').append(track.id).append("\r\n");
            sdp.append("a=rtcp-mux\r\n").append(audio ? "a=rtpmap:111 opus/48000/2\r\n" : "a=rtpmap:96 VP8/90000\r\n");
        }
        return sdp.toString();
    }

    private void gather(String localUfrag, String mid) {
        if (transports == PeerConnection.IceTransportsType.NONE) return;
        boolean relay = transports == PeerConnection.IceTransportsType.RELAY;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int host = random.nextInt(2, 250);
        post(() -> observer.onIceGatheringChange(PeerConnection.IceGatheringState.GATHERING));
        for (int index = 0; index < 2; index++) {
            int port = random.nextInt(40000, 60000);
            // Addresses use fixed prefixes with a random last byte and random ports, and nothing
            // is bound to them. Relay mode gives two relay candidates instead of one host and one
            // srflx candidate.
            String type = relay ? "41885439 198.51.100." + host + " " + port + " typ relay raddr 203.0.113." + host
                    : index == 0 ? "2122260223 192.168.1." + host + " " + port + " typ host"
                    : "1686052607 203.0.113." + host + " " + port + " typ srflx raddr 192.168.1." + host;
            String rport = type.contains("raddr") ? " rport " + random.nextInt(40000, 60000) : "";
            IceCandidate candidate = new IceCandidate(mid, 0, "candidate:" + random.nextLong(1, 4_000_000_000L)
                    + " 1 udp " + type + rport + " generation 0 ufrag " + localUfrag + " network-id 1 network-cost 10");
            post(() -> observer.onIceCandidate(candidate));
        }
        post(() -> observer.onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE));
    }

    /** Re-checks the connection state after a description or a remote candidate was added. */
    private void settle() {
        if (signaling == SignalingState.STABLE && local != null && remote != null) sessionRemoteUfrag = ufrag(remote);
        PeerConnectionState next = sessionRemoteUfrag == null ? PeerConnectionState.NEW
                : remoteCandidateUfrags.contains(sessionRemoteUfrag) ? PeerConnectionState.CONNECTED
                : PeerConnectionState.CONNECTING;
        if (next == state) return;
        if (next == PeerConnectionState.CONNECTED) connectedAt = System.nanoTime();
        state = next;
        post(() -> observer.onConnectionChange(next));
    }

    private void signal(SignalingState next) {
        if (next == signaling) return;
        signaling = next;
        post(() -> observer.onSignalingChange(next));
    }

    private void post(Runnable callback) {
        events.execute(() -> {
            if (!closed) callback.run();
        });
    }

    private void newCredentials() {
        ufrag = randomText(8);
        password = randomText(24);
    }

    private static String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < length; index++) {
            text.append(ALPHABET.charAt(ThreadLocalRandom.current().nextInt(ALPHABET.length())));
        }
        return text.toString();
    }

    private static boolean iceRestart(MediaConstraints constraints) {
        if (constraints == null) return false;
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<>(constraints.mandatory);
        pairs.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if ("IceRestart".equals(pair.getKey()) && "true".equalsIgnoreCase(pair.getValue())) return true;
        }
        return false;
    }

    private static String ufrag(SessionDescription description) {
        if (description == null) return null;
        Matcher matcher = ICE_UFRAG.matcher(description.description);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** True when the side that wrote this direction sends media. */
    private static boolean sends(String direction) {
        return direction.equals("sendrecv") || direction.equals("sendonly");
    }

    private static List<Section> sections(SessionDescription description) {
        List<Section> sections = new ArrayList<>();
        if (description == null) return sections;
        for (String part : description.description.split("(?m)^(?=m=)")) {
            if (!part.startsWith("m=audio ") && !part.startsWith("m=video ")) continue;
            Matcher mid = MID.matcher(part);
            Matcher direction = DIRECTION.matcher(part);
            Matcher msid = MSID.matcher(part);
            sections.add(new Section(part.substring(2).split(" ", 2)[0],
                    mid.find() ? mid.group(1) : String.valueOf(sections.size()),
                    direction.find() ? direction.group(1) : "sendrecv",
                    msid.find() ? msid.group(1) : null));
        }
        return sections;
    }

    private static void stat(Map<String, RTCStats> report, long time, String type, String id, Object... members) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int index = 0; index < members.length; index += 2) {
            if (members[index + 1] != null) values.put((String) members[index], members[index + 1]);
        }
        report.put(id, new RTCStats(time, type, id, values));
    }
}
