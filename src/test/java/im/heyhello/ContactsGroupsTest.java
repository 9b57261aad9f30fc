/*
 * Robolectric tests drive MainActivity's contacts, friend-request, group-settings, group-avatar
 * and red-packet screens as one signed-in user, while the other accounts act straight on the
 * server through as(). The static helpers turn string resources into taps, find the button inside
 * a row's own card, fill the red-packet amount field, and run a member-menu action before waiting
 * for the page to reload. Server state is arranged before launch when the screen must load it, and
 * changed after a page is already shown when a test needs a stale view. Each check reads the
 * server's JSON replies back, or the latest toast or dialog.
 */
package im.heyhello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Contacts, groups, red packets (jobs 16, 20-24) on MainActivity's screens; peers act through the server. */
public class ContactsGroupsTest extends Harness {
  /**
   * A condition that may throw, so a server call can be polled directly.
   */
  interface Check {
    boolean ok() throws Exception;
  }

  /** Waits for a condition on the server. */
  static void until(Check check) {
    await(() -> {
      // A thrown exception counts as false, so a server call that fails before a change lands
      // means poll again instead of failing the test.
      try { return check.ok(); } catch (Exception e) { return false; }
    });
  }

  /**
   * Resolves the resource to its text first, so buttons are matched by what the user sees.
   */
  static void click(Activity a, int label) { click(a, a.getString(label)); }

  /** Clicks the button labelled button in the card that shows label. */
  static void tapNear(Activity a, String label, int button) {
    // Starts at the view showing the label and climbs parents until an ancestor also holds the
    // button. With several rows each showing Accept, this picks the button sharing the smallest
    // ancestor with that label.
    View v = shown(a, label);
    while (find(v, a.getString(button)) == null) v = (View) v.getParent();
    find(v, a.getString(button)).performClick();
    // Runs work posted to the main looper, so the click's effects are in place before the next
    // step.
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void pick(Activity a, int label) { pick(a.getString(label)); }

  static EditText field(View v) {
    // Depth-first: the view itself is checked first, then each child in order. The first EditText
    // found wins, and null means none in this subtree.
    if (v instanceof EditText) return (EditText) v;
    // The instanceof test in the loop condition makes a leaf view skip the loop and return null.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      EditText found = field(((ViewGroup) v).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  /** Sheet, red packet tile, amount, OK. */
  static void packet(Activity a, String amount) {
    // Attachment sheet, then the red packet tile, which opens the amount dialog.
    click(a, R.string.ui_attachments_red_packets);
    click(a, R.string.ui_red_packet);
    // The dialog is located by its points label, and the amount goes into the first EditText under
    // that label's root view. The text is raw, so invalid amounts such as "2.5" reach the app's
    // own checks.
    field(shown(a, a.getString(R.string.ui_red_packet_points_integer)).getRootView()).setText(amount);
    click(a, R.string.ui_ok);
  }

  static void toast(Activity a, int text) {
    // Only the latest toast is compared, so an earlier toast with the same text does not satisfy a
    // later wait.
    await(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
  }

  static String dialogText() {
    Dialog d = ShadowDialog.getLatestDialog();
    // Yields an empty string when there is no dialog, it is hidden, or it has no message view, so
    // contains/startsWith checks just fail instead of throwing.
    TextView m = d != null && d.isShowing() ? d.findViewById(android.R.id.message) : null;
    return m == null ? "" : m.getText().toString();
  }

  long me(String token, String key) throws Exception {
    // Reads one field of the signed-in user's record, such as "id" for member lists or "balance"
    // for points.
    return ((JSONObject) as(token, "me")).getJSONObject("user").getLong(key);
  }

  JSONObject group(String token, String chat) throws Exception {
    return (JSONObject) as(token, "group", "chat", chat);
  }

  String createGroup(String owner, String... members) throws Exception {
    JSONArray ids = new JSONArray();
    // Members are given to the server as user ids, looked up from each token.
    for (String member : members) ids.put(me(member, "id"));
    // The title is always "Team", which settingsOf relies on to find the group's row in the chat
    // list.
    return ((JSONObject) as(owner, "group-create", "title", "Team", "members", ids)).getString("chat");
  }

  /** Group settings from the chat list: the row of group "Team", chat options, group settings. */
  static void settingsOf(MainActivity a) {
    click(a, "Team");
    click(a, R.string.ui_chat_options);
    pick(a, R.string.ui_group_members_settings);
    await(() -> a.page.equals("group-settings"));
  }

  /** A member-menu action on the member's row, confirmed if asked; waits for the page to reload. */
  static void member(MainActivity a, String nickname, int action) {
    // The row is captured before acting because the reloaded page replaces its views; the old row
    // detaching is the signal that the reload happened.
    View row = shown(a, nickname);
    click(a, nickname);
    pick(a, R.string.ui_group_members_settings);
    pick(a, action);
    // Confirms only if the latest dialog is still showing, since some actions ask and others do
    // not.
    if (ShadowDialog.getLatestDialog().isShowing()) click(a, R.string.ui_ok);
    await(() -> !row.isAttachedToWindow());
  }

  /** From the contacts tab: search the account and tap add friend. */
  static void searchAndAdd(MainActivity a, String account) {
    click(a, R.string.ui_search_by_account);
    EditText query = a.root.findViewWithTag("friend-search-input");
    query.setText(account);
    ((ViewGroup) query.getParent()).getChildAt(1).performClick();
    // Waits for the exact-account result before trying to add.
    shown(a, "@" + account);
    click(a, R.string.ui_add_friend);
  }

  // Job 20: friends list, search an exact account, send a request that the other user sees.
  @Test public void searchAndRequestFriend() throws Exception {
    String alice = register("alice1"), bob = register("bobby1"), carol = register("carol1");
    befriend(alice, carol, "carol1");
    MainActivity a = launch(alice);
    click(a, R.string.ui_contacts);
    shown(a, "@carol1");
    searchAndAdd(a, "bobby1");
    shown(a, a.getString(R.string.ui_request_sent));
    // Bob's pending requests come from the server, so this proves the request left the app rather
    // than just updating the label.
    JSONArray requests = ((JSONObject) as(bob, "attention")).getJSONArray("requests");
    assertEquals("alice1", requests.getJSONObject(0).getString("account"));
  }

  // Job 21: accept one request and reject another with the request rows' buttons.
  @Test public void acceptAndRejectRequests() throws Exception {
    String alice = register("alice1"), bob = register("bobby1"), carol = register("carol1");
    as(bob, "friend-request", "account", "alice1");
    as(carol, "friend-request", "account", "alice1");
    MainActivity a = launch(alice);
    click(a, R.string.ui_contacts);
    click(a, R.string.ui_friend_requests);
    tapNear(a, "@bobby1", R.string.ui_accept);
    // Waits for Bob's row to leave before rejecting, so tapNear cannot climb into a card that is
    // being removed.
    await(() -> find(a.root, "@bobby1") == null);
    tapNear(a, "@carol1", R.string.ui_reject);
    shown(a, a.getString(R.string.ui_no_friend_requests));
    JSONArray friends = (JSONArray) as(alice, "friends");
    // Exactly one friend: the accepted Bob. The rejected Carol must not appear.
    assertEquals(1, friends.length());
    assertEquals("bobby1", friends.getJSONObject(0).getString("account"));
    assertEquals(0, ((JSONObject) as(alice, "attention")).getJSONArray("requests").length());
  }

  // Job 22: the friend menu (calls, chat, report, block, delete) and the blocked list in settings.
  @Test public void friendActions() throws Exception {
    String alice = register("alice1"), bob = register("bobby1");
    String chat = befriend(alice, bob, "bobby1");
    MainActivity a = launch(alice);
    click(a, R.string.ui_contacts);
    // Both call kinds go through the same menu; each must start CallActivity with Bob's user id as
    // "peer" and the kind string.
    for (String kind : new String[]{"audio", "video"}) {
      click(a, "@bobby1");
      pick(a, kind.equals("audio") ? R.string.ui_audio_call : R.string.ui_video_call);
      Intent call = shadowOf(a).getNextStartedActivity();
      assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
      assertEquals(me(bob, "id"), call.getLongExtra("peer", 0));
      assertEquals(kind, call.getStringExtra("kind"));
    }
    click(a, "@bobby1");
    pick(a, R.string.ui_chat);
    // The chat opened from the menu must be the one befriend returned for this pair.
    await(() -> a.chat != null && chat.equals(a.chat.optString("id")));
    a.onBackPressed();
    click(a, R.string.ui_contacts);
    click(a, "@bobby1");
    pick(a, R.string.ui_report_user);
    await(() -> a.page.equals("report"));
    a.onBackPressed();
    click(a, "@bobby1");
    pick(a, R.string.ui_block);
    // Blocking is confirmed on the server, polled because the request completes asynchronously.
    until(() -> ((JSONArray) as(alice, "blocks")).length() == 1);
    click(a, "@bobby1");
    pick(a, R.string.ui_delete_friend_both_histories);
    click(a, R.string.ui_ok);
    until(() -> ((JSONArray) as(alice, "friends")).length() == 0);
    click(a, R.string.ui_settings);
    click(a, R.string.ui_blocked_users);
    // Blocked users are listed as nickname, two spaces, then @account. Picking one unblocks.
    pick("bobby1  @bobby1");
    toast(a, R.string.ui_unblocked);
    assertEquals(0, ((JSONArray) as(alice, "blocks")).length());
  }

  // Job 23: pick two friends, name the group, create; the new group chat opens.
  @Test public void createGroup() throws Exception {
    String alice = register("alice1"), bob = register("bobby1"), carol = register("carol1");
    befriend(alice, bob, "bobby1");
    befriend(alice, carol, "carol1");
    MainActivity a = launch(alice);
    click(a, R.string.ui_create_group);
    click(a, "@bobby1");
    click(a, "@carol1");
    click(a, R.string.ui_next);
    ((EditText) a.root.findViewWithTag("group-name")).setText(" Team ");
    a.root.findViewWithTag("group-submit").performClick();
    await(() -> a.page.equals("chat"));
    shown(a, a.getString(R.string.ui_group_conversation));
    JSONObject created = group(alice, a.chat.getString("id"));
    assertEquals("Team", created.getJSONObject("chat").getString("title"));
    // Three members: Alice plus the two picked friends.
    assertEquals(3, created.getJSONArray("members").length());
  }

  // Job 24 end to end: invite, approval on and a join request approved, mute (the member can't
  // send), transfer ownership, leave.
  @Test public void groupSettingsEndToEnd() throws Exception {
    String alice = register("alice1"), bob = register("bobby1"), carol = register("carol1");
    String david = register("david1"), erica = register("erica1");
    befriend(alice, bob, "bobby1");
    befriend(alice, carol, "carol1");
    befriend(alice, david, "david1");
    befriend(bob, erica, "erica1");
    // Alice owns Alice, Bob and Carol. David is invited from the UI; Erica arrives through Bob's
    // invite after approval is on, so she becomes a join request.
    String g = createGroup(alice, bob, carol);
    MainActivity a = launch(alice);
    settingsOf(a);
    click(a, R.string.ui_invite_friend);
    click(a, "@david1");
    a.root.findViewWithTag("group-next").performClick();
    shown(a, "@david1 · " + a.getString(R.string.ui_member));
    click(a, R.string.ui_approval);
    shown(a, a.getString(R.string.ui_on));
    // Sent after approval was turned on, which is why Erica shows as a request to accept rather
    // than a member.
    as(bob, "group-invite", "chat", g, "members", new JSONArray().put(me(erica, "id")));
    member(a, "carol1", R.string.ui_restrict_messaging);
    tapNear(a, "@erica1", R.string.ui_accept);
    shown(a, "@erica1 · " + a.getString(R.string.ui_member));
    // as() throws on a server refusal with the server's message, which the catch checks.
    try {
      as(carol, "send", "id", "c1", "chat", g, "type", "text", "text", "hi", "reply", "");
      fail("muted member sent");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Speaking prohibited"));
    }
    member(a, "bobby1", R.string.ui_transfer_ownership);
    click(a, R.string.ui_leave_group);
    click(a, R.string.ui_ok);
    await(() -> a.page.equals("home"));
    JSONObject left = group(bob, g);
    assertEquals("owner", left.getJSONObject("chat").getString("role"));
    // Five people took part (Alice, Bob, Carol, David, Erica); Alice left, so 4 remain, and Bob
    // owns the group after the transfer.
    assertEquals(4, left.getJSONArray("members").length());
  }

  // Job 24, the rest: reject a join request, approval off, no friend requests, admin, remove, dissolve.
  @Test public void groupMemberOpsAndDissolve() throws Exception {
    String alice = register("alice1"), bob = register("bobby1"), carol = register("carol1");
    String erica = register("erica1");
    befriend(alice, bob, "bobby1");
    befriend(alice, carol, "carol1");
    befriend(bob, erica, "erica1");
    String g = createGroup(alice, bob, carol);
    // Approval is switched on through the server before launch, so Bob's invite of Erica lands as
    // a request shown on the settings page.
    as(alice, "group-manage", "chat", g, "op", "approval", "value", true);
    as(bob, "group-invite", "chat", g, "members", new JSONArray().put(me(erica, "id")));
    MainActivity a = launch(alice);
    settingsOf(a);
    tapNear(a, "@erica1", R.string.ui_reject);
    await(() -> find(a.root, "@erica1") == null);
    click(a, R.string.ui_approval);
    shown(a, a.getString(R.string.ui_off));
    // The friend-request ban and admin role both go to Bob, and Carol is removed; these three
    // calls reload the page one after another.
    member(a, "bobby1", R.string.ui_prohibit_friend_requests);
    member(a, "bobby1", R.string.ui_make_admin);
    member(a, "carol1", R.string.ui_remove_member);
    JSONObject state = group(alice, g);
    assertFalse(state.getJSONObject("chat").getBoolean("approval"));
    assertEquals(0, state.getJSONArray("requests").length());
    JSONArray members = state.getJSONArray("members");
    // Alice and Bob remain. Index 1 is taken to be Bob, the only member given admin and no_friend.
    assertEquals(2, members.length());
    assertEquals("admin", members.getJSONObject(1).getString("role"));
    assertTrue(members.getJSONObject(1).getBoolean("no_friend"));
    click(a, R.string.ui_dissolve_group);
    click(a, R.string.ui_ok);
    await(() -> a.page.equals("home"));
    // After dissolving, even a former member's lookup fails with "Group unavailable".
    try {
      group(bob, g);
      fail("not dissolved");
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Group unavailable"));
    }
  }

  // Job 24, group avatar: picker and PhotoActivity crop results played; the server has the avatar.
  @Test public void groupAvatar() throws Exception {
    String alice = register("alice1"), bob = register("bobby1");
    befriend(alice, bob, "bobby1");
    String g = createGroup(alice, bob);
    MainActivity a = launch(alice);
    settingsOf(a);
    click(a, R.string.ui_change_group_avatar);
    click(a, R.string.ui_gallery);
    ShadowActivity shadow = shadowOf(a);
    // Gallery first opens the system document picker, answered here with a content URI.
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(android.net.Uri.parse("content://media/picked/1")));
    // The picked image then goes to PhotoActivity in crop mode.
    Intent crop = shadow.getNextStartedActivityForResult().intent;
    assertEquals(PhotoActivity.class.getName(), crop.getComponent().getClassName());
    assertTrue(crop.getBooleanExtra("crop", false));
    // The test writes the cropped result itself: an 8x8 JPEG in PhotoFiles' directory, returned
    // with the same chat extra the crop intent carried.
    File edited = new File(PhotoFiles.directory(a), "hh-edit-avatar-1.jpg");
    try (FileOutputStream out = new FileOutputStream(edited)) {
      Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(PhotoFiles.uri(edited))
      .putExtra("chat", crop.getStringExtra("chat")));
    // A non-empty avatar field on the server shows the upload finished.
    until(() -> !group(alice, g).getJSONObject("chat").getString("avatar").isEmpty());
    // The edited file is deleted after upload, so waiting for it to vanish proves the cleanup.
    await(() -> !edited.exists());
  }

  // Job 16: send a red packet from the attachment sheet, see its details, the receiver claims it;
  // balances and both ledgers change.
  @Test public void redPacket() throws Exception {
    String alice = register("alice1"), bob = register("bobby1");
    befriend(alice, bob, "bobby1");
    MainActivity a = launch(alice);
    click(a, "bobby1");
    packet(a, "30");
    click(a, R.string.ui_red_packet_ntap_for_details);
    // The details dialog names sender → receiver and starts with the amount.
    await(() -> dialogText().contains("alice1 → bobby1"));
    assertTrue(dialogText().startsWith("30"));
    click(a, R.string.ui_close);
    // Accounts start at 1000 points (see redPacketRules), so 1000 − 30 = 970 once the packet is
    // sent, before any claim.
    assertEquals(970, me(alice, "balance"));
    MainActivity b = launch(bob);
    click(b, "alice1");
    click(b, R.string.ui_red_packet_ntap_for_details);
    click(b, R.string.ui_claim);
    toast(b, R.string.ui_claimed);
    await(() -> dialogText().contains(b.getString(R.string.ui_claimed)));
    // Bob's 1000 + 30 = 1030 after claiming.
    assertEquals(1030, me(bob, "balance"));
    JSONObject sent = ((JSONArray) as(alice, "ledger")).getJSONObject(0);
    JSONObject got = ((JSONArray) as(bob, "ledger")).getJSONObject(0);
    // Each ledger's first entry pairs a kind with a signed delta: −30 for the sender, +30 for the
    // claimer.
    assertEquals("packet-send -30", sent.getString("kind") + " " + sent.getLong("delta"));
    assertEquals("packet-claim 30", got.getString("kind") + " " + got.getLong("delta"));
  }

  // Job 16 rules: a non-integer amount and more points than the balance show the app's messages.
  @Test public void redPacketRules() throws Exception {
    String alice = register("alice1"), bob = register("bobby1");
    befriend(alice, bob, "bobby1");
    MainActivity a = launch(alice);
    click(a, "bobby1");
    // 2.5 is not a whole number, so it fails before reaching the server.
    packet(a, "2.5");
    toast(a, R.string.ui_enter_a_positive_whole_number);
    // 5000 exceeds the 1000-point balance.
    packet(a, "5000");
    toast(a, R.string.ui_insufficient_points);
    // Neither attempt moved any points.
    assertEquals(1000, me(alice, "balance"));
  }

  // Jobs 20 and 24 rules: a group's no-friend rule, and an owner change behind a shown page
  // (Owner is protected, Transfer ownership before leaving), as the app's messages.
  @Test public void groupRules() throws Exception {
    String alice = register("alice1"), bob = register("bobby1"), carol = register("carol1");
    String david = register("david1");
    // Bob owns the group this time; Alice is only a member whom Bob sets up below.
    befriend(bob, alice, "alice1");
    befriend(bob, carol, "carol1");
    befriend(bob, david, "david1");
    String g = createGroup(bob, alice, carol, david);
    // Bob, as owner, sets Alice's role flag and marks David no_friend before Alice's screen loads.
    as(bob, "group-manage", "chat", g, "op", "role", "id", me(alice, "id"), "value", true);
    as(bob, "group-manage", "chat", g, "op", "no_friend", "id", me(david, "id"), "value", true);
    MainActivity a = launch(alice);
    click(a, R.string.ui_contacts);
    // David's no_friend mark blocks Alice's request, and the app shows the prohibition toast.
    searchAndAdd(a, "david1");
    toast(a, R.string.ui_friend_requests_are_prohibited);
    a.onBackPressed();
    click(a, R.string.ui_chats);
    settingsOf(a);
    // Ownership moves to Carol after Alice's settings page is already showing, so her page still
    // treats Carol as an ordinary member.
    as(bob, "group-manage", "chat", g, "op", "transfer", "id", me(carol, "id"));
    click(a, "carol1");
    pick(a, R.string.ui_group_members_settings);
    pick(a, R.string.ui_restrict_messaging);
    // The server refuses the action against the new owner, and the app shows this message.
    toast(a, R.string.ui_cannot_change_the_group_owner_this_way);
    // Carol hands ownership to Alice while the page still shows Alice as non-owner, so Leave is
    // still offered.
    as(carol, "group-manage", "chat", g, "op", "transfer", "id", me(alice, "id"));
    click(a, R.string.ui_leave_group);
    click(a, R.string.ui_ok);
    // An owner cannot leave; the refusal appears as a toast and Alice stays owner, as the final
    // assertion checks.
    toast(a, R.string.ui_transfer_ownership_before_leaving);
    assertEquals("owner", group(alice, g).getJSONObject("chat").getString("role"));
  }
}
