package im.heyhello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import com.google.firebase.messaging.RemoteMessage;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Calls through CallActivity and the WebRTC stand-in, the peer played through the server; pushes. */
public class CallsPushTest extends Harness {
  static final String AUDIO = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n";
  String alice, bob, chat;
  long bobId;
  int events;

  @Before public void friends() throws Exception {
    alice = register("alice1");
    bob = register("bobby1");
    chat = befriend(alice, bob, "bobby1");
    bobId = ((JSONObject) as(bob, "me")).getJSONObject("user").getLong("id");
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
      Manifest.permission.POST_NOTIFICATIONS);
    CallActivity.shownCall = ""; // a failed test can leave its call screen recorded; ids repeat
  }

  // Job 31: a video call from the contacts menu rings the callee's poll, is answered, connects
  // through the stand-in with call-connected sent, its controls work, and hang-up completes it.
  @Test public void outgoingCallFromContactsConnectsAndHangUpCompletesIt() throws Exception {
    CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("1", front);
    MainActivity main = launch(alice);
    click(main, main.getString(R.string.ui_contacts));
    await(() -> find(main.getWindow().getDecorView(), "@bobby1") != null);
    ((View) find(main.getWindow().getDecorView(), "@bobby1").getParent().getParent()).performClick();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems())
      .indexOf(main.getString(R.string.ui_video_call)));
    ActivityController<CallActivity> screen =
      Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    CallActivity call = screen.get();
    until(() -> call.status.getText().toString().equals(call.getString(R.string.ui_ringing)));
    JSONObject ringing = ((JSONArray) as(bob, "call-poll")).getJSONObject(0);
    assertEquals(call.call, ringing.getString("id"));
    assertEquals("video ringing", ringing.getString("kind") + " " + ringing.getString("status"));
    JSONObject offered = ((JSONObject) as(bob, "call-poll", "id", call.call)).getJSONObject("call");
    assertTrue(offered.getString("offer").contains("m=video"));
    click(call, call.getString(R.string.ui_mute_microphone));
    assertEquals(call.getString(R.string.ui_unmute_microphone), call.muteButton.getText().toString());
    click(call, call.getString(R.string.ui_speaker));
    assertEquals(call.getString(R.string.ui_earpiece), call.routeButton.getText().toString());
    // The only camera is the front one, so the switch reaches the capturer and reports its error.
    click(call, call.getString(R.string.ui_camera_switch));
    until(() -> call.getString(R.string.ui_camera_unavailable)
      .equals(ShadowToast.getTextOfLatestToast()));
    as(bob, "call-answer", "id", call.call, "answer", AUDIO + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n");
    // Connecting 2 s after the answer: only call-connected keeps the duration under 2 s.
    Thread.sleep(2100);
    until(() -> call.connected);
    assertEquals(call.getString(R.string.ui_connected), call.status.getText().toString());
    assertFalse(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
    call.io.submit(() -> {}).get();
    click(call, call.getString(R.string.ui_end_call));
    assertTrue(call.isFinishing());
    until(() -> "completed".equals(lastMessage().optString("call_status")));
    assertEquals("video", lastMessage().getString("call_kind"));
    assertTrue(lastMessage().getLong("call_duration") < 2);
    screen.destroy();
  }

  // Job 32: the home poll opens an incoming call; answering connects it, rejecting declines it,
  // and an answer from the user's other session closes it.
  @Test public void incomingCallOpensFromThePollAndIsAnsweredRejectedOrTakenElsewhere()
    throws Exception {
    MainActivity main = launch(bob);
    ActivityController<CallActivity> first = ring(main);
    CallActivity answered = first.get();
    assertEquals(answered.getString(R.string.ui_incoming_call), answered.status.getText().toString());
    click(answered, answered.getString(R.string.ui_answer));
    JSONObject[] seen = new JSONObject[1];
    until(() -> answered.connected && "active".equals((seen[0] = ((JSONObject) as(alice, "call-poll",
      "id", answered.call)).getJSONObject("call")).getString("status")));
    assertTrue(seen[0].getString("answer").contains("m=audio"));
    first.destroy();
    ActivityController<CallActivity> second = ring(main);
    click(second.get(), second.get().getString(R.string.ui_reject));
    until(() -> "declined".equals(lastMessage().optString("call_status")));
    second.destroy();
    ActivityController<CallActivity> third = ring(main);
    String other = ((JSONObject) Client.apiSession("login", Client.obj("account", "bobby1",
      "password", PASSWORD, "device", "Other device"), "")).getString("token");
    as(other, "call-answer", "id", third.get().call, "answer", AUDIO);
    until(() -> third.get().isFinishing());
    assertEquals(main.getString(R.string.ui_answered_elsewhere),
      third.get().status.getText().toString());
    third.destroy();
  }

  // Job 33: the signed-in app registers its push token for the session (push-register).
  @Test public void signedInAppRegistersItsPushToken() {
    launch(bob);
    await(() -> PushMessagingService.digest(bob)
      .equals(app.getSharedPreferences("push", 0).getString("registered", "")));
  }

  // Job 34: pushed message, request and call become notifications that open the chat, the
  // requests page and the call screen; the call's reject action ends the call on the server.
  @Test public void pushesBecomeNotificationsThatOpenTheirScreens() throws Exception {
    as(alice, "send", "id", "m1", "chat", chat, "type", "text", "text", "Hi Bob", "reply", "");
    MainActivity main = launch(bob);
    push("event", "message", "chat", chat, "hh_message_type", "text", "message_preview", "Hi Bob");
    Notification message = shown("push:" + chat);
    assertEquals("Hi Bob", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    main.onNewIntent(opens(message, MainActivity.class));
    await(() -> main.chat != null && chat.equals(main.chat.optString("id")));
    push("event", "request");
    main.onNewIntent(opens(shown("push:requests"), MainActivity.class));
    await(() -> "requests".equals(main.page));
    String id = ((JSONObject) as(alice, "call-start", "id", bobId, "kind", "audio", "offer", AUDIO))
      .getString("id");
    push("event", "call", "call", id, "kind", "audio");
    Notification ring = shown("call:" + id);
    assertEquals(id, opens(ring, CallActivity.class).getStringExtra("call"));
    ring.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
    until(() -> "declined".equals(lastMessage().optString("call_status")));
    assertNull(shown("call:" + id));
  }

  // Job 35: the request notification is withdrawn once no request is pending; a message one stays.
  @Test public void requestNotificationIsWithdrawnOnceNoRequestIsPending() throws Exception {
    as(register("carol1"), "friend-request", "account", "bobby1");
    MainActivity main = launch(bob);
    push("event", "request");
    push("event", "message", "chat", chat);
    click(main, main.getString(R.string.ui_contacts));
    View requests = find(main.getWindow().getDecorView(), main.getString(R.string.ui_friend_requests));
    ((View) requests.getParent()).performClick();
    click(main, main.getString(R.string.ui_accept));
    await(() -> shown("push:requests") == null);
    assertNotNull(shown("push:" + chat));
  }

  // Push rules: a push for another session, an expired one and a repeated event_id post nothing.
  @Test public void pushForAnotherSessionExpiredOrRepeatedIsDropped() {
    Client.save(app, bob);
    push("event", "message", "chat", chat, "session", PushMessagingService.digest(alice));
    push("event", "message", "chat", chat, "expires", String.valueOf(System.currentTimeMillis() - 1000));
    assertNull(shown("push:" + chat));
    push("event", "message", "chat", chat, "event_id", "again");
    assertNotNull(shown("push:" + chat));
    app.getSystemService(NotificationManager.class).cancelAll();
    push("event", "message", "chat", chat, "event_id", "again");
    assertNull(shown("push:" + chat));
  }

  interface Check {
    boolean holds() throws Exception;
  }

  /** Like await, but lets the looper's clock run too: call polls are posted 0.9 s ahead, ticks 2.2 s. */
  static void until(Check check) {
    await(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        return check.holds();
      } catch (Exception error) {
        throw new AssertionError(error);
      }
    });
  }

  /** Alice calls Bob through the server; returns the call screen Bob's home poll starts for it. */
  ActivityController<CallActivity> ring(MainActivity main) throws Exception {
    as(alice, "call-start", "id", bobId, "kind", "audio", "offer", AUDIO);
    Intent[] started = new Intent[1];
    until(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
    return Robolectric.buildActivity(CallActivity.class, started[0]).setup();
  }

  /** The newest message of the friends' private chat. */
  JSONObject lastMessage() throws Exception {
    JSONArray messages = (JSONArray) as(alice, "messages", "chat", chat);
    return messages.length() == 0 ? new JSONObject() : messages.getJSONObject(messages.length() - 1);
  }

  /** Delivers a push with api.md §8 data for the signed-in session, the pairs added or replacing. */
  void push(String... pairs) {
    Map<String, String> data = new HashMap<>(Map.of("event_id", "e" + ++events,
      "session", PushMessagingService.digest(Client.token),
      "expires", String.valueOf(System.currentTimeMillis() + 60_000)));
    for (int index = 0; index < pairs.length; index += 2) data.put(pairs[index], pairs[index + 1]);
    Robolectric.buildService(PushMessagingService.class).create().get()
      .onMessageReceived(new RemoteMessage(data));
  }

  Notification shown(String tag) {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, 3100);
  }

  /** The activity intent the notification's tap sends, checked to start the given screen. */
  static Intent opens(Notification notification, Class<?> screen) {
    Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return intent;
  }
}
