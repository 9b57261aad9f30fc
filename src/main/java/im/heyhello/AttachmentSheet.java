/*
 * Builds the tile pickers shown from a chat and from avatar editing. avatar() offers gallery and
 * camera, passing uploadTo to the activity, with an empty value choosing the personal-avatar
 * title. show() offers gallery, camera, file, video and audio, and a red packet only in private
 * chats. add() builds each tile and dismisses the dialog before running its action, and pick()
 * launches the system document picker. In both pickers the dialog is created before the tiles so
 * each tile can close it, and shown only once all are added.
 */
package im.heyhello;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AttachmentSheet {
    static void avatar(MainActivity activity, String uploadTo) {
        LinearLayout panel = activity.column();
        panel.setPadding(activity.dp(20), activity.dp(20), activity.dp(20), activity.dp(24));
        TextView title = activity.text(activity.getString(uploadTo.isEmpty() ? R.string.ui_change_avatar : R.string.ui_change_group_avatar), 19, activity.INK);
        title.setTypeface(null, Typeface.BOLD);
        panel.addView(title);
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(2);
        panel.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        UiDialogs.Builder picker = new UiDialogs.Builder(activity);
        picker.menu = true;
        picker.setView(panel);
        AlertDialog dialog = picker.create();
        add(activity, grid, dialog, "photo", R.string.ui_gallery, () -> activity.pickAvatarFile(uploadTo));
        add(activity, grid, dialog, "camera", R.string.ui_camera, () -> activity.captureAvatar(uploadTo));
        dialog.show();
    }

    static void show(MainActivity activity) {
        LinearLayout panel = activity.column();
        panel.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(20));
        View handle = new View(activity);
        handle.setBackground(activity.shape(0xffd6deeb, 3));
        LinearLayout.LayoutParams handleLayout = new LinearLayout.LayoutParams(activity.dp(34), activity.dp(4));
        handleLayout.gravity = Gravity.CENTER;
        handleLayout.bottomMargin = activity.dp(18);
        panel.addView(handle, handleLayout);
        TextView title = activity.text(activity.getString(R.string.ui_share_to_chat), 19, activity.INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(activity.dp(8), 0, 0, activity.dp(20));
        panel.addView(title);
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(3);
        panel.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        UiDialogs.Builder picker = new UiDialogs.Builder(activity);
        picker.menu = true;
        picker.setView(panel);
        AlertDialog dialog = picker.create();
        add(activity, grid, dialog, "photo", R.string.ui_gallery, () -> pick(activity, "*/*", new String[]{"image/*", "video/*"}));
        add(activity, grid, dialog, "camera", R.string.ui_camera, activity::capturePhoto);
        add(activity, grid, dialog, "file", R.string.ui_file, () -> pick(activity, "*/*", null));
        add(activity, grid, dialog, "video", R.string.ui_video, () -> pick(activity, "video/*", null));
        // Does nothing when no voice recorder is set.
        add(activity, grid, dialog, "play", R.string.ui_audio, () -> { if (activity.voiceRecorder != null) activity.voiceRecorder.show(); });
        // The typed amount must parse as a long; otherwise the parse error goes to activity.error
        // and nothing is sent. Each send gets a new uuid, and on success the view jumps to the
        // latest message and messages are refreshed.
        if (activity.chat != null && activity.chat.optString("kind").equals("private")) add(activity, grid, dialog, "points", R.string.ui_red_packet, () -> activity.ask(activity.getString(R.string.ui_red_packet_points_integer), "", value -> {
            try {
                long amount = Long.parseLong(value);
                activity.call("packet-send", Client.obj("id", activity.uuid(), "chat", activity.chat.optString("id"), "amount", amount), item -> {
                    if (activity.viewport != null) activity.viewport.latest();
                    activity.refreshMessages();
                });
            } catch (Exception e) {
                activity.error(e);
            }
        }));
        dialog.show();
    }

    static void add(MainActivity activity, GridLayout grid, AlertDialog dialog, String key, int title, Runnable action) {
        LinearLayout button = activity.column();
        button.setGravity(Gravity.CENTER);
        button.setPadding(activity.dp(4), activity.dp(10), activity.dp(4), activity.dp(14));
        button.setBackground(UiDialogs.ripple(activity, Color.WHITE, 16));
        FrameLayout badge = new FrameLayout(activity);
        badge.setBackground(activity.shape(0xffedf3ff, 20));
        badge.addView(new UiIcon(activity, key, activity.BLUE), new FrameLayout.LayoutParams(activity.dp(28), activity.dp(28), Gravity.CENTER));
        button.addView(badge, new LinearLayout.LayoutParams(activity.dp(60), activity.dp(60)));
        // Brackets are stripped and the label trimmed, e.g. "[Camera] " becomes "Camera"; the
        // content description keeps the full string.
        TextView label = activity.text(activity.getString(title).replace("[", "").replace("]", "").trim(), 13, activity.INK);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, activity.dp(10), 0, 0);
        button.addView(label, new LinearLayout.LayoutParams(-1, -2));
        GridLayout.LayoutParams layout = new GridLayout.LayoutParams();
        // Width 0 with column weight 1 splits the grid width evenly across its columns.
        layout.width = 0;
        layout.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        grid.addView(button, layout);
        button.setTag("attach-" + key);
        button.setContentDescription(activity.getString(title));
        button.setOnClickListener(view -> {
            // The sheet closes before the action runs, so a screen or dialog opened by the action
            // is not left underneath it.
            dialog.dismiss();
            action.run();
        });
    }

    static void pick(MainActivity activity, String type, String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(type)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (mimeTypes != null) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        activity.startActivityForResult(intent, 42);
    }
}
