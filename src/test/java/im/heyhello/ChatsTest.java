/*
 * Exercises the chat list, an open conversation, the message menu, chat options, the notices feed
 * and message merging in MainActivity, with the other users' actions sent straight to the test
 * server. Most tests call pair() to register alice and bob and befriend them, then open the app as
 * alice, and then compare what is drawn with what the server returns. Views are found by tags such
 * as "message:<id>", "chat-search" and "message-time", or by visible text. The last tests call
 * renderMessages and markVisibleRead directly with made-up messages and chat rows to check the
 * merge and read rules.
 */
package im.heyhello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Chat list, conversations, message menu, chat options and notices; the friend is played through the server. */
public class ChatsTest extends Harness {
  /**
   * Set by pair(): me and bob are the two users' session tokens, and chat is their shared chat id.
   */
  String me, bob, chat;

  void pair() throws Exception {
    me = register("alice1");
    bob = register("bobby1");
    chat = befriend(me, bob, "bobby1");
  }

  /** Sends a message (text unless the pairs say otherwise) into chat and returns its id. */
  String send(String token, Object... pairs) throws Exception {
    // Each message gets a fresh random id, and later pairs override the defaults, for example
    // "chat" for another chat or "type" for a file message; the result is the id the server
    // reports.
    JSONObject p = Client.obj("id", UUID.randomUUID().toString(), "chat", chat, "type", "text");
    for (int i = 0; i < pairs.length; i += 2) p.put((String) pairs[i], pairs[i + 1]);
    return ((JSONObject) Client.apiSession("send", p, token)).getString("id");
  }

  JSONArray messages(String token, String chatId) throws Exception {
    return (JSONArray) as(token, "messages", "chat", chatId);
  }

  JSONObject last(String token, String chatId) throws Exception {
    JSONArray page = messages(token, chatId);
    return page.getJSONObject(page.length() - 1);
  }

  String upload(String token, String mime, String name) throws Exception {
    // Posts three bytes straight to the upload endpoint, with the MIME type and the file name in
    // headers, and returns the stored file's id for use as a message's "file".
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/upload").openConnection();
    c.setDoOutput(true);
    c.setRequestProperty("Authorization", "Bearer " + token);
    c.setRequestProperty("Content-Type", mime);
    c.setRequestProperty("X-File-Name", name);
    c.getOutputStream().write(new byte[]{1, 2, 3});
    return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("id");
  }

  /** Launches the app as alice and opens the chat with bob from the chat list. */
  MainActivity openChat() {
    MainActivity a = launch(me);
    // Clicking the friend's name on the chat list opens the conversation; the wait ends once at
    // least one message row is drawn.
    click(a, "bobby1");
    await(() -> a.chatList != null && a.chatList.getChildCount() > 0);
    return a;
  }

  static View row(MainActivity a, String id) {
    // Each drawn message row is tagged "message:" plus the message id, so null means the message
    // is not on screen.
    return a.chatList.findViewWithTag("message:" + id);
  }

  /** The first view under root whose text or description contains part (message texts end in a time placeholder). */
  static View text(View root, String part) {
    // The && binds tighter than ||, so a view matches by TextView text or by content description;
    // a null description becomes "null".
    if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)
      || String.valueOf(root.getContentDescription()).contains(part)) return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = text(((ViewGroup) root).getChildAt(i), part);
        if (found != null) return found;
      }
    return null;
  }

  /** Long-presses the message and picks the menu entry. */
  static void menu(MainActivity a, String id, int entry) {
    ((ViewGroup) row(a, id)).getChildAt(0).performLongClick(); // the bubble
    pick(a.getString(entry));
  }

  /** Chat-list rows as title, preview, time, badge ("" when hidden). */
  static List<String> rows(MainActivity a) {
    // Only ViewGroup children of the content are rows; child 1 holds the title and preview and
    // child 2 the time and an optional badge, which gives for example "bobby1|two lines|12:34|2".
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < a.content.getChildCount(); i++) {
      if (!(a.content.getChildAt(i) instanceof ViewGroup)) continue;
      ViewGroup item = (ViewGroup) a.content.getChildAt(i), names = (ViewGroup) item.getChildAt(1), end = (ViewGroup) item.getChildAt(2);
      rows.add(((TextView) names.getChildAt(0)).getText() + "|" + ((TextView) names.getChildAt(1)).getText() + "|"
        + ((TextView) end.getChildAt(0)).getText() + "|" + (end.getChildCount() > 1 ? ((TextView) end.getChildAt(1)).getText() : ""));
    }
    return rows;
  }

  static String badge(TextView badge) {
    // A badge that is not visible counts as "" even if it still holds text.
    return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
  }

  @Test public void chatListRowsNewestFirstSearchAndTabBadges() throws Exception { // job 7
    pair();
    String carol = register("carol1");
    String carolChat = befriend(me, carol, "carol1");
    send(carol, "chat", carolChat, "text", "from carol");
    send(bob, "text", "hi");
    send(bob, "text", "two\nlines");
    as(register("davey1"), "friend-request", "account", "alice1");
    MainActivity a = launch(me);
    // The expected time is built from the server's own timestamp for the last message, in 24-hour
    // HH:mm.
    String hhmm = DateFormat.format("HH:mm", last(me, chat).getLong("time")).toString();
    String notices = a.getString(R.string.ui_heyhello_notifications) + "|" + a.getString(R.string.ui_new_device_login_1_s, "Test device");
    await(() -> rows(a).size() == 3 && rows(a).get(0).startsWith("bobby1"));
    // The newline in "two\nlines" is shown as a space in the preview, and bob's two unread
    // messages give the badge 2.
    assertEquals("bobby1|two lines|" + hhmm + "|2", rows(a).get(0));
    assertTrue(rows(a).get(1), rows(a).get(1).matches("carol1\\|from carol\\|\\d\\d:\\d\\d\\|1"));
    assertTrue(rows(a).get(2), rows(a).get(2).startsWith(notices) && rows(a).get(2).endsWith("|1"));
    // The chats tab badge sums the row badges: 2 from bob, 1 from carol and 1 notice make 4; the
    // contacts badge counts davey's one friend request.
    assertEquals("4", badge(a.navBadges[0]));
    assertEquals("1", badge(a.navBadges[1]));
    EditText search = a.root.findViewWithTag("chat-search");
    // "CAR" still finds carol1, so the search ignores case.
    search.setText("CAR");
    assertEquals(1, rows(a).size());
    assertTrue(rows(a).get(0).startsWith("carol1|"));
  }

  @Test public void openChatDrawsEveryTypeSendsReadAndLoadsOlder() throws Exception { // job 8
    pair();
    String first = send(bob, "text", "old 0");
    // A hundred old messages push the first one off the first page, so it only appears once the
    // older page loads.
    for (int i = 1; i < 100; i++) send(bob, "text", "old " + i);
    String link = send(bob, "text", "see example.com/page now");
    send(bob, "type", "image", "file", upload(bob, "image/png", "p.png"));
    send(bob, "type", "video", "file", upload(bob, "video/mp4", "clip.mp4"));
    send(bob, "type", "file", "file", upload(bob, "text/plain", "notes.txt"));
    send(bob, "type", "audio", "file", upload(bob, "audio/mp4", "v.m4a"),
      "voice", Client.obj("duration_ms", 1500, "waveform", new JSONArray().put(0.5)));
    long alice = ((JSONObject) as(me, "me")).getJSONObject("user").getLong("id");
    as(bob, "call-end", "id", ((JSONObject) as(bob, "call-start", "id", alice, "kind", "video", "offer", "o")).getString("id"));
    as(bob, "packet-send", "id", "p1", "chat", chat, "amount", 5);
    as(bob, "expiry", "chat", chat, "seconds", 0);
    String gone = send(bob, "text", "oops");
    as(bob, "delete", "id", gone, "all", true);
    String edited = send(bob, "text", "draft");
    as(bob, "edit", "id", edited, "text", "final");
    String forwarded = send(bob, "forward", link);
    String reply = send(bob, "text", "re", "reply", link);
    MainActivity a = openChat();
    JSONArray page = messages(me, chat);
    for (int i = 0; i < page.length(); i++) assertNotNull(row(a, page.getJSONObject(i).getString("id")));
    CharSequence linked = ((TextView) text(row(a, link), "example.com")).getText();
    assertEquals(1, ((Spanned) linked).getSpans(0, linked.length(), ClickableSpan.class).length);
    String[] expected = {a.getString(R.string.ui_view_original), "clip.mp4", "notes.txt",
      a.getString(R.string.ui_video_call) + " · " + a.getString(R.string.ui_call_cancelled),
      a.getString(R.string.ui_red_packet_ntap_for_details), I18n.system(a, "Auto-delete / 自动删除: Off / 关闭"),
      a.getString(R.string.ui_deleted_message), "final"};
    for (String label : expected) assertNotNull(label, text(a.chatList, label));
    assertNotNull(a.chatList.findViewWithTag("voice-message"));
    assertTrue(((TextView) row(a, edited).findViewWithTag("message-time")).getText().toString().startsWith(a.getString(R.string.ui_edited)));
    assertTrue(((TextView) row(a, forwarded).findViewWithTag("message-time")).getText().toString().startsWith(a.getString(R.string.ui_forwarded_prefix)));
    assertNotNull(text(row(a, reply), "↪ " + a.getString(R.string.ui_reply)));
    await(() -> a.lastReadThrough > 0);
    // Opening the chat reports it read; bob then sees alice among the readers of the newest
    // message.
    assertEquals("alice1", ((JSONArray) as(bob, "readers", "id", reply)).getJSONObject(0).getString("account"));
    assertNull(row(a, first));
    // A pull from a blank spot at the top, which no child takes, loads the older page.
    a.scroller.scrollTo(0, 0);
    // A drag from (1, 1) down to y = 400 at the very top of the scroller is the pull that asks for
    // older messages.
    for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
      a.scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, action == MotionEvent.ACTION_DOWN ? 1 : 400, 0));
    await(() -> row(a, first) != null);
    // The older page adds twelve rows to what the first page held.
    assertEquals(page.length() + 12, a.messages.length());
  }

  @Test public void sendTextAndReply() throws Exception { // job 9
    pair();
    String question = send(bob, "text", "question?");
    MainActivity a = openChat();
    a.input.setText("hello bob");
    click(a, a.getString(R.string.ui_send));
    // The input is cleared only after the send succeeds, so the server already holds the message
    // when the wait ends.
    await(() -> a.input.getText().length() == 0);
    JSONObject sent = last(bob, chat);
    assertEquals("hello bob", sent.getString("text"));
    // A plain send carries an empty reply id; after picking Reply in the menu the next send
    // carries the quoted message's id.
    assertEquals("", sent.getString("reply"));
    menu(a, question, R.string.ui_reply);
    a.input.setText("answer");
    click(a, a.getString(R.string.ui_send));
    await(() -> a.input.getText().length() == 0);
    sent = last(bob, chat);
    assertEquals("answer", sent.getString("text"));
    assertEquals(question, sent.getString("reply"));
  }

  @Test public void messageMenuReadByForwardDeleteEditReport() throws Exception { // job 10
    pair();
    String carol = register("carol1");
    String carolChat = befriend(me, carol, "carol1");
    send(carol, "chat", carolChat, "text", "hi");
    String b1 = send(bob, "text", "b1"), b2 = send(bob, "text", "b2"), a1 = send(me, "text", "a1"), a2 = send(me, "text", "a2");
    // Bob reads through Long.MAX_VALUE, so every message in the chat counts as read by him and
    // "Read by" lists him.
    as(bob, "read", "chat", chat, "through", Long.MAX_VALUE);
    MainActivity a = openChat();
    menu(a, a1, R.string.ui_read_by);
    pick("bobby1  @bobby1");
    menu(a, b1, R.string.ui_forward);
    pick("carol1  @carol1");
    await(() -> a.getString(R.string.ui_forwarded).equals(ShadowToast.getTextOfLatestToast()));
    JSONObject copy = last(carol, carolChat);
    assertEquals("b1", copy.getString("text"));
    // The forwarded copy keeps the original message's id in "root".
    assertEquals(b1, copy.getString("root"));
    menu(a, b2, R.string.ui_delete_for_me);
    await(() -> row(a, b2) == null);
    // Delete-for-me removes the row only for alice; bob's history still holds "b2".
    assertTrue(messages(bob, chat).toString().contains("\"b2\""));
    menu(a, a2, R.string.ui_delete_for_everyone);
    // Delete-for-everyone asks for confirmation, and the row then shows the deleted-message label
    // instead of vanishing.
    click(a, a.getString(R.string.ui_ok));
    await(() -> row(a, a2) != null && text(row(a, a2), a.getString(R.string.ui_deleted_message)) != null);
    assertEquals("deleted", last(bob, chat).getString("type"));
    menu(a, a1, R.string.ui_edit_text);
    ((EditText) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "a1")).setText("a1 fixed");
    click(a, a.getString(R.string.ui_ok));
    await(() -> row(a, a1) != null && text(row(a, a1), "a1 fixed") != null);
    assertTrue(messages(bob, chat).getJSONObject(2).has("edited")); // b1 b2 a1 a2
    menu(a, b1, R.string.ui_report_message);
    assertEquals("report", a.page);
    assertNotNull(find(a.root, a.getString(R.string.ui_report_message)));
  }

  @Test public void chatOptionsTimerClearAndRemove() throws Exception { // job 17
    pair();
    send(bob, "text", "hello");
    MainActivity a = openChat();
    click(a, a.getString(R.string.ui_chat_options));
    pick(a.getString(R.string.ui_auto_delete));
    // 604800 s is seven days, picked by the label I18n.duration gives for it.
    pick(I18n.duration(a, 604800));
    String pill = I18n.system(a, "Auto-delete / 自动删除: 604800s");
    await(() -> find(a.chatList, pill) != null);
    click(a, a.getString(R.string.ui_chat_options));
    pick(a.getString(R.string.ui_clear_history));
    click(a, a.getString(R.string.ui_ok));
    await(() -> a.chatList.getChildCount() == 0);
    // Clear history empties only alice's side; bob still has his "hello" and the auto-delete
    // notice.
    assertEquals(0, messages(me, chat).length());
    assertEquals(2, messages(bob, chat).length());
    click(a, a.getString(R.string.ui_chat_options));
    pick(a.getString(R.string.ui_remove_conversation_history));
    click(a, a.getString(R.string.ui_ok));
    await(() -> a.page.equals("home") && a.chat == null);
    // Removing the conversation returns to home with no open chat, and the chat leaves alice's
    // chat list on the server.
    assertEquals(0, ((JSONArray) as(me, "chats")).length());
  }

  @Test public void noticesFeedByDayClearsBadge() throws Exception { // job 18
    me = register("alice1");
    // A second sign-in from "Tablet" adds a new-device notice on top of the one from registration,
    // so the notices row shows 2.
    Client.apiSession("login", Client.obj("account", "alice1", "password", PASSWORD, "invite", "", "device", "Tablet"), "");
    MainActivity a = launch(me);
    String title = a.getString(R.string.ui_heyhello_notifications);
    String row = title + "|" + a.getString(R.string.ui_new_device_login_1_s, "Tablet") + "|";
    await(() -> rows(a).get(0).startsWith(row) && rows(a).get(0).endsWith("|2"));
    assertEquals("2", badge(a.navBadges[0]));
    click(a, title);
    // The feed shows a day heading, checked by its date, and the two notices.
    await(() -> a.chatList.getChildCount() == 3);
    long day = ((JSONArray) as(me, "notices")).getJSONObject(0).getLong("created");
    assertNotNull(find(a.chatList, DateFormat.format("yyyy-MM-dd", day).toString()));
    assertNotNull(find(a.chatList, a.getString(R.string.ui_new_device_login_1_s, "Test device")));
    click(a, a.getString(R.string.ui_back));
    // Going back with the notices read clears the row badge and the tab badge.
    await(() -> rows(a).get(0).endsWith("|"));
    assertEquals("", badge(a.navBadges[0]));
  }

  @Test public void readingTheOpenChatWithdrawsItsNotification() throws Exception { // job 35
    pair();
    send(bob, "text", "first");
    long alice = ((JSONObject) as(me, "me")).getJSONObject("user").getLong("id");
    app.getSharedPreferences("prefs", 0).edit().putLong("notice_seen_" + alice, 1000).commit();
    MainActivity a = openChat();
    await(() -> a.lastReadThrough > 0);
    String second = send(bob, "text", "second");
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // Posted as the push service would post it for this chat, so the open chat's refresh, run by
    // the 1.8 s idle, can withdraw it once the new message is shown and read.
    manager.notify("push:" + chat, 3100, new Notification.Builder(app, "push_messages")
      .setSmallIcon(R.drawable.ic_chat_filled).setContentText("second").build());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
    await(() -> row(a, second) != null && manager.getActiveNotifications().length == 0);
  }

  static JSONObject msg(long time, String id, String text) {
    // Sender 0 makes these made-up messages with only the fields the list needs.
    return Client.obj("id", id, "time", time, "sender", 0, "type", "text", "text", text);
  }

  static String ids(MainActivity a) {
    StringBuilder ids = new StringBuilder();
    for (int i = 0; i < a.chatList.getChildCount(); i++) ids.append(a.chatList.getChildAt(i).getTag()).append(' ');
    // Joins the row tags in screen order and strips the "message:" prefix, giving for example "x a
    // b z".
    return ids.toString().replace("message:", "").trim();
  }

  @Test public void renderMessagesMergesOlderAndNewestPages() throws Exception { // api.md §7
    pair();
    String m1 = send(bob, "text", "now");
    MainActivity a = openChat();
    // The second argument true marks an older page: a (10), b (30) and z (30) go before the real
    // message, with b ahead of z on the same time by id.
    a.renderMessages(new JSONArray().put(msg(10, "a", "old a")).put(msg(30, "b", "b")).put(msg(30, "z", "z")), true);
    assertEquals("a b z " + m1, ids(a));
    // An older page goes in front; its copy of a known id wins.
    a.renderMessages(new JSONArray().put(msg(5, "x", "x")).put(msg(10, "a", "new a")), true);
    assertEquals("x a b z " + m1, ids(a));
    assertNotNull(text(row(a, "a"), "new a"));
    // With history loaded, the newest page keeps what is older than its first message (time, then id).
    a.historyLoaded = true;
    // With history loaded, the newest page c (30), d (40) keeps x (5), a (10) and b (30, "b"
    // before "c"), while z (30, after "c") and the real message are dropped; oldest stays 5.
    a.renderMessages(new JSONArray().put(msg(30, "c", "c")).put(msg(40, "d", "d")), false);
    assertEquals("x a b c d", ids(a));
    assertEquals(5, a.oldest);
    // Without history, the newest page replaces the list.
    a.historyLoaded = false;
    a.renderMessages(new JSONArray().put(msg(50, "e", "e")), false);
    assertEquals("e", ids(a));
  }

  @Test public void readZeroesOnlyRowsNoNewerThanTheReadMessage() throws Exception { // markVisibleRead
    pair();
    send(bob, "text", "first");
    MainActivity a = openChat();
    await(() -> a.lastReadThrough > 0);
    // The "same" row's last message time equals the read message's time, so it is zeroed; "newer"
    // is 1 ms past it and keeps 4; the other chat keeps 2.
    long through = a.lastReadThrough + 1000;
    JSONObject same = Client.obj("id", chat, "last_message_time", through, "unread_count", 3);
    JSONObject newer = Client.obj("id", chat, "last_message_time", through + 1, "unread_count", 4);
    JSONObject other = Client.obj("id", "p8_9", "last_message_time", 1, "unread_count", 2);
    a.attentionEpoch++; // drops the attention refresh still in flight from the first read
    a.chatRows = new JSONArray().put(same).put(newer).put(other);
    a.messages = new JSONArray().put(msg(through, "m", "m"));
    a.markVisibleRead();
    // reading is set as soon as the read request goes out and cleared when it finishes.
    assertTrue(a.reading);
    await(() -> !a.reading);
    assertEquals(0, same.getLong("unread_count"));
    assertEquals(4, newer.getLong("unread_count"));
    assertEquals(2, other.getLong("unread_count"));
    // Nothing newer than what was reported: no second request.
    a.markVisibleRead();
    assertFalse(a.reading);
  }
}
