package im.heyhello;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The screen shown while start() loads the signed-in user, and again with a retry button when
 * that load fails or times out.
 */
final class StartupScreen {
    static void show(MainActivity activity, boolean loading) {
        activity.base();
        LinearLayout panel = activity.column();
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(activity.dp(8), 0, activity.dp(8), activity.dp(48));
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.logo);
        panel.addView(logo, new LinearLayout.LayoutParams(activity.dp(78), activity.dp(78)));
        TextView title = activity.text(activity.getString(loading ? R.string.ui_startup_loading : R.string.ui_startup_failed), 20, activity.INK);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, activity.dp(24), 0, activity.dp(8));
        panel.addView(title);
        TextView help = activity.text(activity.getString(loading ? R.string.ui_startup_loading_help : R.string.ui_startup_failed_help), 14, activity.MUTED);
        help.setGravity(Gravity.CENTER);
        panel.addView(help);
        if (!loading) {
            // Retrying runs the whole startup again, which shows this screen in its loading form.
            Button retry = activity.button(activity.getString(R.string.ui_startup_retry), activity::start);
            retry.setTag("startup-retry");
            UiDialogs.button(retry, true);
            ((LinearLayout.LayoutParams) retry.getLayoutParams()).topMargin = activity.dp(28);
            panel.addView(retry);
        }
        activity.root.addView(panel, new LinearLayout.LayoutParams(-1, 0, 1));
    }
}
