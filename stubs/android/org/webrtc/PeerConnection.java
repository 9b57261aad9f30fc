// Stand-in for WebRTC's peer connection, so a call runs end to end without the native library.
// It exchanges SDP-like texts and reports a host candidate and a connection, but opens no sockets
// and carries no media. All work and every observer callback runs on one background thread per
// connection, in the order the calls were made:
// - createOffer describes one m-line per added track; createAnswer mirrors the remote offer's
//   m-lines (sendrecv where a local track of that kind exists, else recvonly).
// - Setting a description succeeds. Once the local one is set, onIceCandidate reports one host
//   candidate for mid "0", line 0.
// - Once both descriptions are set (the first time only), onIceConnectionChange reports CHECKING,
//   onTrack delivers a remote AudioTrack or VideoTrack for each remote m-line, then CONNECTED.
// - dispose reports CLOSED and stops the thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

    /** The stand-in reports no signaling changes, so no states are named. */
    public enum SignalingState {}

    /** The stand-in reports no gathering changes, so no states are named. */
    public enum IceGatheringState {}

    public enum SdpSemantics { UNIFIED_PLAN }

    /** The stand-in contacts no server, so the server settings are not kept. */
    public static class IceServer {
        public static class Builder {
            public Builder setUsername(String username) { return this; }

            public Builder setPassword(String password) { return this; }

            public IceServer createIceServer() { return new IceServer(); }
        }

        public static Builder builder(List<String> urls) { return new Builder(); }
    }

    public static class RTCConfiguration {
        public SdpSemantics sdpSemantics;

        public RTCConfiguration(List<IceServer> iceServers) {}
    }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        void onTrack(RtpTransceiver transceiver);
    }

    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "PeerConnection signaling");
        worker.setDaemon(true);
        return worker;
    });
    // Everything below is touched only on the signaling thread.
    private final long session = ThreadLocalRandom.current().nextLong(Long.MAX_VALUE);
    /** An mDNS-style host name stands in for the local address. */
    private final String host = UUID.randomUUID() + ".local";
    private final List<String> sending = new ArrayList<>();
    private String local, remote;
    private boolean connected;

    PeerConnection(Observer observer) { this.observer = observer; }

    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        signaling.execute(() -> sending.add(kind(track)));
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(sending))));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (remote == null) { sdpObserver.onCreateFailure("No remote offer to answer"); return; }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(mediaLines(remote))));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            local = description.description;
            sdpObserver.onSetSuccess();
            int port = ThreadLocalRandom.current().nextInt(49152, 65536);
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 " + host + " " + port + " typ host generation 0"));
            connectOnce();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            remote = description.description;
            sdpObserver.onSetSuccess();
            connectOnce();
        });
    }

    /** Every candidate is accepted; the stand-in never dials it. */
    public boolean addIceCandidate(IceCandidate candidate) { return true; }

    public void dispose() {
        signaling.execute(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
        signaling.shutdown();
    }

    private void connectOnce() {
        if (connected || local == null || remote == null) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        for (String kind : mediaLines(remote)) {
            MediaStreamTrack track = kind.equals("video") ? new VideoTrack() : new AudioTrack();
            observer.onTrack(new RtpTransceiver(new RtpReceiver(track)));
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private static String kind(MediaStreamTrack track) { return track instanceof VideoTrack ? "video" : "audio"; }

    /** The media kinds of the description's m-lines, in order. */
    private static List<String> mediaLines(String sdp) {
        List<String> kinds = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) if (line.startsWith("m=")) kinds.add(line.substring(2).split(" ")[0]);
        return kinds;
    }

    private String describe(List<String> kinds) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + session + " 2 IN IP4 " + host + "\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int mid = 0; mid < kinds.size(); mid++) sdp.append(' ').append(mid);
        sdp.append("\r\n");
        for (int mid = 0; mid < kinds.size(); mid++) {
            String kind = kinds.get(mid);
            boolean video = kind.equals("video");
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(video ? 96 : 111).append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append(sending.contains(kind) ? "a=sendrecv" : "a=recvonly").append("\r\n")
                .append(video ? "a=rtpmap:96 VP8/90000" : "a=rtpmap:111 opus/48000/2").append("\r\n");
        }
        return sdp.toString();
    }
}
