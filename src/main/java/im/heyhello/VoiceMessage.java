/*
 * Shows one voice message as a play button, a waveform, a speed label, a time label and a seek
 * bar, and plays its audio on demand. The first tap fetches the file on the activity's pool, then
 * builds a MediaPlayer on the main thread and starts it once it is prepared; later taps pause or
 * resume. While playing, a main-thread tick refreshes the time and seek bar every 100 ms, and the
 * seek bar drives the waveform's fill. The static active field lets only one instance play at a
 * time, and close() on detach releases the player and deletes the fetched file.
 */
package im.heyhello;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class VoiceMessage extends LinearLayout {
    /**
     * The instance last started through start(); starting another one pauses it first, and
     * completion or close() clears it when it still points here.
     */
    static VoiceMessage active;

    final MainActivity activity;
    final JSONObject message;
    final TextView play;
    final Wave wave;
    final TextView speed;
    final TextView time;
    final SeekBar seek;
    MediaPlayer player;
    File file;
    /**
     * Playback speed, cycled 1 → 1.5 → 2 → 1 by the speed label.
     */
    float rate = 1;
    /**
     * loading blocks taps while a fetch or prepare runs; disposed marks a closed view so late
     * callbacks drop their work; seeking keeps the tick from moving the bar under the user's
     * finger.
     */
    boolean loading, disposed, seeking;
    final Handler timer = new Handler(Looper.getMainLooper());
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting, so a released player or a closed view ends the loop.
            if (player == null || disposed)
                return;
            int duration = player.getDuration();
            int position = player.getCurrentPosition();
            time.setText(clock(position) + " / " + clock(duration));
            // Progress runs from 0 to 1000, and the long multiply keeps position times 1000 from
            // overflowing an int on recordings past about 35 minutes; 30000 of 120000 ms gives
            // 250.
            if (!seeking && duration > 0)
                seek.setProgress((int)(position * 1000L / duration));
            // Rescheduling only while playing means a pause or completion ends the loop after one
            // last refresh.
            if (player.isPlaying())
                timer.postDelayed(this, 100);
        }
    };

    /**
     * Negative input is clamped to zero; 125000 ms gives 125 s and "2:05", and the root locale
     * keeps the digits the same in every language.
     */
    static String clock(long milliseconds) {
        long seconds = Math.max(0, milliseconds) / 1000;
        return String.format(java.util.Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Reads the length from the message's voice metadata, or 0 when the voice object or its field
     * is missing.
     */
    long duration() {
        JSONObject voice = message.optJSONObject("voice");
        return voice == null ? 0 : voice.optLong("duration_ms");
    }

    VoiceMessage(MainActivity host, JSONObject value) {
        super(host);
        activity = host;
        message = value;
        setOrientation(VERTICAL);
        setMinimumWidth(host.dp(230));
        LinearLayout top = host.row();
        play = host.text("", 23, host.BLUE);
        icon("play");
        play.setGravity(Gravity.CENTER);
        play.setContentDescription(host.getString(R.string.ui_tap_to_play_audio));
        top.addView(play, new LinearLayout.LayoutParams(host.dp(42), host.dp(42)));
        JSONObject voice = value.optJSONObject("voice");
        wave = new Wave(host, voice);
        top.addView(wave, new LinearLayout.LayoutParams(0, host.dp(32), 1));
        speed = host.text("1×", 12, host.BLUE);
        speed.setGravity(Gravity.CENTER);
        top.addView(speed, new LinearLayout.LayoutParams(host.dp(34), host.dp(42)));
        addView(top);
        LinearLayout bottom = host.row();
        time = host.text(clock(duration()), 11, host.MUTED);
        bottom.addView(time, new LinearLayout.LayoutParams(host.dp(68), host.dp(24)));
        seek = new SeekBar(host);
        seek.setMax(1000);
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(host.BLUE));
        seek.setThumbTintList(android.content.res.ColorStateList.valueOf(host.BLUE));
        bottom.addView(seek, new LinearLayout.LayoutParams(0, host.dp(24), 1));
        addView(bottom);
        play.setOnClickListener(click -> toggle());
        speed.setOnClickListener(click -> {
            // Each tap steps to the next rate, and the label is picked to match it.
            rate = rate == 1f ? 1.5f : rate == 1.5f ? 2f : 1f;
            speed.setText(rate == 1f ? "1×" : rate == 2f ? "2×" : "1.5×");
            // Only a playing player takes the rate now: a non-zero speed would start a paused one.
            // start() applies the rate when playback resumes.
            if (player != null && player.isPlaying())
                try { player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate)); } catch (Exception ignored) {}
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Runs for user drags and tick updates alike, so the waveform fill always follows
                // the bar.
                wave.progress = value / 1000f;
                wave.invalidate();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { seeking = true; }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (player != null)
                    player.seekTo((int)(player.getDuration() * (bar.getProgress() / 1000f)));
                seeking = false;
            }
        });
    }

    /**
     * Ignores taps on a closed view or while loading; an existing player is paused or resumed, and
     * only the first tap fetches and prepares the audio.
     */
    void toggle() {
        if (disposed || loading)
            return;
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                icon("play");
            } else
                start();
            return;
        }
        loading = true;
        play.setText("…");
        activity.pool.execute(() -> {
            File local = null;
            try {
                // Runs on the pool thread; the result is handed to the main thread, where the
                // player and views are touched.
                local = PhotoFiles.fetch(activity, message.optString("file"));
                File ready = local;
                activity.runOnUiThread(() -> {
                    // The view may have been closed while the fetch ran, so the fresh file is
                    // deleted instead of kept.
                    if (disposed) {
                        ready.delete();
                        return;
                    }
                    file = ready;
                    try {
                        player = new MediaPlayer();
                        player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                        player.setDataSource(file.getPath());
                        player.setOnPreparedListener(prepared -> {
                            // Playback starts by itself once preparation finishes, with loading
                            // cleared first so later taps toggle.
                            loading = false;
                            start();
                        });
                        player.setOnCompletionListener(done -> {
                            // Stops the tick, resets the bar and shows the full length again; the
                            // player is kept, so the next tap replays through start().
                            timer.removeCallbacks(tick);
                            icon("play");
                            seek.setProgress(0);
                            time.setText(clock(done.getDuration()));
                            if (active == this)
                                active = null;
                        });
                        player.setOnErrorListener((p, error, extra) -> {
                            // close() marks the view disposed, so after a playback error toggle()
                            // ignores further taps on this message.
                            close();
                            icon("play");
                            return true;
                        });
                        player.prepareAsync();
                    } catch (Exception error) {
                        // A player without a source can't start, so it is dropped with its file
                        // and the next tap fetches again.
                        if (player != null)
                            player.release();
                        player = null;
                        file.delete();
                        loading = false;
                        icon("play");
                        activity.error(error);
                    }
                });
            } catch (Exception error) {
                // Any file already fetched is deleted and the button is restored on the main
                // thread; the error is shown only if the view still lives.
                if (local != null)
                    local.delete();
                activity.runOnUiThread(() -> {
                    loading = false;
                    icon("play");
                    if (!disposed)
                        activity.error(error);
                });
            }
        });
    }

    /**
     * Clears the text first because the fetch shows "…" as text, and draws the icon as a left
     * compound drawable.
     */
    void icon(String name) {
        play.setText("");
        play.setCompoundDrawablesWithIntrinsicBounds(UiIcon.drawable(activity, name, activity.BLUE), null, null, null);
        play.setPadding(activity.dp(8), activity.dp(6), 0, activity.dp(6));
    }

    void start() {
        // Pausing the previous instance keeps playback to one message at a time.
        if (active != null && active != this)
            active.pause();
        active = this;
        // Applies the stored rate on every start and resume.
        player.setPlaybackParams(new PlaybackParams().setSpeed(rate));
        player.start();
        icon("pause");
        // Removing before posting keeps a single tick loop running even when start() is called
        // while one is pending.
        timer.removeCallbacks(tick);
        timer.post(tick);
    }

    void pause() {
        if (player != null && player.isPlaying())
            player.pause();
        icon("play");
        timer.removeCallbacks(tick);
    }

    void close() {
        // Setting disposed first makes pending fetch callbacks discard their file, and removing
        // all callbacks ends the tick.
        disposed = true;
        timer.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        if (file != null)
            file.delete();
        if (active == this)
            active = null;
    }

    /**
     * Ties the player and file to the view's time in a window; disposed is never reset, so a
     * reattached view stays inert.
     */
    @Override protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    /**
     * Draws the message's waveform as rounded vertical bars, filled up to progress, a 0 to 1
     * fraction set by the seek listener.
     */
    static final class Wave extends View {
        private final float[] levels;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float progress;

        Wave(android.content.Context context, JSONObject voice) {
            super(context);
            JSONArray values = voice == null ? null : voice.optJSONArray("waveform");
            levels = new float[values == null ? 0 : values.length()];
            for (int i = 0; i < levels.length; ++i)
                levels[i] = (float)values.optDouble(i, 0.1);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // With no waveform it draws 40 flat bars at a tenth of the height.
            int count = levels.length == 0 ? 40 : levels.length;
            float width = getWidth() / (float)count;
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The stroke is 45% of each bar's slot, and at least 2 px.
            paint.setStrokeWidth(Math.max(2, width * .45f));
            for (int i = 0; i < count; ++i) {
                float level = levels.length == 0
                    ? getHeight() * .1f
                    : Math.max(3, getHeight() * Math.min(1f, levels[i]));
                // A bar is filled when its start lies before progress: with 40 bars and progress
                // 0.25, bars 0 to 9 are filled.
                paint.setColor(i / (float)count < progress ? 0xff246bfd : 0xff9fbcec);
                float x = (i + .5f) * width;
                // Each line is centered vertically; levels above 1 are capped at full height, and
                // bars never drop below 3 px.
                canvas.drawLine(x, (getHeight() - level) / 2, x, (getHeight() + level) / 2, paint);
            }
        }
    }
}
