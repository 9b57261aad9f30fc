/*
 * Builds the screens for creating a group chat and for managing an existing one, each drawn into
 * the activity's root below a shared header made by page. One friend picker serves both creating
 * and inviting, switched by the inviting flag. Picked friends collect in selected, and its keys
 * become the member id array sent to the server. Creating runs picker, then details, then a
 * "group-create" request that opens the new chat. Inviting runs settings, then picker, then
 * "group-invite", then back to settings. The busy flag blocks back navigation and the submit
 * buttons while a create or invite request is pending.
 */
package im.heyhello;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance keeps the selection, the current group, the typed name and the busy state across
 * page rebuilds. The view fields are replaced each time picker, details or settings draws a page.
 */
final class GroupFlow {
    final MainActivity activity;
    /**
     * Keyed by friend id and kept in click order, so the chips, the details list and ids() all
     * follow the order friends were picked. The value is the friend's JSON, so nickname and
     * account can be shown without another lookup.
     */
    final LinkedHashMap<Long, JSONObject> selected = new LinkedHashMap<>();
    /**
     * User ids already in the group. It is filled only when the invite button in settings opens
     * the picker, and rows for these ids are shown ticked and disabled.
     */
    final Set<Long> existing = new HashSet<>();
    JSONArray friends = new JSONArray();
    /**
     * Chat entry last passed to settings. Invite, management calls and the back actions all read
     * its id.
     */
    JSONObject group;
    /**
     * Title typed in details, kept here so that going back to the picker and forward again
     * restores it.
     */
    String name = "";
    /**
     * True while a create or invite request is pending. It makes pageBack do nothing and keeps
     * next and create disabled.
     */
    boolean busy;
    boolean inviting;
    TextView count;
    LinearLayout chips;
    LinearLayout choices;
    Button next;
    HorizontalScrollView selectedStrip;
    LinearLayout body;

    GroupFlow(MainActivity a) { activity = a; }

    /**
     * Switches to creation mode and fetches the friend list first, because picker and
     * renderFriends read the friends field.
     */
    void create() { inviting = false; activity.call("friends", Client.obj(), r -> { friends = (JSONArray) r; picker(); }); }

    /**
     * Records the page key, clears the activity's chat and input, then adds a white header with a
     * back control and the given title. Callers append their content to root below it.
     */
    void page(String key, int title, Runnable back) {
        activity.page = key; activity.chat = null; activity.input = null; activity.base();
        // The back action is wrapped so that every use of pageBack, including the header control,
        // is ignored while busy.
        activity.pageBack = () -> { if (!busy) back.run(); };
        activity.root.setBackgroundColor(activity.BG);
        LinearLayout h = activity.row(); h.setBackgroundColor(Color.WHITE); h.setPadding(activity.dp(4), activity.dp(8), activity.dp(16), activity.dp(8));
        h.addView(activity.control("back", activity.getString(R.string.ui_back), activity.pageBack), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        TextView t = activity.text(activity.getString(title), 20, activity.INK); t.setTypeface(null, Typeface.BOLD);
        h.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        activity.root.addView(h); activity.divider(activity.root, 0);
    }

    void picker() {
        // When inviting, back returns to the settings of the same group; otherwise it returns to
        // the chats list.
        page(inviting ? "group-invite" : "group-create", inviting ? R.string.ui_invite_friend : R.string.ui_create_group, () -> {
            if (inviting) settings(group); else activity.home("chats");
        });
        LinearLayout top = activity.column(); top.setBackgroundColor(Color.WHITE); top.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(12));
        // The tag lets a chip's remove handler find this field later and reapply the current
        // query.
        EditText q = activity.field(activity.getString(R.string.ui_search_by_account), false); q.setTag("group-friend-search"); top.addView(q);
        count = activity.text("", 13, activity.MUTED); top.addView(count);
        selectedStrip = new HorizontalScrollView(activity); selectedStrip.setHorizontalScrollBarEnabled(false);
        chips = activity.row(); selectedStrip.addView(chips);
        top.addView(selectedStrip, new LinearLayout.LayoutParams(-1, activity.dp(56)));
        activity.root.addView(top);
        ScrollView sc = new ScrollView(activity); choices = activity.column(); choices.setBackgroundColor(Color.WHITE); sc.addView(choices);
        activity.root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout d = activity.column(); d.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(12)); d.setBackgroundColor(Color.WHITE);
        next = activity.button(activity.getString(inviting ? R.string.ui_invite_friend : R.string.ui_next), () -> { if (inviting) invite(); else details(); }); next.setTag("group-next"); UiDialogs.button(next, true); d.addView(next);
        activity.root.addView(d);
        // Each edit rebuilds the whole list from friends with the new query.
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { renderFriends(s.toString()); }
            public void afterTextChanged(Editable s) {}
        });
        // An empty query matches every friend, since every account contains "". selection then
        // sets the count, the chips and the next button state.
        renderFriends(""); selection();
    }

    /**
     * Rebuilds every row on each call. Matching is a case-insensitive substring test on the
     * account only, after trimming the query. For example, " Ali" becomes "ali" and matches both
     * "alice" and "Malik".
     */
    void renderFriends(String query) {
        choices.removeAllViews(); int shown = 0; String needle = query.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < friends.length(); i++) {
            JSONObject f = friends.optJSONObject(i);
            if (!f.optString("account").toLowerCase(Locale.ROOT).contains(needle)) continue;
            // shown counts the matches, so the empty note appears only when no row was added.
            shown++; long id = f.optLong("id"); boolean member = existing.contains(id);
            LinearLayout r = activity.row(); r.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), activity.dp(12));
            r.setBackground(UiDialogs.ripple(activity, Color.WHITE, 0)); r.setTag("choose-friend-" + id);
            r.addView(activity.avatar(f.optString("nickname"), false, 46, f.optString("avatar")), new LinearLayout.LayoutParams(activity.dp(46), activity.dp(46)));
            LinearLayout info = activity.column(); info.setPadding(activity.dp(14), 0, activity.dp(8), 0);
            TextView name = activity.text(f.optString("nickname"), 16, activity.INK); name.setTypeface(null, Typeface.BOLD);
            info.addView(name); info.addView(activity.text(member ? activity.getString(R.string.ui_already_member) : "@" + f.optString("account"), 13, activity.MUTED));
            r.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            // A tick shows for selected friends and for current members. The fill is blue when
            // selected, grey for members and white otherwise, and the border is blue only when
            // selected.
            TextView mark = activity.text(selected.containsKey(id) || member ? "✓" : "", 16, Color.WHITE); mark.setGravity(Gravity.CENTER);
            GradientDrawable d = activity.shape(selected.containsKey(id) ? activity.BLUE : (member ? 0xffbecadc : Color.WHITE), 20); d.setStroke(activity.dp(2), selected.containsKey(id) ? activity.BLUE : 0xffd5dfed); mark.setBackground(d);
            // Member rows are disabled and faded to 55% so they cannot be toggled.
            r.addView(mark, new LinearLayout.LayoutParams(activity.dp(24), activity.dp(24))); r.setEnabled(!member); r.setAlpha(member ? .55f : 1);
            // Toggles the friend in selected, then redraws the list with the same query and
            // refreshes the count and chips.
            r.setOnClickListener(v -> { if (selected.containsKey(id)) selected.remove(id); else selected.put(id, f); renderFriends(query); selection(); });
            choices.addView(r); activity.divider(choices, 78);
        }
        if (shown == 0) activity.pageNote(choices, activity.getString(R.string.ui_no_users_found));
    }

    /**
     * Hides the chip strip when nothing is picked. next is enabled only with at least one pick and
     * no pending request, and its alpha of 1 or 0.45 follows that enabled state.
     */
    void selection() {
        selectedStrip.setVisibility(selected.isEmpty() ? View.GONE : View.VISIBLE);
        count.setText(activity.getString(R.string.ui_selected_members, selected.size())); next.setEnabled(!selected.isEmpty() && !busy); next.setAlpha(next.isEnabled() ? 1 : .45f);
        chips.removeAllViews();
        for (JSONObject f : selected.values()) {
            TextView c = activity.text(f.optString("nickname") + "  ×", 13, activity.BLUE); c.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
            c.setBackground(UiDialogs.ripple(activity, 0xffe8f0ff, 18));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMargins(0, activity.dp(6), activity.dp(8), activity.dp(6)); chips.addView(c, lp);
            // Removing a chip re-reads the search field by its tag, so the list stays filtered the
            // way the user left it.
            c.setOnClickListener(v -> { selected.remove(f.optLong("id")); renderFriends(((EditText) activity.root.findViewWithTag("group-friend-search")).getText().toString()); selection(); });
        }
    }

    /**
     * Returns the keys in pick order. For example, picking 7 and then 3 gives [7,3].
     */
    JSONArray ids() { JSONArray a = new JSONArray(); for (long id : selected.keySet()) a.put(id); return a; }

    void details() {
        // Back goes to picker, which redraws from selected, so the picks survive the round trip.
        page("group-details", R.string.ui_create_group, this::picker);
        ScrollView sc = new ScrollView(activity); body = activity.column(); body.setPadding(activity.dp(18), activity.dp(24), activity.dp(18), activity.dp(20)); sc.addView(body);
        activity.root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout card = activity.column(); card.setPadding(activity.dp(18), activity.dp(24), activity.dp(18), activity.dp(20)); card.setBackground(activity.shape(Color.WHITE, 20));
        TextView avatar = activity.text("", 32, Color.WHITE); avatar.setGravity(Gravity.CENTER); avatar.setBackground(activity.shape(activity.BLUE, 30));
        FrameLayout avatarIcon = new FrameLayout(activity); avatarIcon.setBackground(activity.shape(0xffe7efff, 28));
        avatarIcon.addView(new UiIcon(activity, "group", activity.BLUE), new FrameLayout.LayoutParams(activity.dp(36), activity.dp(36), Gravity.CENTER));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(activity.dp(72), activity.dp(72)); ap.gravity = Gravity.CENTER_HORIZONTAL; ap.bottomMargin = activity.dp(16); card.addView(avatarIcon, ap);
        // The title is capped at 64 characters, and the earlier value of name is put back into the
        // field.
        EditText title = activity.field(activity.getString(R.string.ui_group_name), false); title.setTag("group-name"); title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)}); title.setText(name); card.addView(title); body.addView(card);
        TextView s = activity.text(activity.getString(R.string.ui_selected_members, selected.size()), 14, activity.MUTED); s.setPadding(activity.dp(2), activity.dp(22), 0, activity.dp(10)); body.addView(s);
        // The chosen members are listed only for review; their rows do nothing when tapped.
        for (JSONObject f : selected.values()) body.addView(activity.item(f.optString("nickname"), "@" + f.optString("account"), f.optString("avatar"), () -> {}));
        LinearLayout d = activity.column(); d.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(12)); d.setBackgroundColor(Color.WHITE);
        // The action passed here is empty. The submit logic is attached with setOnClickListener
        // below, once ok exists.
        Button create = activity.button(activity.getString(R.string.ui_create_group), () -> {}); create.setTag("group-submit"); UiDialogs.button(create, true); d.addView(create); activity.root.addView(d);
        // Copies the title into name and enables create only when the trimmed title is non-blank,
        // at least one friend is picked and no request is pending. For example, a title of "  "
        // leaves the button disabled.
        Runnable ok = () -> { name = title.getText().toString(); boolean e = !name.trim().isEmpty() && !selected.isEmpty() && !busy; create.setEnabled(e); create.setAlpha(e ? 1 : .45f); };
        title.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int b, int c) {} public void onTextChanged(CharSequence s, int a, int b, int c) { ok.run(); } public void afterTextChanged(Editable s) {} });
        ok.run(); create.setOnClickListener(v -> {
            // busy is set and ok is rerun before the request, so create is disabled at once. The
            // title is sent trimmed. On success the new chat is opened from the "chat" id in the
            // response with the role owner; the failure callback clears busy and re-enables the
            // button.
            busy = true; ok.run(); activity.callRecoverable("group-create", Client.obj("title", name.trim(), "members", ids()), r -> {
                busy = false; activity.open(Client.obj("id", ((JSONObject) r).optString("chat"), "title", name.trim(), "display_title", name.trim(), "kind", "group", "role", "owner"));
            }, () -> { busy = false; ok.run(); });
        });
    }

    void invite() {
        // selection() after setting busy disables next during the request. On success the picks
        // are cleared and settings reloads the group; on failure next is re-enabled.
        busy = true; selection(); activity.callRecoverable("group-invite", Client.obj("chat", group.optString("id"), "members", ids()), r -> {
            busy = false; selected.clear(); settings(group);
        }, () -> { busy = false; selection(); });
    }

    void settings(JSONObject entry) {
        // group is set before the fetch, so the back action and every management callback use this
        // entry. The whole page is built only after the "group" response arrives.
        group = entry;
        activity.call("group", Client.obj("chat", entry.optString("id")), result -> {
            JSONObject e = (JSONObject) result;
            JSONObject chat = e.getJSONObject("chat"); JSONArray members = e.getJSONArray("members");
            boolean owner = chat.optString("role").equals("owner");
            // Back reopens the chat of this group.
            page("group-settings", R.string.ui_group_members_settings, () -> activity.open(group));
            ScrollView sc = new ScrollView(activity); body = activity.column(); body.setPadding(activity.dp(16), activity.dp(18), activity.dp(16), activity.dp(24)); sc.addView(body); activity.root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

            LinearLayout profile = activity.column(); profile.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(20)); profile.setBackground(activity.shape(Color.WHITE, 20));
            TextView name = activity.text(entry.optString("display_title", entry.optString("title")), 22, activity.INK); name.setTypeface(null, Typeface.BOLD); profile.addView(name);
            // The avatar is inserted at index 0, above the name that was added first.
            View avatar = activity.avatar(entry.optString("display_title", entry.optString("title")), false, 72, chat.optString("avatar")); profile.addView(avatar, 0, new LinearLayout.LayoutParams(activity.dp(72), activity.dp(72)));
            // Writes the server's avatar and role into the entry, which is the same object as
            // group. A missing display_title is filled from the chat title so later opens can show
            // it.
            group.put("display_avatar", chat.optString("avatar")); group.put("role", chat.optString("role")); if (entry.optString("display_title").isEmpty()) { entry.put("display_title", chat.optString("title")); name.setText(chat.optString("title")); }
            TextView count = activity.text(activity.getString(R.string.ui_members_count, members.length()), 14, activity.MUTED); count.setPadding(0, activity.dp(6), 0, activity.dp(14)); profile.addView(count);
            Button invite = activity.button(activity.getString(R.string.ui_invite_friend), () -> {
                // Clears old picks and rebuilds existing from the current members' user_id values,
                // so the picker disables people already in the group.
                inviting = true; selected.clear(); existing.clear(); for (int i = 0; i < members.length(); i++) existing.add(members.optJSONObject(i).optLong("user_id"));
                activity.call("friends", Client.obj(), r -> { friends = (JSONArray) r; picker(); });
            }); invite.setTag("group-invite"); profile.addView(invite); body.addView(profile);

            // Any role other than "member" can manage, so owners qualify, and so do admins.
            boolean canManage = !chat.optString("role").equals("member");
            if (canManage) {
                avatar.setOnClickListener(v -> activity.pickAvatar(group.optString("id")));
                body.addView(activity.setting("group", activity.getString(R.string.ui_change_group_avatar), "", () -> activity.pickAvatar(group.optString("id"))));
                // The toggle sends the negation of the current approval flag, then reloads
                // settings to redraw the new state.
                body.addView(activity.setting("shield", activity.getString(R.string.ui_approval), activity.getString(chat.optBoolean("approval") ? R.string.ui_on : R.string.ui_off), () -> activity.call("group-manage", Client.obj("chat", group.optString("id"), "op", "approval", "value", !chat.optBoolean("approval")), r -> settings(group))));
            }
            if (canManage) {
                // Join requests are read only for roles that can manage.
                JSONArray requests = e.getJSONArray("requests");
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject r = requests.getJSONObject(i); LinearLayout rc = activity.column(); rc.addView(activity.item(r.optString("nickname"), "@" + r.optString("account"), () -> {}));
                    // Adds an accept button and a reject button. Each sends the request id with
                    // its flag, then reloads settings.
                    LinearLayout b = activity.row(); for (boolean accept : new boolean[]{true, false}) b.addView(activity.button(activity.getString(accept ? R.string.ui_accept : R.string.ui_reject), () -> activity.call("group-approve", Client.obj("id", r.optLong("id"), "accept", accept), done -> settings(group))), new LinearLayout.LayoutParams(0, -2, 1));
                    rc.addView(b); body.addView(rc);
                }
            }
            for (int i = 0; i < members.length(); i++) {
                JSONObject m = members.getJSONObject(i); body.addView(activity.item(m.optString("nickname"), "@" + m.optString("account") + " · " + I18n.role(activity, m.optString("role")), m.optString("avatar"), () -> {
                    // Tapping your own row does nothing.
                    if (m.optLong("user_id") == activity.me.optLong("id")) return;
                    new UiDialogs.Builder(activity).setItems(new String[]{activity.getString(R.string.ui_report_user), activity.getString(R.string.ui_group_members_settings)}, (dialog, which) -> {
                        // Item 0 reports the user. Item 1 opens the member menu only when the
                        // viewer can manage and the target is not the owner, and it passes whether
                        // the viewer is the owner.
                        if (which == 0) new ReportPages(activity).submit(m.optLong("user_id"), "");
                        else if (canManage && !m.optString("role").equals("owner")) memberMenu(m, chat.optString("role").equals("owner"));
                    }).show();
                }));
                activity.divider(body, 64);
            }
            // The owner sends "group-manage" and anyone else sends "group-leave". Both calls carry
            // the chat id with op "dissolve", and on success both return to the chats list.
            body.addView(activity.button(activity.getString(owner ? R.string.ui_dissolve_group : R.string.ui_leave_group), () -> new UiDialogs.Builder(activity).setTitle(owner ? R.string.ui_dissolve_group : R.string.ui_leave_group).setMessage(R.string.ui_confirm).setNegativeButton(R.string.ui_cancel, null).setPositiveButton(R.string.ui_ok, (dialog, which) -> activity.call(owner ? "group-manage" : "group-leave", Client.obj("chat", group.optString("id"), "op", "dissolve"), r -> activity.home("chats"))).show()));
        });
    }

    void memberMenu(JSONObject member, boolean owner) {
        // ops and the labels built below line up by index. Transfer is offered only to the owner,
        // so a non-owner's menu has four entries.
        String[] ops = owner ? new String[]{"mute", "no_friend", "role", "kick", "transfer"} : new String[]{"mute", "no_friend", "role", "kick"};
        ArrayList<String> labels = new ArrayList<>();
        labels.add(activity.getString(member.optBoolean("muted") ? R.string.ui_allow_messaging : R.string.ui_restrict_messaging));
        labels.add(activity.getString(member.optBoolean("no_friend") ? R.string.ui_allow_friend_requests : R.string.ui_prohibit_friend_requests));
        labels.add(activity.getString(member.optString("role").equals("admin") ? R.string.ui_remove_admin : R.string.ui_make_admin));
        labels.add(activity.getString(R.string.ui_remove_member));
        if (owner) labels.add(activity.getString(R.string.ui_transfer_ownership));
        new UiDialogs.Builder(activity).setTitle(member.optString("nickname")).setItems(labels.toArray(new String[0]), (dialog, which) -> {
            // ops[which] picks the operation. value is the negated muted flag for item 0, the
            // negated no_friend flag for item 1, and the negated admin test for items 2 and up.
            // For example, item 2 on an admin sends op "role" with value false. Settings reloads
            // after the call.
            Runnable act = () -> activity.call("group-manage", Client.obj("chat", group.optString("id"), "op", ops[which], "id", member.optLong("user_id"), "value", which == 0 ? !member.optBoolean("muted") : which == 1 ? !member.optBoolean("no_friend") : !member.optString("role").equals("admin")), r -> settings(group));
            // Removing a member and transferring ownership ask for confirmation first
            if (which >= 3) new UiDialogs.Builder(activity).setTitle(labels.get(which)).setMessage(R.string.ui_confirm).setNegativeButton(R.string.ui_cancel, null).setPositiveButton(R.string.ui_ok, (dialog2, ok) -> act.run()).show();
            else act.run();
        }).show();
    }
}
