/*
 * Shows one photo in one of two modes, chosen by whether the launching Intent carries a data Uri.
 * With a Uri (preview mode) the photo is copied, can be doodled on or cropped, and "Send" or
 * "Save" returns a Uri plus the "chat" extra through setResult. Without one, the file named by the
 * "file" extra is fetched for viewing, and a tap toggles fullscreen. Loading, export and cleanup
 * all run in order on one background executor. The destroyed flag keeps its posted UI callbacks
 * from touching a finished activity.
 */
package im.heyhello;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoActivity extends Activity {
    /**
     * A single thread means onDestroy's cleanup task runs only after any pending load or export,
     * so the canvas is never closed mid-use.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    PhotoCanvas photo;
    LinearLayout root, header, tools;
    TextView status;
    Button send, draw;
    Uri original;
    File source;
    /**
     * These flags are read and written on the UI thread; busy locks out edits, back and repeat
     * confirms while an export runs.
     */
    boolean previewMode, busy, destroyed, fullscreen, cropMode;
    String destination;
    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(I18n.wrap(base)); }
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        original = getIntent().getData();
        // A data Uri marks preview mode; the crop flag only changes behaviour when that Uri is
        // present.
        previewMode = original != null;
        cropMode = getIntent().getBooleanExtra("crop", false);
        destination = getIntent().getStringExtra("chat");
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(4), dp(8), dp(12), dp(8));
        header.addView(icon("back", R.string.ui_back, this::onBackPressed), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text(cropMode ? R.string.ui_crop_avatar : previewMode ? R.string.ui_photo_preview : R.string.ui_view_original, 18, 0xff142543);
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (previewMode) {
            send = new Button(this); send.setText(cropMode ? R.string.ui_save : R.string.ui_send); send.setTag("photo-send");
            // Send stays disabled until load() succeeds, because confirm() needs a loaded canvas.
            UiDialogs.button(send, true); send.setEnabled(false); send.setOnClickListener(v -> confirm());
            header.addView(send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(46)));
        }
        root.addView(header);
        FrameLayout stage = new FrameLayout(this);
        photo = new PhotoCanvas(this); photo.cropMode = cropMode;
        // Only viewer mode toggles fullscreen, since doodling in preview mode also uses touches.
        if (!previewMode) photo.singleTap = this::toggleFullscreen;
        stage.addView(photo, new FrameLayout.LayoutParams(-1, -1));
        status = text(R.string.ui_downloading, 14, Color.WHITE); status.setGravity(Gravity.CENTER); status.setPadding(dp(20), dp(20), dp(20), dp(20));
        stage.addView(status, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        root.addView(stage, new LinearLayout.LayoutParams(-1, 0, 1));
        if (previewMode && !cropMode) {
            tools = new LinearLayout(this); tools.setOrientation(LinearLayout.VERTICAL); tools.setPadding(dp(12), dp(8), dp(12), dp(10));
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            draw = new Button(this); draw.setText(R.string.ui_doodle); draw.setTag("photo-draw"); UiDialogs.button(draw, false);
            draw.setOnClickListener(v -> { photo.drawing = !photo.drawing; UiDialogs.button(draw, photo.drawing); });
            row.addView(draw, new LinearLayout.LayoutParams(0, dp(46), 1));
            row.addView(icon("history", R.string.ui_undo, () -> { if (!busy) photo.undo(); }), new LinearLayout.LayoutParams(dp(48), dp(48)));
            row.addView(icon("erase", R.string.ui_clear_drawing, () -> { if (!busy) { photo.strokes.clear(); photo.invalidate(); } }), new LinearLayout.LayoutParams(dp(48), dp(48)));
            tools.addView(row);
            LinearLayout swatches = new LinearLayout(this); swatches.setGravity(Gravity.CENTER);
            int[] palette = {0xff246bfd, 0xffef5364, 0xffffc438, 0xff29ae82, 0xffffffff, 0xff000000};
            int[] names = {R.string.ui_blue, R.string.ui_red, R.string.ui_yellow, R.string.ui_green, R.string.ui_white, R.string.ui_black};
            for (int i = 0; i < palette.length; i++) {
                int chosen = palette[i]; FrameLayout dot = new FrameLayout(this); dot.setContentDescription(getString(names[i]));
                View circle = new View(this); GradientDrawable round = new GradientDrawable(); round.setColor(chosen); round.setShape(GradientDrawable.OVAL); round.setStroke(dp(2), 0xffd8e2ef); circle.setBackground(round);
                dot.addView(circle, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
                // Picking a swatch also turns drawing on and highlights only the tapped dot,
                // clearing every sibling first; tapping red, for example, sets photo.color to
                // 0xffef5364 even if drawing was off.
                dot.setOnClickListener(v -> { if (!busy) { photo.color = chosen; photo.drawing = true; UiDialogs.button(draw, true); for (int j = 0; j < swatches.getChildCount(); j++) swatches.getChildAt(j).setBackgroundColor(0); dot.setBackground(UiDialogs.ripple(this, 0xffe8efff, 12)); } });
                swatches.addView(dot, new LinearLayout.LayoutParams(0, dp(44), 1));
            }
            tools.addView(swatches); root.addView(tools);
        }
        if (previewMode) { TextView hint = text(cropMode ? R.string.ui_avatar_crop_hint : R.string.ui_photo_zoom_hint, 12, 0xff8290a5); hint.setGravity(Gravity.CENTER); hint.setPadding(dp(10), dp(6), dp(10), dp(10)); root.addView(hint); }
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content is laid out behind the system bars from here on, so the insets listener must
            // add the padding back.
            getWindow().setDecorFitsSystemWindows(false);
            // Pad around system bars and cutouts unless in fullscreen
            root.setOnApplyWindowInsetsListener((v, insets) -> { Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); v.setPadding(fullscreen ? 0 : bars.left, fullscreen ? 0 : bars.top, fullscreen ? 0 : bars.right, fullscreen ? 0 : bars.bottom); return insets; });
            // Forces the first insets pass so the padding applies before any bar change.
            root.requestApplyInsets();
        }
        load();
    }
    void load() {
        io.execute(() -> {
            try {
                // Runs on the io thread; source is kept so onDestroy can delete this working file.
                File image = previewMode ? PhotoFiles.copy(this, original)
                        : PhotoFiles.fetch(this, getIntent().getStringExtra("file"));
                source = image; photo.load(image);
                // On success the canvas is fitted, the status text hidden and Send enabled, unless
                // the activity has already been destroyed.
                runOnUiThread(() -> { if (!destroyed) { photo.fit(); status.setVisibility(View.GONE); if (send != null) send.setEnabled(true); } });
            } catch (Exception | OutOfMemoryError error) {
                runOnUiThread(() -> { if (!destroyed) { status.setText(R.string.ui_photo_unavailable); if (send != null) send.setEnabled(false); } });
            }
        });
    }
    void confirm() {
        // Returns without effect if an export is running or the image has not loaded.
        if (busy || !photo.ready) return;
        busy = true; send.setEnabled(false); photo.setEnabled(false); if (draw != null) draw.setEnabled(false);
        io.execute(() -> {
            try {
                final Uri result;
                // Crop mode always exports a new file; otherwise, with no strokes drawn, the
                // untouched original Uri is returned and no export happens.
                if (cropMode) result = PhotoFiles.uri(photo.exportCrop(this));
                else result = photo.strokes.isEmpty() ? original : PhotoFiles.uri(photo.export(this));
                // If the activity died during export, the result goes to PhotoFiles.removeEdited
                // instead of being delivered.
                runOnUiThread(() -> { if (destroyed) PhotoFiles.removeEdited(this, result); else { setResult(RESULT_OK, new Intent().setData(result).putExtra("chat", destination)); finish(); } });
            } catch (Exception | OutOfMemoryError error) {
                // A failed export re-enables the controls so the user can retry.
                runOnUiThread(() -> { if (!destroyed) { busy = false; send.setEnabled(true); photo.setEnabled(true); if (draw != null) draw.setEnabled(true); Toast.makeText(this, R.string.ui_photo_unavailable, Toast.LENGTH_LONG).show(); } });
            }
        });
    }
    void toggleFullscreen() {
        // Also returns early in preview mode, where the header holds the Send button.
        if (previewMode) return; fullscreen = !fullscreen; header.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) { controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); if (fullscreen) controller.hide(WindowInsets.Type.systemBars()); else controller.show(WindowInsets.Type.systemBars()); }
            // Re-running insets lets the listener read the new fullscreen flag and drop or restore
            // the padding; the return skips the older flag path.
            root.requestApplyInsets(); return;
        }
        // Before API 30 the legacy visibility flags hide and restore the bars instead.
        getWindow().getDecorView().setSystemUiVisibility(fullscreen ? (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) : View.SYSTEM_UI_FLAG_VISIBLE);
    }
    /**
     * Back first leaves fullscreen, and it is ignored while an export is busy.
     */
    @Override public void onBackPressed() { if (fullscreen) toggleFullscreen(); else if (!busy) super.onBackPressed(); }
    /**
     * Cleanup is queued rather than run here so it follows pending io tasks; shutdown still lets
     * queued tasks finish.
     */
    @Override protected void onDestroy() { destroyed = true; io.execute(() -> { photo.close(); if (source != null) source.delete(); }); io.shutdown(); super.onDestroy(); }
    /**
     * Converts density-independent pixels to rounded pixels, e.g. dp(48) at density 2.75 gives
     * 132.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView text(int value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }
    View icon(String name, int label, Runnable action) { FrameLayout button = new FrameLayout(this); button.setContentDescription(getString(label)); button.setBackground(UiDialogs.ripple(this, 0, 12)); button.addView(new UiIcon(this, name, 0xff246bfd), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER)); button.setOnClickListener(v -> action.run()); return button; }
}
