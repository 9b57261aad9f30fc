/*
 * Runs one audio or video call screen, either placing a call to a peer or answering an incoming
 * one. onCreate reads the launching intent and builds the screen; an incoming call then rings and
 * polls until answered, while an outgoing call goes straight to permissions(). After that, setup()
 * fetches ICE servers and setupPeer() builds the WebRTC peer connection. The offer, answer and ICE
 * candidates travel through the server actions "call-start", "call-answer", "call-signal" and
 * "call-poll". request() runs API calls on one background thread and posts results to the main
 * handler, and onDestroy sets ended so that callbacks still queued do nothing.
 */
package im.heyhello;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class CallActivity extends Activity {
    /**
     * Callback for a parsed API response; it may throw, and request() turns any exception it
     * throws into fail().
     */
    interface Success { void run(Object result) throws Exception; }
    /**
     * A single-thread executor runs tasks one after another in submission order, so API requests,
     * including queued call-signal posts, reach Client.api in the order they were made.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());
    boolean incoming;
    boolean speaker;
    boolean muted;
    boolean accepted;
    /**
     * Set once the answer step is done: on the callee after call-answer succeeds, on the caller
     * after the remote answer is applied. It gates flushLocal on the callee and stops
     * applyRemoteAnswer from running again.
     */
    boolean answerSet;
    /**
     * False until a remote description has been set; until then polled remote candidates are held
     * in remoteCandidates.
     */
    boolean remoteReady;
    boolean connected;
    boolean ended;
    /**
     * call is the server's call id and stays empty on the caller until call-start returns;
     * endReason is sent with call-end and is empty unless a failure path sets "failed".
     */
    String call = "", kind = "audio", endReason = "";
    /**
     * after is the poll cursor: the highest signal id already applied, sent with each call-poll.
     */
    long peer, after;
    /**
     * polling stops overlapping poll requests, settingUp stops setup from running twice,
     * answerApplying stops a second setRemote while one is pending, and connectionReported limits
     * call-connected to one request.
     */
    boolean polling, settingUp, answerApplying, connectionReported;
    /**
     * Local candidates wait here until the call id is known and, on the callee, until the answer
     * has been sent.
     */
    final List<IceCandidate> localCandidates = new ArrayList<>();
    final List<IceCandidate> remoteCandidates = new ArrayList<>();
    PeerConnectionFactory factory; PeerConnection pc; AudioSource audio; VideoSource video;
    AudioTrack audioTrack; VideoCapturer camera; SurfaceTextureHelper texture;
    SurfaceViewRenderer remote, local; EglBase egl; AudioManager audioManager; AudioFocusRequest focus;
    Ringtone ringing; Vibrator vibrator; TextView status; Button accept;
    Button hangButton;
    Button muteButton;
    Button routeButton;
    ImageView callerPortrait;
    TextView callerLabel;
    Button cameraButton;
    LinearLayout videoControls;
    FrameLayout videoCanvas;
    boolean videoSwapped;
    int videoInsetTop, videoInsetRight;
    boolean identityLoaded;
    /**
     * Static and volatile so other components can read which incoming call is on screen; onDestroy
     * clears it only if it still names this call.
     */
    static volatile String shownCall = "";

    @Override protected void attachBaseContext(Context newBase) {
        // Wraps the base context with I18n so resources and strings resolve through it.
        super.attachBaseContext(I18n.wrap(newBase));
    }

    /**
     * Posted 60 s after an incoming call starts ringing; stopRing removes it, and it closes the
     * screen only if the call is still unanswered.
     */
    final Runnable ringTimeout = () -> {
        if (incoming && !accepted && !ended) finishWith(R.string.ui_call_ended);
    };
    /**
     * Posted 35 s after the answer step completes and removed once ICE connects; if it fires
     * first, the call is ended on the server with reason "failed".
     */
    final Runnable connectTimeout = () -> {
        if (!ended && !connected) {
            endReason = "failed";
            endOnServer(call);
            finishWith(R.string.ui_call_failed_please_try_again);
        }
    };
    /**
     * Poll loop on the main thread: each successful round reposts itself after 900 ms, request()
     * reposts after 1.6 s on error, and the loop stops once the call is ended, missed or answered
     * elsewhere, or when finishWith removes it.
     */
    final Runnable poll = new Runnable() {
        @Override public void run() {
            // A poll posted while a request is still in flight is dropped; the in-flight request
            // reposts the loop itself.
            if (ended || call.isEmpty() || polling) return;
            polling = true;
            request("call-poll", Client.obj("id", call, "after", after), response -> {
                polling = false;
                JSONObject data = (JSONObject) response;
                JSONObject callInfo = data.getJSONObject("call");
                String status = callInfo.optString("status");
                // Loaded once, from the first successful poll: the callee looks up the "caller" id
                // and the caller looks up the "callee" id.
                if (!identityLoaded) {
                    identityLoaded = true;
                    loadCaller(callInfo.optLong(incoming ? "caller" : "callee"));
                }
                if (status.equals("ended") || status.equals("missed")) { finishWith(R.string.ui_call_ended); return; }
                // A missing answered_here defaults to true here, so a response without it never
                // ends the call as answered elsewhere.
                if (incoming && status.equals("active") && !data.optBoolean("answered_here", true)) {
                    finishWith(R.string.ui_answered_elsewhere);
                    return;
                }
                // Before the peer connection exists, signals are neither applied nor counted, and
                // after stays put, so the same signals come back on later polls.
                if (pc != null) {
                    applyRemoteAnswer(callInfo);
                    JSONArray signals = data.getJSONArray("signals");
                    for (int i = 0; i < signals.length(); i++) {
                        JSONObject item = signals.getJSONObject(i);
                        // Skips ids at or below the cursor; for example, with after = 5 and signal
                        // ids 4, 6, 7, id 4 is skipped, 6 and 7 are applied, and after ends at 7.
                        if (item.optLong("id") <= after) continue;
                        JSONObject signal = new JSONObject(item.getString("payload"));
                        IceCandidate candidate = new IceCandidate(signal.getString("mid"), signal.getInt("line"), signal.getString("sdp"));
                        // A candidate can only be added once a remote description exists, so early
                        // ones are buffered and drained by setRemote.
                        if (remoteReady) pc.addIceCandidate(candidate);
                        else remoteCandidates.add(candidate);
                        after = item.getLong("id");
                    }
                }
                main.postDelayed(this, 900);
            });
        }
    };

    /**
     * Shows the window over the lock screen, checks the push session, reads the call details from
     * the intent and builds the vertical layout, which installVideoLayout rebuilds for video. An
     * incoming call then rings and polls, and an outgoing call goes straight to permissions().
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Show the call over the lock screen and wake the display.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String expected = getIntent().getStringExtra("push_session");
        // An intent that carries push_session must match PushMessagingService.digest of the
        // current Client.token or the screen closes at once; intents without the extra pass this
        // check.
        if (expected != null && !expected.equals(PushMessagingService.digest(Client.token))) { finish(); return; }
        kind = getIntent().getStringExtra("kind");
        // Any kind other than "video", including a missing extra, becomes "audio"; video calls
        // start on the speaker and audio calls on the earpiece.
        if (!"video".equals(kind)) kind = "audio";
        speaker = kind.equals("video");
        incoming = getIntent().getBooleanExtra("incoming", false);
        peer = getIntent().getLongExtra("peer", 0);
        call = getIntent().getStringExtra("call");
        if (call == null) call = "";
        if (incoming) {
            // Records this call as the one on screen, for the static shownCall.
            shownCall = call;
            // The activity is already showing the call; remove its call notification.
            PushMessagingService.cancelCall(this, call);
        }
        // WebRTC must be initialized before renderers and the factory are created further on.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext()).createInitializationOptions());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(24), dp(20), dp(20));
        root.setBackgroundColor(0xff172842);
        TextView caller = new TextView(this);
        caller.setGravity(Gravity.CENTER);
        caller.setTextColor(Color.WHITE);
        caller.setTextSize(30);
        String knownName = getIntent().getStringExtra("caller_name");
        caller.setText(knownName == null ? "HeyHello" : knownName);
        caller.setPadding(0, dp(36), 0, dp(20));
        root.addView(caller);
        ImageView portrait = new ImageView(this);
        portrait.setImageResource(R.drawable.logo);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(100), dp(100)); logoParams.gravity = Gravity.CENTER; logoParams.bottomMargin = dp(24);
        root.addView(portrait, logoParams);
        callerLabel = caller; callerPortrait = portrait;
        status = new TextView(this); status.setGravity(Gravity.CENTER); status.setTextColor(Color.WHITE); status.setTextSize(22); status.setText(incoming ? R.string.ui_incoming_call : R.string.ui_connecting); root.addView(status);
        if (kind.equals("video")) {
            egl = EglBase.create();
            // Both renderers share one EGL context, which setupPeer also uses for codecs and
            // capture; the remote view takes the leftover height (weight 1) and the local preview
            // takes 180 dp.
            remote = new SurfaceViewRenderer(this); remote.init(egl.getEglBaseContext(), null); root.addView(remote, new LinearLayout.LayoutParams(-1, 0, 1));
            local = new SurfaceViewRenderer(this); local.init(egl.getEglBaseContext(), null); local.setMirror(true); root.addView(local, new LinearLayout.LayoutParams(-1, dp(180)));
        } else root.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
        Button mute = new Button(this);
        mute.setText(R.string.ui_mute_microphone);
        decorate(mute, "microphone", 0xff304766);
        // Muting before setupPeer runs only flips the flag; setupPeer creates the track with
        // setEnabled(!muted), so the choice carries over.
        mute.setOnClickListener(view -> {
            muted = !muted; if (audioTrack != null) audioTrack.setEnabled(!muted); mute.setText(muted ? R.string.ui_unmute_microphone : R.string.ui_mute_microphone); decorate(mute, muted ? "microphone-off" : "microphone", 0xff304766);
            // decorate resets the button to full-width vertical-list params, so in the video
            // layout the compact style has to be applied again.
            if (videoCanvas != null) styleVideoControl(mute, muted ? "microphone-off" : "microphone", false);
        }); root.addView(mute); muteButton = mute; mute.setVisibility(incoming ? View.GONE : View.VISIBLE);
        Button audioRoute = new Button(this);
        audioRoute.setText(speaker ? R.string.ui_speaker : R.string.ui_earpiece);
        decorate(audioRoute, "phone", 0xff304766);
        audioRoute.setOnClickListener(view -> {
            speaker = !speaker;
            // routeAudio also puts the audio mode into communication mode, so the toggle works
            // even before setup runs.
            routeAudio();
            audioRoute.setText(speaker ? R.string.ui_speaker : R.string.ui_earpiece);
        });
        root.addView(audioRoute); routeButton = audioRoute; audioRoute.setVisibility(incoming ? View.GONE : View.VISIBLE);
        // Answer is ignored while setup is under way; setting accepted stops ringTimeout from
        // closing the screen, and disabling the button blocks double taps until fail enables it
        // again.
        accept = new Button(this); accept.setText(R.string.ui_answer); decorate(accept, "phone", 0xff249e73); accept.setVisibility(incoming ? View.VISIBLE : View.GONE); accept.setOnClickListener(view -> { if (settingUp) return; accepted = true; accept.setEnabled(false); permissions(); }); root.addView(accept);
        // Reads "reject" before an incoming call is accepted and "end call" afterwards; both paths
        // call hangup.
        Button hang = new Button(this); hang.setText(incoming ? R.string.ui_reject : R.string.ui_end_call); decorate(hang, "end-call", 0xffe35563); hang.setOnClickListener(view -> hangup()); root.addView(hang); hangButton = hang;
        setContentView(root);
        if (kind.equals("video")) {
            installVideoLayout(root);
        }
        else if (Build.VERSION.SDK_INT >= 30) {
            // Pad the layout for system bars and display cutouts.
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                // Adds the bar insets to the base padding; for example, a 24 px status bar gives a
                // top padding of 24 px plus dp(24).
                view.setPadding(bars.left + dp(20), bars.top + dp(24), bars.right + dp(20), bars.bottom + dp(20));
                return insets;
            });
            root.requestApplyInsets();
        }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (incoming) {
            // The ringtone plays only in normal ringer mode; vibration runs in every non-silent mode.
            try {
                ringing = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                ringing.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                ringing.setLooping(true);
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) ringing.play();
                vibrator = getSystemService(Vibrator.class);
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                    // The waveform is 0 ms off, 600 on, 500 off, 600 on, 1000 off, and repeat
                    // index 0 loops it from the start until stopRing cancels it.
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0,600,500,600,1000}, 0));
                }
            } catch (Exception ignored) {}
            main.postDelayed(ringTimeout, 60_000);
            main.post(poll);
            // Answer right away when the launching intent asks for it.
            if (getIntent().getBooleanExtra("answer_now", false)) { accepted = true; accept.setEnabled(false); permissions(); }
        } else permissions();
    }

    /**
     * Styles a button for the horizontal video control row: zero width with weight 1 so every
     * button gets an equal share, icon above the text, and a red fill when destructive or a
     * translucent dark fill otherwise.
     */
    void styleVideoControl(Button button, String icon, boolean destructive) {
        button.setAllCaps(false);
        button.setTextSize(11);
        button.setMaxLines(2);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(3), dp(10), dp(3), dp(10));
        button.setMinWidth(0); button.setMinimumWidth(0);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(destructive ? 0xffe35563 : 0xbb172842);
        bg.setCornerRadius(dp(20)); button.setBackground(bg);
        Drawable drawable = UiIcon.drawable(this, icon, Color.WHITE);
        drawable.setBounds(0, 0, dp(26), dp(26));
        button.setCompoundDrawables(null, drawable, null, null); button.setCompoundDrawablePadding(dp(7));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(90), 1);
        params.setMargins(dp(3), 0, dp(3), 0); button.setLayoutParams(params);
    }

    /**
     * Moves the renderers, status text and buttons out of the vertical root into a full-screen
     * FrameLayout: remote video fills the screen, a small preview sits top right, and the controls
     * run along the bottom.
     */
    void installVideoLayout(LinearLayout oldRoot) {
        videoCanvas = new FrameLayout(this); videoCanvas.setBackgroundColor(Color.BLACK);
        // A view can have only one parent, so each one is removed from the old root before it is
        // added to the canvas.
        for (View child : new View[]{remote, local, status, muteButton, routeButton, accept, hangButton}) oldRoot.removeView(child);
        videoCanvas.addView(remote); videoCanvas.addView(local);
        remote.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        local.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        remote.setEnableHardwareScaler(true); local.setEnableHardwareScaler(true);
        // Tapping the small preview makes the local camera full screen, and tapping the
        // full-screen remote view swaps back; each listener acts in only one state.
        local.setOnClickListener(view -> { if (!videoSwapped) { videoSwapped = true; layoutVideoViews(); } });
        remote.setOnClickListener(view -> { if (videoSwapped) { videoSwapped = false; layoutVideoViews(); } });
        status.setTextSize(16); status.setGravity(Gravity.START); status.setShadowLayer(dp(3), 0, dp(1), Color.BLACK); videoCanvas.addView(status);
        videoControls = new LinearLayout(this); videoControls.setGravity(Gravity.CENTER); videoControls.setOrientation(LinearLayout.HORIZONTAL); videoCanvas.addView(videoControls);
        styleVideoControl(muteButton, "microphone", false); styleVideoControl(routeButton, "phone", false); styleVideoControl(accept, "phone", false); styleVideoControl(hangButton, "end-call", true);
        // Hidden on incoming calls until setup makes it visible.
        cameraButton = new Button(this); cameraButton.setText(R.string.ui_camera_switch); cameraButton.setTextColor(Color.WHITE); styleVideoControl(cameraButton, "camera-switch", false); cameraButton.setVisibility(incoming ? View.GONE : View.VISIBLE);
        cameraButton.setOnClickListener(view -> {
            // Does nothing until setupPeer has created a camera capturer.
            if (!(camera instanceof CameraVideoCapturer)) return;
            ((CameraVideoCapturer) camera).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                // Mirrors the preview only when the new camera faces the front.
                @Override public void onCameraSwitchDone(boolean frontFacing) { main.post(() -> { if (!ended) local.setMirror(frontFacing); }); }
                @Override public void onCameraSwitchError(String error) { main.post(() -> { if (!ended) Toast.makeText(CallActivity.this, R.string.ui_camera_unavailable, Toast.LENGTH_SHORT).show(); }); }
            });
        });
        videoControls.addView(muteButton); videoControls.addView(routeButton); videoControls.addView(cameraButton); videoControls.addView(accept); videoControls.addView(hangButton);
        FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); controlsParams.setMargins(dp(9), 0, dp(9), dp(20)); videoControls.setLayoutParams(controlsParams);
        setContentView(videoCanvas);
        getWindow().setStatusBarColor(Color.TRANSPARENT); getWindow().setNavigationBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Turns system bar and cutout insets into margins for the status text and controls, and
        // stores the top and right insets for the preview position in layoutVideoViews.
        videoCanvas.setOnApplyWindowInsetsListener((view, insets) -> {
            int left, right, top, bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = bars.left; right = bars.right; top = bars.top; bottom = bars.bottom;
            } else { left = insets.getSystemWindowInsetLeft(); right = insets.getSystemWindowInsetRight(); top = insets.getSystemWindowInsetTop(); bottom = insets.getSystemWindowInsetBottom(); }
            videoInsetTop = top; videoInsetRight = right;
            FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP | Gravity.START);
            // Keep the status text clear of the small preview in the top right corner.
            statusParams.setMargins(dp(18) + left, top + dp(20), dp(142) + right, 0); status.setLayoutParams(statusParams);
            FrameLayout.LayoutParams actionsParams = (FrameLayout.LayoutParams) videoControls.getLayoutParams(); actionsParams.setMargins(left + dp(9), 0, right + dp(9), bottom + dp(18)); videoControls.setLayoutParams(actionsParams);
            layoutVideoViews(); return insets;
        });
        // Lays the views out once with zero insets, then asks for real insets, which run the
        // listener again.
        layoutVideoViews(); videoCanvas.requestApplyInsets();
    }
    /**
     * Puts whichever renderer videoSwapped picks full screen and the other in the top-right
     * preview. SurfaceViews do not stack by view order, so the media-overlay z-order places the
     * small surface above the large one, and bringToFront keeps the preview, status and controls
     * on top.
     */
    void layoutVideoViews() {
        SurfaceViewRenderer full = videoSwapped ? local : remote, small = videoSwapped ? remote : local;
        full.setZOrderMediaOverlay(false); small.setZOrderMediaOverlay(true);
        full.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // The preview is 112 by 156 dp, placed dp(16) inside the stored top and right insets.
        FrameLayout.LayoutParams pip = new FrameLayout.LayoutParams(dp(112), dp(156), Gravity.TOP | Gravity.RIGHT); pip.topMargin = videoInsetTop + dp(16); pip.rightMargin = videoInsetRight + dp(16); small.setLayoutParams(pip);
        // Only the preview is clipped to a dp(16) rounded rectangle; clipping is switched off on
        // the full view because the two views swap roles.
        full.setClipToOutline(false); small.setOutlineProvider(new ViewOutlineProvider() { @Override public void getOutline(View view, Outline outline) { outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(16)); } }); small.setClipToOutline(true);
        small.bringToFront(); status.bringToFront(); videoControls.bringToFront();
    }
    /**
     * A later launch for the same call answers it when it asks for answer_now, passes the
     * push-session check the way onCreate does, and the call is not accepted yet.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String expected = intent.getStringExtra("push_session");
        if ((expected == null || expected.equals(PushMessagingService.digest(Client.token))) && call.equals(intent.getStringExtra("call")) && intent.getBooleanExtra("answer_now", false) && !accepted) {
            accepted = true; accept.setEnabled(false); permissions();
        }
    }
    /**
     * Looks the peer up in the friends list on a background thread, using the token in use when
     * the lookup started. The name and avatar are shown only if the screen has not ended and that
     * token is still the current one. Any error, or no matching friend, leaves the name and logo
     * from onCreate.
     */
    void loadCaller(long peerId) {
        String activeToken = Client.token;
        CompletableFuture.runAsync(() -> {
            try {
                JSONArray friends = (JSONArray) Client.apiSession("friends", Client.obj(), activeToken);
                for (int i = 0; i < friends.length(); i++) {
                    JSONObject friend = friends.getJSONObject(i);
                    if (friend.optLong("id") != peerId) continue;
                    // A friend with no nickname is shown as "HeyHello".
                    String name = friend.optString("nickname", "HeyHello");
                    String avatar = friend.optString("avatar");
                    main.post(() -> { if (!ended && activeToken.equals(Client.token)) callerLabel.setText(name); });
                    if (!avatar.isEmpty() && activeToken.equals(Client.token)) {
                        // The avatar bitmap is decoded here, off the main thread, at 100 dp
                        // square; a null result leaves the logo in place.
                        Bitmap bitmap = AttachmentPreview.load(this, avatar, dp(100), dp(100));
                        main.post(() -> { if (!ended && activeToken.equals(Client.token) && bitmap != null) callerPortrait.setImageBitmap(bitmap); });
                    }
                    return;
                }
            } catch (Exception ignored) {}
        });
    }
    /**
     * The microphone is always needed and the camera only for video; setup runs at once if nothing
     * is missing, otherwise after the result comes back for request code 10.
     */
    void permissions() {
        ArrayList<String> needed = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.RECORD_AUDIO);
        if (kind.equals("video") && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.CAMERA);
        if (!needed.isEmpty()) requestPermissions(needed.toArray(new String[0]), 10); else setup();
    }
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code != 10) return;
        // Counts as granted only when results is non-empty and every entry is granted, so an
        // interrupted request with empty results is treated as denied.
        boolean granted = results.length != 0; for (int grant : results) granted = granted && grant == PackageManager.PERMISSION_GRANTED;
        if (granted) setup(); else fail(getString(R.string.ui_microphone_or_camera_permission_required));
    }
    /**
     * Runs once per peer connection: it stops ringing, shows the in-call controls, takes transient
     * voice audio focus, routes audio, then fetches ICE servers and hands them to setupPeer.
     * settingUp stays true after success and only fail resets it.
     */
    void setup() {
        if (settingUp || pc != null) return;
        settingUp = true;
        stopRing();
        muteButton.setVisibility(View.VISIBLE);
        routeButton.setVisibility(View.VISIBLE);
        if (cameraButton != null) cameraButton.setVisibility(View.VISIBLE);
        hangButton.setText(R.string.ui_end_call);
        status.setText(R.string.ui_connecting);
        // The focus change listener does nothing; focus is held until onDestroy abandons it.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener(changed -> {}, main).build();
        audioManager.requestAudioFocus(focus);
        routeAudio();
        request("call-ice", Client.obj(), response -> setupPeer(((JSONObject) response).getJSONArray("iceServers")));
    }
    /**
     * On API 31 and up, picks the built-in speaker or earpiece as the communication device. If
     * that device is not listed, or the API is older, it falls back to setSpeakerphoneOn.
     */
    void routeAudio() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= 31) {
            int preferredType = speaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices()) {
                if (device.getType() == preferredType) { audioManager.setCommunicationDevice(device); return; }
            }
        }
        audioManager.setSpeakerphoneOn(speaker);
    }
    /**
     * Builds the factory, with video codecs on the shared EGL context, and the ICE server list,
     * then creates a Unified Plan connection and adds the microphone track and, for video, a
     * camera track. The callee then fetches the offer and answers it; the caller creates an offer
     * and starts the call. Exceptions reach request(), which turns them into fail().
     */
    void setupPeer(JSONArray servers) throws Exception {
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        if (kind.equals("video")) {
            builder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true));
            builder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()));
        }
        factory = builder.createPeerConnectionFactory();
        ArrayList<PeerConnection.IceServer> configured = new ArrayList<>();
        for (int i = 0; i < servers.length(); i++) {
            // Each server entry must have a "urls" array; a missing username or credential becomes
            // an empty string.
            JSONObject raw = servers.getJSONObject(i); JSONArray urls = raw.getJSONArray("urls"); ArrayList<String> values = new ArrayList<>();
            for (int j = 0; j < urls.length(); j++) values.add(urls.getString(j));
            configured.add(PeerConnection.IceServer.builder(values).setUsername(raw.optString("username")).setPassword(raw.optString("credential")).createIceServer());
        }
        PeerConnection.RTCConfiguration cfg = new PeerConnection.RTCConfiguration(configured); cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        pc = factory.createPeerConnection(cfg, new PeerConnection.Observer() {
            @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
            @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
                main.post(() -> {
                    if (ended) return;
                    status.setText(connectionLabel(state));
                    // Only CONNECTED and COMPLETED count as connected. DISCONNECTED just shows
                    // "reconnecting", and because connectTimeout has already been removed, a drop
                    // after connecting does not restart it.
                    connected = state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED;
                    // Audio is routed again once connected, and call-connected is sent at most
                    // once per screen and only when a call id exists.
                    if (connected) { main.removeCallbacks(connectTimeout); routeAudio(); if (!connectionReported && !call.isEmpty()) { connectionReported = true; request("call-connected", Client.obj("id", call), response -> {}); } }
                    else if (state == PeerConnection.IceConnectionState.FAILED) {
                        endReason = "failed";
                        endOnServer(call);
                        finishWith(R.string.ui_call_failed_please_try_again);
                    }
                });
            }
            @Override public void onIceConnectionReceivingChange(boolean receiving) {}
            @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
            // Called on a WebRTC thread; the candidate is moved to the main thread, buffered and
            // sent when flushLocal allows.
            @Override public void onIceCandidate(IceCandidate candidate) { main.post(() -> { if (ended) return; localCandidates.add(candidate); flushLocal(); }); }
            @Override public void onIceCandidatesRemoved(IceCandidate[] removed) {}
            @Override public void onAddStream(MediaStream stream) {}
            @Override public void onRemoveStream(MediaStream stream) {}
            @Override public void onDataChannel(DataChannel channel) {}
            @Override public void onRenegotiationNeeded() {}
            // Runs on a WebRTC thread: remote audio is enabled at full volume, and remote video
            // goes to the remote renderer only in video calls.
            @Override public void onTrack(RtpTransceiver transceiver) {
                MediaStreamTrack track = transceiver.getReceiver().track();
                if (track instanceof AudioTrack) {
                    track.setEnabled(true);
                    ((AudioTrack) track).setVolume(1.0);
                } else if (track instanceof VideoTrack && remote != null) ((VideoTrack) track).addSink(remote);
            }
        });
        if (pc == null) throw new IllegalStateException("Peer connection unavailable");
        // The track starts in the current mute state, so a mute pressed before setup still holds.
        audio = factory.createAudioSource(new MediaConstraints()); audioTrack = factory.createAudioTrack("audio", audio); audioTrack.setEnabled(!muted); pc.addTrack(audioTrack, Collections.singletonList("heyhello"));
        if (kind.equals("video")) {
            Camera2Enumerator enumerator = new Camera2Enumerator(this);
            String[] deviceNames = enumerator.getDeviceNames();
            if (deviceNames.length == 0) throw new IllegalStateException("Camera unavailable");
            // Prefer a front-facing camera, otherwise use the first one.
            String cameraName = deviceNames[0];
            for (String name : deviceNames) if (enumerator.isFrontFacing(name)) { cameraName = name; break; }
            local.setMirror(enumerator.isFrontFacing(cameraName));
            // Captures 640x480 at 24 fps into a surface texture helper on the shared EGL context.
            camera = enumerator.createCapturer(cameraName, null); video = factory.createVideoSource(false); texture = SurfaceTextureHelper.create("Capture", egl.getEglBaseContext());
            camera.initialize(texture, this, video.getCapturerObserver()); camera.startCapture(640, 480, 24);
            VideoTrack videoTrack = factory.createVideoTrack("video", video); videoTrack.addSink(local); pc.addTrack(videoTrack, Collections.singletonList("heyhello"));
        }
        // The callee re-polls to read the offer and stops first if the call is already active
        // without being answered here; unlike the poll loop, a missing answered_here counts as
        // false.
        if (incoming) request("call-poll", Client.obj("id", call), response -> {
            JSONObject data = (JSONObject) response;
            if (data.getJSONObject("call").optString("status").equals("active") && !data.optBoolean("answered_here")) {
                finishWith(R.string.ui_answered_elsewhere); return;
            }
            setRemote(new SessionDescription(SessionDescription.Type.OFFER, data.getJSONObject("call").getString("offer")), () -> pc.createAnswer(new SDP() {
                // Order matters: set the remote offer, create the answer, set it locally, then
                // send call-answer. Only after the server accepts does answerSet let flushLocal
                // send candidates and the 35 s connect timeout start.
                @Override public void onCreateSuccess(SessionDescription answer) { main.post(() -> setLocal(answer, () -> request("call-answer", Client.obj("id", call, "answer", answer.description), ignored -> { answerSet = true; accept.setVisibility(View.GONE); flushLocal(); main.postDelayed(connectTimeout, 35_000); }))); } }, new MediaConstraints()));
        });
        else pc.createOffer(new SDP() {
            // The caller learns the call id only from call-start, so candidates gathered before it
            // are flushed now, and polling starts to pick up the answer and remote candidates.
            @Override public void onCreateSuccess(SessionDescription offer) { main.post(() -> setLocal(offer, () -> request("call-start", Client.obj("id", peer, "kind", kind, "offer", offer.description), response -> { call = ((JSONObject) response).getString("id"); status.setText(R.string.ui_ringing); flushLocal(); main.post(poll); }))); } }, new MediaConstraints());
    }
    /**
     * Base SDP observer: success callbacks do nothing unless a subclass overrides them, and any
     * create or set failure ends the call through negotiationFailed on the main thread.
     */
    class SDP implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { Log.e("HeyHelloCall", "SDP create failed: "+error); main.post(() -> negotiationFailed()); }
        @Override public void onSetFailure(String error) { Log.e("HeyHelloCall", "SDP set failed: "+error); main.post(() -> negotiationFailed()); }
    }
    /**
     * Reports the call to the server as ended with reason "failed" and closes the screen.
     */
    void negotiationFailed() { if (ended) return; endReason = "failed"; endOnServer(call); finishWith(R.string.ui_call_failed_please_try_again); }
    /**
     * The ready step runs on the main thread only if the screen has not ended by the time the
     * local description is set.
     */
    void setLocal(SessionDescription description, Runnable ready) { if (ended) return; pc.setLocalDescription(new SDP() { @Override public void onSetSuccess() { main.post(() -> { if (!ended) ready.run(); }); } }, description); }
    /**
     * After the remote description is set, remoteReady lets new candidates go straight in, and the
     * buffered ones are added and cleared before ready runs.
     */
    void setRemote(SessionDescription description, Runnable ready) { if (ended) return; pc.setRemoteDescription(new SDP() { @Override public void onSetSuccess() { main.post(() -> { if (ended) return; remoteReady = true; for (IceCandidate candidate : remoteCandidates) pc.addIceCandidate(candidate); remoteCandidates.clear(); ready.run(); }); } }, description); }
    /**
     * Each buffered candidate is sent as call-signal with a JSON string payload whose keys mid,
     * line and sdp are the ones the poll loop reads; nothing is sent while the call id is empty or
     * the callee has not sent its answer.
     */
    void flushLocal() { if (call.isEmpty() || (incoming && !answerSet)) return; for (IceCandidate c : localCandidates) request("call-signal", Client.obj("id", call, "payload", Client.obj("mid", c.sdpMid, "line", c.sdpMLineIndex, "sdp", c.sdp).toString()), ignored -> {}); localCandidates.clear(); }
    // On the calling side, applies the callee's answer once, after the call has become active.
    void applyRemoteAnswer(JSONObject callInfo) {
        // Skips callees, an answer already applied or pending, and any status other than "active";
        // the poll loop calls this on each round, so it retries until an answer arrives.
        if (ended || incoming || answerSet || answerApplying || !"active".equals(callInfo.optString("status"))) return;
        Object raw = callInfo.opt("answer");
        if (!(raw instanceof String)) return;
        String sdp = (String) raw;
        // A blank answer or the text "null" counts as no answer yet; answerApplying is cleared
        // only on success, because a failure ends the call through negotiationFailed.
        if (sdp.trim().isEmpty() || sdp.equals("null")) return;
        answerApplying = true;
        setRemote(new SessionDescription(SessionDescription.Type.ANSWER, sdp), () -> {
            answerApplying = false;
            answerSet = true;
            main.postDelayed(connectTimeout, 35_000);
        });
    }
    /**
     * Shows the error without closing the screen; if the answer step is not done, it also
     * re-enables Answer and clears accepted and settingUp so the user can try again.
     */
    void fail(String message) { if (ended) return; status.setText(message); Toast.makeText(this, message, Toast.LENGTH_LONG).show(); stopRing(); if (accept != null && !answerSet) { accept.setEnabled(true); accepted = false; settingUp = false; } }
    // Shows the final status briefly before closing the call screen.
    void finishWith(int message) { if (ended) return; status.setText(message); stopRing(); main.removeCallbacks(poll); main.removeCallbacks(connectTimeout); main.postDelayed(this::finish, 1_000); }
    void stopRing() {
        // Also cancels the ring timeout, so a call that was accepted or has finished is not closed
        // again by it.
        main.removeCallbacks(ringTimeout);
        if (ringing != null) ringing.stop(); if (vibrator != null) vibrator.cancel();
    }
    /**
     * Ends the call on the server, which is skipped when no call id exists yet, with the current
     * endReason, then closes at once.
     */
    void hangup() { endOnServer(call); finish(); }
    /**
     * Runs on the common pool rather than io, so the request can still go out after onDestroy has
     * shut io down; errors are ignored.
     */
    void endOnServer(String id) {
        if (id.isEmpty()) return;
        CompletableFuture.runAsync(() -> {
            try {
                Client.api("call-end", Client.obj("id", id, "reason", endReason));
            } catch (Exception ignored) {}
        });
    }
    /**
     * Back ends the call like the hang-up button.
     */
    @Override public void onBackPressed() { hangup(); }
    @Override protected void onDestroy() {
        if (call.equals(shownCall)) shownCall = "";
        // ended is set first so that anything already posted or in flight returns early; all
        // pending handler messages are then dropped and ringing stops.
        ended = true; main.removeCallbacksAndMessages(null); stopRing(); if (camera != null) { try { camera.stopCapture(); } catch (Exception ignored) {} camera.dispose(); }
        // The peer connection is disposed before the tracks and sources it uses, and the factory
        // only after all of them.
        if (pc != null) pc.dispose(); if (audioTrack != null) audioTrack.dispose(); if (video != null) video.dispose(); if (audio != null) audio.dispose();
        if (texture != null) texture.dispose(); if (factory != null) factory.dispose(); if (local != null) local.release(); if (remote != null) remote.release(); if (egl != null) egl.release();
        // Restores the audio route, sets the mode back to normal and gives up audio focus.
        if (audioManager != null) { if (Build.VERSION.SDK_INT >= 31) audioManager.clearCommunicationDevice(); else audioManager.setSpeakerphoneOn(false); audioManager.setMode(AudioManager.MODE_NORMAL); if (focus != null) audioManager.abandonAudioFocusRequest(focus); }
        io.shutdown(); super.onDestroy();
    }
    // Maps ICE connection states to the status text shown to the user.
    static int connectionLabel(PeerConnection.IceConnectionState state) {
        switch (state) {
            case CONNECTED:
            case COMPLETED:
                return R.string.ui_connected;
            case DISCONNECTED:
                return R.string.ui_reconnecting;
            case FAILED:
                return R.string.ui_call_failed_please_try_again;
            case CLOSED:
                return R.string.ui_call_ended;
            case NEW:
            case CHECKING:
            default:
                return R.string.ui_connecting;
        }
    }
    void request(String action, JSONObject body, Success success) {
        // Runs the API call off the main thread and handles the result on it. A call started
        // after the screen has closed is ended on the server right away.
        if (ended) return;
        io.execute(() -> {
            // Exceptions thrown by the success callback become fail(). A failed poll clears
            // polling and retries after 1.6 s, and an "Already answered" error on call-answer
            // closes as answered elsewhere; any other error goes to fail().
            try { Object response = Client.api(action, body); main.post(() -> { if (ended) { if (action.equals("call-start")) endOnServer(((JSONObject) response).optString("id")); return; } try { success.run(response); } catch (Exception error) { fail(I18n.error(this, error)); } }); }
            catch (Exception error) { main.post(() -> { if (ended) return; if (action.equals("call-poll")) { polling = false; main.removeCallbacks(poll); main.postDelayed(poll, 1_600); return; } if (action.equals("call-answer") && String.valueOf(error.getMessage()).startsWith("Already answered")) { finishWith(R.string.ui_answered_elsewhere); return; } fail(I18n.error(this, error)); }); }
        });
    }
    /**
     * Converts dp to pixels, rounded; for example, at density 2.75, dp(20) is 55 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Styles a full-width button for the vertical layout: rounded fill in the given colour, white
     * text, a 24 dp icon at the start, at least 52 dp tall, with 6 dp above and below.
     */
    void decorate(Button button, String icon, int color) {
        button.setAllCaps(false); button.setTextSize(15); button.setTextColor(Color.WHITE); button.setPadding(dp(20), dp(12), dp(20), dp(12)); button.setMinHeight(dp(52));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(color); bg.setCornerRadius(dp(18)); button.setBackground(bg);
        Drawable drawable = UiIcon.drawable(this, icon, Color.WHITE); drawable.setBounds(0, 0, dp(24), dp(24));
        button.setCompoundDrawablesRelative(drawable, null, null, null); button.setCompoundDrawablePadding(dp(12));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(6), 0, dp(6)); button.setLayoutParams(params);
    }
}
