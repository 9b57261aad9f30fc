package im.heyhello;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the report pages (report a user or a message, my reports) and the legal documents page.
 * The page shell, the visibility check and the date format come from AccountPages, so these pages
 * look and behave like the other settings sub-pages.
 */
final class ReportPages {
    /** Reason keys sent to the server, in the order shown, with their labels at the same index. */
    static final String[] REASONS = {"spam", "harassment", "fraud", "sexual", "violence", "other"};
    static final int[] REASON_LABELS = {R.string.ui_report_spam, R.string.ui_report_harassment, R.string.ui_report_fraud, R.string.ui_report_sexual, R.string.ui_report_violence, R.string.ui_report_other};
    static final String[] STATUSES = {"pending", "resolved", "dismissed"};
    static final int[] STATUS_LABELS = {R.string.ui_report_pending, R.string.ui_report_resolved, R.string.ui_report_dismissed};
    static final String[] ACTIONS = {"ban_login", "block", "restrict", "remove_message", "dismiss"};
    static final int[] ACTION_LABELS = {R.string.ui_report_ban_login, R.string.ui_report_block, R.string.ui_report_restrict, R.string.ui_report_remove_message, R.string.ui_report_dismiss};

    final MainActivity activity;
    final AccountPages pages;
    /**
     * Where back leads, fixed when this object is made, that is while the calling screen is still
     * shown: sign-in while no user is loaded, the open chat for a message report, otherwise the
     * current home tab (settings, or contacts for the friend menu).
     */
    final Runnable back;
    /** The picked reason key, empty until one is chosen. */
    String reason = "";

    ReportPages(MainActivity activity) {
        this.activity = activity;
        pages = new AccountPages(activity);
        JSONObject chat = activity.chat;
        String tab = activity.tab;
        if (activity.me == null) back = activity::login;
        else if (activity.page.equals("chat") && chat != null) back = () -> activity.open(chat);
        else back = () -> activity.home(tab);
    }

    /** AccountPages.page, with back replaced by the calling screen. */
    LinearLayout page(String key, int title) {
        pages.page(key, title);
        activity.pageBack = back;
        return pages.content;
    }

    /** The label for a server key, or the key itself when it is not one of the known keys. */
    String label(String[] keys, int[] labels, String value) {
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(value)) return activity.getString(labels[i]);
        return value;
    }

    /** Reports a user (message "") or one of the user's messages. */
    void submit(long user, String message) {
        LinearLayout content = page("report", message.isEmpty() ? R.string.ui_report_user : R.string.ui_report_message);
        content.addView(activity.text(activity.getString(R.string.ui_report_help), 15, activity.INK));
        TextView heading = activity.text(activity.getString(R.string.ui_report_reason), 16, activity.INK);
        heading.setTypeface(null, android.graphics.Typeface.BOLD);
        heading.setPadding(0, activity.dp(22), 0, activity.dp(10));
        content.addView(heading);
        EditText detail = activity.field(activity.getString(R.string.ui_report_detail), false);
        // Several lines for the free text, growing with it, instead of the field's single line.
        detail.setSingleLine(false);
        detail.setMinLines(3);
        detail.setGravity(Gravity.TOP | Gravity.START);
        detail.getLayoutParams().height = -2;
        detail.setTag("report-detail");
        Button send = activity.button(activity.getString(R.string.ui_report_submit), () -> {});
        send.setTag("report-submit");
        // Disabled until a reason is picked.
        send.setEnabled(false);
        RadioGroup choice = new RadioGroup(activity);
        choice.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6));
        choice.setBackground(activity.shape(Color.WHITE, 14));
        for (int i = 0; i < REASONS.length; i++) {
            String key = REASONS[i];
            RadioButton option = new RadioButton(activity);
            option.setText(activity.getString(REASON_LABELS[i]));
            option.setTextColor(activity.INK);
            option.setTextSize(15);
            option.setMinHeight(activity.dp(48));
            option.setTag("report-reason-" + key);
            option.setOnCheckedChangeListener((view, checked) -> { if (checked) { reason = key; send.setEnabled(true); } });
            choice.addView(option);
        }
        content.addView(choice);
        content.addView(detail);
        // Disabled while the request runs so a double tap sends one report; a failure enables it
        // again. On success the toast is shown and back runs, unless the user has already left.
        send.setOnClickListener(ignored -> {
            send.setEnabled(false);
            activity.callRecoverable("report", Client.obj("user", user, "message", message, "reason", reason, "detail", detail.getText().toString()), item -> {
                activity.toast(activity.getString(R.string.ui_report_sent));
                if (pages.visible("report")) activity.pageBack.run();
            }, () -> send.setEnabled(true));
        });
        content.addView(send);
    }

    /** Lists the user's own reports, newest first as the server returns them. */
    void mine() {
        page("reports", R.string.ui_my_reports);
        activity.call("reports", Client.obj(), item -> {
            if (!pages.visible("reports")) return;
            LinearLayout content = pages.content;
            JSONArray reports = (JSONArray) item;
            if (reports.length() == 0) activity.pageNote(content, activity.getString(R.string.ui_no_records));
            for (int i = 0; i < reports.length(); i++) {
                JSONObject report = reports.getJSONObject(i);
                LinearLayout card = activity.column();
                card.setTag("report-" + report.optLong("id"));
                card.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
                card.setBackground(activity.shape(Color.WHITE, 18));
                LinearLayout head = activity.row();
                TextView title = activity.text(label(REASONS, REASON_LABELS, report.optString("reason")), 16, activity.INK);
                title.setTypeface(null, android.graphics.Typeface.BOLD);
                head.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
                // The status, followed by the action taken when there is one.
                String action = report.optString("action");
                TextView status = activity.text(label(STATUSES, STATUS_LABELS, report.optString("status")) + (action.isEmpty() ? "" : " · " + label(ACTIONS, ACTION_LABELS, action)), 13, report.optString("status").equals("pending") ? activity.BLUE : activity.MUTED);
                status.setTag("report-status-" + report.optLong("id"));
                head.addView(status);
                card.addView(head);
                TextView who = activity.text(report.optString("nickname") + "  @" + report.optString("account") + "\n" + pages.date(report.optLong("created")), 13, activity.MUTED);
                who.setPadding(0, activity.dp(8), 0, 0);
                card.addView(who);
                if (!report.optString("detail").isEmpty()) {
                    TextView detail = activity.text(report.optString("detail"), 14, activity.INK);
                    detail.setPadding(0, activity.dp(8), 0, 0);
                    card.addView(detail);
                }
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
                layout.bottomMargin = activity.dp(12);
                content.addView(card, layout);
            }
        });
    }

    /** The privacy policy and terms of use, each opened from the server in BrowserActivity. */
    void legal() {
        LinearLayout content = page("legal", R.string.ui_legal_documents);
        // The same address Client uses for the API.
        String server = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("server", Client.DEFAULT_SERVER);
        LinearLayout group = activity.column();
        group.setBackground(activity.shape(Color.WHITE, 14));
        group.setClipToOutline(true);
        View privacy = activity.setting("info", activity.getString(R.string.ui_privacy_policy), "", () -> activity.startActivity(new Intent(activity, BrowserActivity.class).putExtra("url", server + "/legal/privacy")));
        privacy.setTag("legal-privacy");
        group.addView(privacy);
        activity.divider(group, 52);
        View terms = activity.setting("info", activity.getString(R.string.ui_terms_of_use), "", () -> activity.startActivity(new Intent(activity, BrowserActivity.class).putExtra("url", server + "/legal/terms")));
        terms.setTag("legal-terms");
        group.addView(terms);
        content.addView(group);
        TextView note = activity.text(activity.getString(R.string.ui_legal_draft), 12, activity.MUTED);
        note.setPadding(activity.dp(4), activity.dp(16), activity.dp(4), 0);
        content.addView(note);
    }
}
