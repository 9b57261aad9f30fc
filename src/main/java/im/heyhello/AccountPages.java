/*
 * Builds the account settings screens on the activity's shared root layout: the points balance and
 * ledger, the signed-in devices, account security and the account deletion request. Each screen
 * starts with page(), which clears chat state, draws a header with a back control and installs a
 * fresh scrollable content column that the screen then fills. Server replies arrive
 * asynchronously, so callbacks check visible() before touching views and drop results once another
 * page has been built. The ledger pages backward through a cursor and a loading flag held in
 * fields.
 */
package im.heyhello;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountPages {
    final MainActivity activity;
    /**
     * Smallest ledger record id seen so far, sent as the "before" argument of each ledger request;
     * it starts at Long.MAX_VALUE so any real id lowers it.
     */
    long before = Long.MAX_VALUE;
    LinearLayout content;
    Button more;
    /**
     * True while a ledger request is in flight, so repeated taps on the load-more button cannot
     * start overlapping requests.
     */
    boolean loading;

    AccountPages(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Callers that need a different back target must set pageBack after this call, as
     * deleteAccount does, because this call resets it to the settings home. content is replaced
     * each time, so views from an earlier page are never reused.
     */
    void page(String key, int title) {
        activity.page = key;
        activity.chat = null;
        activity.input = null;
        activity.base();
        activity.pageBack = () -> activity.home("settings");
        activity.root.setBackgroundColor(activity.BG);
        LinearLayout top = activity.row();
        top.setBackgroundColor(Color.WHITE);
        top.setPadding(activity.dp(4), activity.dp(8), activity.dp(16), activity.dp(8));
        // The lambda reads pageBack when tapped rather than capturing it now, so an override made
        // after page() returns still takes effect.
        top.addView(activity.control("back", activity.getString(R.string.ui_back), () -> activity.pageBack.run()), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        TextView heading = activity.text(activity.getString(title), 22, activity.INK);
        heading.setTypeface(null, android.graphics.Typeface.BOLD);
        top.addView(heading);
        activity.root.addView(top);
        ScrollView scroll = new ScrollView(activity);
        content = activity.column();
        content.setPadding(activity.dp(16), activity.dp(18), activity.dp(16), activity.dp(20));
        scroll.addView(content);
        // Height 0 with weight 1 lets the scroll view fill all vertical space left below the
        // header.
        activity.root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * True only when the current page key matches and this content column is still attached under
     * the activity's root; async callbacks use it to skip a page that was left or rebuilt.
     */
    boolean visible(String key) {
        return activity.page.equals(key) && content.getParent() != null && content.getRootView() == activity.root.getRootView();
    }

    String date(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, I18n.locale(activity)).format(new Date(time));
    }

    /**
     * Shows the balance from the cached activity.me at once, then asks the server for a fresh user
     * record and loads the first ledger page.
     */
    void ledger() {
        page("points", R.string.ui_my_points);
        LinearLayout balance = activity.column();
        balance.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
        balance.setBackground(activity.shape(activity.BLUE, 20));
        balance.addView(activity.text(activity.getString(R.string.ui_balance), 14, 0xffdae6ff));
        TextView amount = activity.text(NumberFormat.getIntegerInstance(I18n.locale(activity)).format(activity.me.optLong("balance")), 36, Color.WHITE);
        amount.setTypeface(null, android.graphics.Typeface.BOLD);
        balance.addView(amount);
        content.addView(balance);
        TextView title = activity.text(activity.getString(R.string.ui_points_ledger), 16, activity.INK);
        title.setPadding(0, activity.dp(22), 0, activity.dp(12));
        content.addView(title);
        LinearLayout rows = activity.column();
        rows.setTag("ledger-rows");
        content.addView(rows);
        more = activity.button(activity.getString(R.string.ui_load_more), () -> loadLedger(rows));
        content.addView(more);
        // The refreshed user replaces activity.me only while the points page is still shown, and
        // the same amount view is reformatted in place.
        activity.call("me", Client.obj(), item -> { if (visible("points")) { activity.me = ((JSONObject) item).getJSONObject("user"); amount.setText(NumberFormat.getIntegerInstance(I18n.locale(activity)).format(activity.me.optLong("balance"))); } });
        loadLedger(rows);
    }

    /**
     * Appends one page of records to rows. The loading flag and the disabled button block
     * duplicate requests; the failure callback clears both so the user can try again.
     */
    void loadLedger(LinearLayout rows) {
        if (loading) return;
        loading = true;
        more.setEnabled(false);
        activity.callRecoverable("ledger", Client.obj("before", before), item -> {
            loading = false;
            // The flag is cleared before the visibility check so a reply that arrives after
            // leaving the page cannot leave it stuck at true.
            if (!visible("points")) return;
            JSONArray records = (JSONArray) item;
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // Keeps the lowest id, e.g. a page with ids 250 down to 151 leaves before at 151
                // for the next request.
                before = Math.min(before, record.optLong("id"));
                LinearLayout row = activity.row();
                row.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
                row.setBackgroundColor(Color.WHITE);
                LinearLayout details = activity.column();
                details.addView(activity.text(I18n.ledger(activity, record.optString("kind")), 15, activity.INK));
                TextView when = activity.text(date(record.optLong("created")) + "\n" + activity.getString(R.string.ui_balance) + " " + record.optLong("balance"), 12, activity.MUTED);
                when.setPadding(0, activity.dp(6), 0, 0);
                details.addView(when);
                if (!record.optString("reason").isEmpty()) details.addView(activity.text(record.optString("reason"), 12, activity.MUTED));
                row.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
                long delta = record.optLong("delta");
                // A delta of 5 shows "+5" in green; -5 shows "-5" because the number already
                // carries its sign; 0 shows "0" in ink.
                TextView amount = activity.text((delta > 0 ? "+" : "") + delta, 20, delta > 0 ? 0xff209b77 : activity.INK);
                amount.setTypeface(null, android.graphics.Typeface.BOLD);
                row.addView(amount);
                rows.addView(row);
                activity.divider(rows, 16);
            }
            // Rows also holds dividers, so this note appears only when nothing has been loaded at
            // all; an empty later page adds nothing.
            if (rows.getChildCount() == 0) activity.pageNote(rows, activity.getString(R.string.ui_no_records));
            more.setEnabled(true);
            // A page of exactly 100 records is taken as a sign that more may exist: 100 keeps the
            // button, 37 hides it.
            more.setVisibility(records.length() == 100 ? View.VISIBLE : View.GONE);
        }, () -> { loading = false; more.setEnabled(true); });
    }

    /**
     * Lists one card per signed-in device, each with a confirmed sign-out.
     */
    void devices() {
        page("devices", R.string.ui_devices);
        activity.call("devices", Client.obj(), item -> {
            if (!visible("devices")) return;
            content.removeAllViews();
            JSONArray devices = (JSONArray) item;
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                // Either a JSON true or the number 1 marks the current device.
                boolean current = device.optBoolean("current") || device.optInt("current") == 1;
                LinearLayout card = activity.column();
                card.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
                card.setBackground(activity.shape(Color.WHITE, 18));
                LinearLayout head = activity.row();
                head.addView(new UiIcon(activity, "device", activity.BLUE), new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)));
                TextView name = activity.text(device.optString("device"), 16, activity.INK);
                name.setPadding(activity.dp(12), 0, 0, 0);
                name.setTypeface(null, android.graphics.Typeface.BOLD);
                head.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
                card.addView(head);
                // A missing ip shows a dash; a missing timestamp reads as 0 and formats as the
                // epoch date.
                TextView info = activity.text((current ? activity.getString(R.string.ui_this_device) + "\n" : "") + "IP: " + device.optString("ip", "—") + "\n" + activity.getString(R.string.ui_last_active) + " " + date(device.optLong("last_seen")) + "\n" + activity.getString(R.string.ui_signed_in) + " " + date(device.optLong("created")), 13, activity.MUTED);
                info.setPadding(0, activity.dp(12), 0, activity.dp(10));
                card.addView(info);
                // After kick-device succeeds, signing out the current device clears the saved
                // token, unread notifications and user, then returns to login; any other device
                // just reloads the list.
                Button signOut = activity.button(activity.getString(R.string.ui_sign_out), () -> new UiDialogs.Builder(activity).setTitle(R.string.ui_sign_out_device).setMessage(device.optString("device")).setNegativeButton(R.string.ui_cancel, null).setPositiveButton(R.string.ui_ok, (dialog, which) -> activity.call("kick-device", Client.obj("id", device.optString("id")), response -> {
                    if (current) { Client.save(activity, ""); UnreadNotifications.clear(activity); activity.me = null; activity.login(); }
                    else devices();
                })).show());
                // The device id in the tag keeps each sign-out button distinct.
                signOut.setTag("end-device-" + device.optString("id"));
                card.addView(signOut);
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
                layout.bottomMargin = activity.dp(12);
                content.addView(card, layout);
            }
        });
    }

    /**
     * Reads the account name from activity.me, so the user record must already be loaded.
     */
    void security() {
        page("security", R.string.ui_account_security);
        content.addView(activity.text("@" + activity.me.optString("account"), 20, activity.INK));
        content.addView(activity.button(activity.getString(R.string.ui_change_password), () -> activity.password(false)));
        Button deactivate = activity.button(activity.getString(R.string.ui_delete_account), this::deleteAccount);
        deactivate.setTextColor(0xffc6324d);
        content.addView(deactivate);
    }

    /**
     * Back returns to security instead of settings. Submit stays disabled until the agreement box
     * is checked, then a confirmation sends the typed password; on success the session is cleared
     * locally just like signing out the current device.
     */
    void deleteAccount() {
        page("delete-account", R.string.ui_delete_account);
        activity.pageBack = this::security;
        content.addView(activity.text(activity.getString(R.string.ui_deletion_help), 15, activity.INK));
        EditText password = activity.field(activity.getString(R.string.ui_current_temporary_password), true);
        password.setTag("deletion-password");
        content.addView(password);
        CheckBox agreement = new CheckBox(activity);
        agreement.setText(activity.getString(R.string.ui_deletion_agree));
        agreement.setTextColor(activity.INK);
        agreement.setPadding(0, activity.dp(12), 0, activity.dp(12));
        content.addView(agreement);
        Button submit = activity.button(activity.getString(R.string.ui_delete_account), () -> new UiDialogs.Builder(activity).setTitle(R.string.ui_deletion_confirm).setMessage(R.string.ui_deletion_help).setNegativeButton(R.string.ui_cancel, null).setPositiveButton(R.string.ui_ok, (dialog, which) -> activity.call("account-delete-request", Client.obj("password", password.getText().toString()), item -> {
            Client.save(activity, ""); UnreadNotifications.clear(activity); activity.me = null; activity.login();
            // Shown after login() so the notice appears once the login screen is in place.
            new UiDialogs.Builder(activity).setMessage(R.string.ui_deletion_submitted).setPositiveButton(R.string.ui_ok, null).show();
        })).show());
        submit.setTag("deletion-submit");
        submit.setTextColor(0xffc6324d);
        submit.setEnabled(false);
        agreement.setOnCheckedChangeListener((button, checked) -> submit.setEnabled(checked));
        content.addView(submit);
    }
}
