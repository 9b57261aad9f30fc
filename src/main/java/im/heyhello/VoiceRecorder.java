/*
 * Records a voice note from a panel opened by tapping the chat's record button, lets the user
 * listen to it, and then sends or discards it. The panel's center button starts the MediaRecorder,
 * stops it, and then plays or pauses a MediaPlayer preview of the temporary file. While recording
 * or previewing, a main-thread tick every 80 ms samples the microphone's peak amplitude, refreshes
 * the time and buttons, and redraws the meter. Sending builds duration and waveform metadata from
 * the peaks and hands the file to the activity for upload; cancelling releases everything and
 * deletes the file.
 */
package im.heyhello;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceRecorder {
    final MainActivity activity;
    final String destination;
    final View trigger;
    MediaRecorder recorder;
    MediaPlayer preview;
    File file;
    /**
     * Peak amplitudes, one per tick while recording; they feed both the meter and the sent
     * waveform.
     */
    final ArrayList<Integer> peaks = new ArrayList<>();
    final Handler timer = new Handler(Looper.getMainLooper());
    final Runnable tick = new Runnable() {
        @Override public void run() {
            // Ends the loop once the panel is gone.
            if (panel == null)
                return;
            if (recording) {
                // getMaxAmplitude returns the peak since the previous call, so each entry covers
                // about one 80 ms tick.
                try { peaks.add(recorder.getMaxAmplitude()); } catch (Exception ignored) {}
                // Recording stops on its own after 7,200,000 ms, which is two hours.
                if (elapsed() >= 7_200_000L) {
                    stop();
                    return;
                }
            }
            update();
            // Keeps ticking only while recording or while the preview is actually playing.
            if (recording || (preview != null && !preparing && preview.isPlaying()))
                timer.postDelayed(this, 80);
        }
    };
    LinearLayout panel;
    Meter meter;
    TextView status, control, sendButton;
    /**
     * held is set by a press on the trigger, so only the release of that same press opens the
     * panel.
     */
    boolean recording, preparing, held;
    /**
     * started is the elapsedRealtime reading when recording began; duration is the recorded length
     * in ms, fixed by stop().
     */
    long started, duration;

    VoiceRecorder(MainActivity host, String chat, View button) {
        activity = host;
        destination = chat;
        trigger = button;
        button.setOnTouchListener((view, event) -> touch(event));
    }

    boolean touch(MotionEvent event) {
        // With text in the input, the listener returns false and leaves the touch to the button's
        // own handling.
        if (activity.input != null && !activity.input.getText().toString().trim().isEmpty())
            return false;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            held = true;
            return true;
        case MotionEvent.ACTION_UP:
            // A release after a press opens the panel, while a cancelled gesture clears held so
            // nothing opens.
            if (held)
                show();
            held = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
            held = false;
            return true;
        }
        return true;
    }

    void show() {
        // A second tap while the panel is shown does nothing.
        if (panel != null)
            return;
        if (activity.input != null)
            ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(activity.input.getWindowToken(), 0);
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        panel.setBackground(activity.shape(0xffedf3ff, 20));
        LinearLayout top = activity.row();
        TextView close = button("close", R.string.ui_cancel, 44);
        top.addView(close);
        close.setOnClickListener(v -> cancel());
        status = activity.text("0:00", 16, activity.INK);
        status.setGravity(Gravity.CENTER);
        top.addView(status, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        sendButton = button("send", R.string.ui_send, 44);
        top.addView(sendButton);
        sendButton.setOnClickListener(v -> send());
        panel.addView(top);
        meter = new Meter(activity);
        panel.addView(meter, new LinearLayout.LayoutParams(-1, activity.dp(40)));
        LinearLayout middle = activity.row();
        middle.setGravity(Gravity.CENTER);
        control = button("microphone", R.string.ui_audio, 64);
        control.setBackground(activity.shape(activity.BLUE, 32));
        control.setPadding(activity.dp(20), 0, activity.dp(20), 0);
        middle.addView(control, new LinearLayout.LayoutParams(activity.dp(64), activity.dp(64)));
        control.setOnClickListener(v -> {
            if (recording) stop();
            else if (file != null) listen();
            else start();
        });
        panel.addView(middle);
        // Inserts the panel before the root's last child; Math.max keeps the index at 0 for an
        // empty root.
        activity.root.addView(panel, Math.max(0, activity.root.getChildCount() - 1));
        // Starts transparent and 16 dp low, then fades and slides into place over 180 ms.
        panel.setAlpha(0);
        panel.setTranslationY(activity.dp(16));
        panel.animate().alpha(1).translationY(0).setDuration(180).start();
        // Draws the idle state, with send disabled because there is no file yet.
        update();
    }

    TextView button(String icon, int name, int side) {
        TextView value = activity.text("", 22, activity.BLUE);
        value.setGravity(Gravity.CENTER);
        // Splits the side minus 24 dp between left and right padding: a 44 dp button gets 10 dp on
        // each side, and a 64 dp one gets 20.
        value.setPadding(activity.dp((side - 24) / 2), 0, activity.dp((side - 24) / 2), 0);
        value.setCompoundDrawablesWithIntrinsicBounds(UiIcon.drawable(activity, icon, activity.BLUE), null, null, null);
        value.setContentDescription(activity.getString(name));
        value.setLayoutParams(new LinearLayout.LayoutParams(activity.dp(side), activity.dp(side)));
        return value;
    }

    void start() {
        // The panel must exist first, because update() writes to its views.
        show();
        // Does nothing while already recording, while a recording waits to be sent, or while a
        // call is shown.
        if (recording || file != null || callActive())
            return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without the microphone permission, it requests it and returns without recording.
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 72);
            return;
        }
        try {
            // Pauses any playing voice message before the microphone opens.
            if (VoiceMessage.active != null)
                VoiceMessage.active.pause();
            file = File.createTempFile("hh-voice-", ".m4a", PhotoFiles.directory(activity));
            recorder = new MediaRecorder();
            // MediaRecorder needs its source set before the format, and the format before the
            // encoder, all before prepare() and start().
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
            recording = true;
            // Elapsed time counts from here, on a clock that keeps running through deep sleep.
            started = SystemClock.elapsedRealtime();
            duration = 0;
            peaks.clear();
            update();
            timer.post(tick);
            control.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        } catch (Exception error) {
            // Any setup failure removes the panel and deletes the temporary file before the error
            // is reported.
            cancel();
            activity.error(error);
        }
    }

    boolean callActive() {
        // A call counts as active when the call screen's shownCall is not empty.
        return !CallActivity.shownCall.isEmpty();
    }

    void update() {
        if (panel == null)
            return;
        boolean play = preview != null && !preparing && preview.isPlaying();
        // Shows the elapsed time while recording, the preview position once it has moved past 0,
        // and otherwise the recorded length.
        status.setText(
            VoiceMessage.clock(recording ? elapsed()
                : preview != null && !preparing && preview.getCurrentPosition() > 0
                ? preview.getCurrentPosition() : duration));
        control.setCompoundDrawablesWithIntrinsicBounds(
            UiIcon.drawable(activity, recording ? "stop" : file == null ? "microphone" : play ? "pause" : "play", Color.WHITE),
            null, null, null);
        control.setContentDescription(activity.getString(recording ? R.string.ui_stop : file == null ? R.string.ui_audio : R.string.ui_tap_to_play_audio));
        control.setEnabled(!preparing);
        // Send needs a finished recording of at least 500 ms with no preview preparing; send()
        // checks the same rules.
        sendButton.setEnabled(file != null && !recording && duration >= 500 && !preparing);
        sendButton.setAlpha(sendButton.isEnabled() ? 1 : .3f);
        meter.invalidate();
    }

    long elapsed() {
        // Milliseconds since recording began, never negative.
        return Math.max(0, SystemClock.elapsedRealtime() - started);
    }

    void stop() {
        if (!recording)
            return;
        // The length is measured from the clock at the moment stop is requested, not read from the
        // file.
        duration = elapsed();
        recording = false;
        timer.removeCallbacks(tick);
        try {
            // MediaRecorder.stop() throws when no valid audio was captured, such as right after
            // start, and the whole recording is then discarded.
            recorder.stop();
        } catch (Exception error) {
            cancel();
            return;
        } finally {
            // Also runs after cancel(), which has already released and cleared recorder, so the
            // null check avoids a second release.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
        update();
    }

    void listen() {
        // No preview while recording, before a file exists, or while one is preparing.
        if (file == null || recording || preparing)
            return;
        try {
            if (preview != null) {
                // An existing preview toggles between pause and resume, and the tick follows
                // playback.
                if (preview.isPlaying()) {
                    preview.pause();
                    timer.removeCallbacks(tick);
                } else {
                    preview.start();
                    timer.post(tick);
                }
            } else {
                preview = new MediaPlayer();
                preview.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                preview.setDataSource(file.getPath());
                // preparing disables the control and send buttons until playback can start.
                preparing = true;
                preview.setOnPreparedListener(player -> {
                    // A callback from a player that is no longer the current preview is ignored.
                    if (player != preview) {
                        return;
                    }
                    preparing = false;
                    player.start();
                    timer.post(tick);
                    update();
                });
                preview.setOnCompletionListener(player -> {
                    // Rewinding to 0 makes update() show the full length again, and the next tap
                    // replays from the start.
                    player.seekTo(0);
                    timer.removeCallbacks(tick);
                    update();
                });
                preview.setOnErrorListener((player, error, extra) -> {
                    // The failed player is dropped so the next tap builds a new one.
                    preparing = false;
                    player.release();
                    preview = null;
                    update();
                    return true;
                });
                preview.prepareAsync();
            }
            update();
        } catch (Exception error) {
            preparing = false;
            activity.error(error);
        }
    }

    JSONObject metadata() {
        JSONArray samples = new JSONArray();
        // Makes up to 64 bins, each holding the loudest peak in its share of the samples: with 128
        // peaks, bin i covers entries 2i and 2i+1; with 10 peaks, each bin holds one; with none,
        // the waveform is empty.
        int bins = Math.min(64, peaks.size());
        for (int i = 0; i < bins; ++i) {
            int value = 0;
            for (int j = peaks.size() * i / bins; j < peaks.size() * (i + 1) / bins; ++j)
                value = Math.max(value, peaks.get(j));
            // Scales the peak against 32767 and takes the square root, with a floor of .04; a peak
            // of 8192 gives 0.5.
            samples.put(Double.valueOf(Math.max(.04, Math.sqrt(value / 32767.0))));
        }
        // Uses the same duration_ms and waveform keys that VoiceMessage reads.
        return Client.obj("duration_ms", duration, "waveform", samples);
    }

    void send() {
        if (recording || file == null || duration < 500 || preparing)
            return;
        JSONObject voice = metadata();
        // The file is cleared before the upload so a later cancel() can't delete the file being
        // sent; removePanel() leaves the file alone.
        File current = file;
        removePanel();
        file = null;
        activity.uploadVoice(PhotoFiles.uri(current), destination, voice);
    }

    void removePanel() {
        // Stops both the recording tick and any preview tick.
        timer.removeCallbacksAndMessages(null);
        if (preview != null) {
            preview.release();
            preview = null;
        }
        preparing = false;
        if (panel != null) {
            panel.animate().cancel();
            activity.root.removeView(panel);
            panel = null;
        }
    }

    void cancel() {
        held = false;
        timer.removeCallbacksAndMessages(null);
        if (recorder != null) {
            // stop() is called only while recording, and its failure is ignored because the file
            // is deleted anyway.
            try { if (recording) recorder.stop(); } catch (Exception ignored) {}
            recorder.release();
            recorder = null;
        }
        recording = false;
        removePanel();
        // Deleting the file here is what discards an unsent recording.
        if (file != null) {
            file.delete();
            file = null;
        }
    }

    /**
     * An inner class, so it reads the recorder's peaks, preview and state directly.
     */
    final class Meter extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Meter(Context context) { super(context); }

        @Override protected void onDraw(Canvas canvas) {
            int bars = 48;
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(activity.dp(3));
            float step = getWidth() / (float)bars;
            float played = preview != null && !preparing && duration > 0
                ? preview.getCurrentPosition() / (float)duration : 0;
            for (int i = 0; i < bars; ++i) {
                // While recording, it shows the newest 48 peaks, scrolling left; after stopping,
                // it spreads 48 samples over the whole recording.
                int index = recording ? peaks.size() - bars + i
                    : (int)(peaks.size() * i / (float)bars);
                // Out-of-range indexes, such as the negative ones early in a recording with fewer
                // than 48 peaks, draw a flat .04 bar.
                float level = index >= 0 && index < peaks.size()
                    ? (float)Math.sqrt(peaks.get(index) / 32767.0) : .04f;
                // Bars take up to 80% of the height and never less than 3 dp.
                float height = Math.max(activity.dp(3), getHeight() * .8f * Math.min(1f, level));
                // Every bar uses BLUE while recording; during a preview, only bars before the
                // played fraction do, so half played fills bars 0 to 23.
                paint.setColor(recording || i / (float)bars < played ? activity.BLUE : 0xffadc3e8);
                float x = (i + .5f) * step;
                canvas.drawLine(x, (getHeight() - height) / 2, x, (getHeight() + height) / 2, paint);
            }
        }
    }
}
