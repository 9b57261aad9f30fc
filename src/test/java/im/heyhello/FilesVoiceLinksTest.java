/*
 * Tests opening a received file through the attachments content provider, recording, sending and
 * playing voice messages, and links in the in-app browser, each against the stub server that
 * Harness starts. Messages are put on the server as the friend through direct HTTP and API calls,
 * then MainActivity is driven as the signed-in user. Robolectric shadows stand in for the media
 * player, web view and started activities. awaitLast closes each flow by polling the friend's copy
 * of the chat until its newest message passes a check.
 */
package im.heyhello;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor.AutoCloseOutputStream;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** Attachments opened through AttachmentProvider, voice messages, and links in the in-app browser. */
public class FilesVoiceLinksTest extends Harness {
  /**
   * Session tokens of the signed-in user and the friend, and their shared chat id; users() sets
   * all three and every test but the provider one calls it first.
   */
  String me, friend, chat;

  /** The friend uploads bytes as a file and sends it as a message of the given type. */
  void sendFile(String type, String name, String mime, byte[] bytes, Object... extra) throws Exception {
    // Uploads the raw bytes straight to the stub server, with the file name and MIME type in
    // headers and the friend's token as bearer.
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.port() + "/api/upload").openConnection();
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Authorization", "Bearer " + friend);
    c.setRequestProperty("Content-Type", mime);
    c.setRequestProperty("X-File-Name", name);
    try (OutputStream out = c.getOutputStream()) { out.write(bytes); }
    // The server answers with JSON whose id is what a message's file field refers to.
    String id = new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8)).getString("id");
    // The message id is the file name, so each file name must be unique within a test.
    JSONObject p = Client.obj("id", name, "chat", chat, "type", type, "file", id);
    // Extra arguments are read as key, value pairs, so an odd count throws ArrayIndexOutOfBounds.
    for (int i = 0; i < extra.length; i += 2) p.put((String) extra[i], extra[i + 1]);
    Client.apiSession("send", p, friend);
  }

  void users() throws Exception {
    me = register("alice1");
    friend = register("bobby1");
    chat = befriend(me, friend, "bobby1");
  }

  /** Waits until the chat's newest message on the server, as the friend reads it, passes the check. */
  void awaitLast(Predicate<JSONObject> check) {
    await(() -> {
      try {
        JSONArray list = (JSONArray) as(friend, "messages", "chat", chat);
        // On an empty chat, index -1 makes getJSONObject throw, and the AssertionError fails the
        // test at once instead of polling on.
        return check.test(list.getJSONObject(list.length() - 1));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }

  static void idle(long ms) {
    // idleFor moves the looper clock forward and runs the tasks delayed into that window, so timed
    // playback and recording progress without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  // Job 14: a received file is downloaded on tap and offered to a viewer through AttachmentProvider.
  @Test public void fileOpensThroughProvider() throws Exception {
    users();
    byte[] bytes = "%PDF-1.4 minutes".getBytes(UTF_8);
    sendFile("file", "minutes.pdf", "application/pdf", bytes);
    MainActivity a = launch(me);
    click(a, "bobby1");
    // Tapping the file row makes the app download it and then start a chooser.
    click(a, "minutes.pdf");
    Intent[] chooser = new Intent[1];
    // getNextStartedActivity removes the intent it returns, so activities started before the
    // chooser are passed over and lost.
    await(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null
      && chooser[0].getAction().equals(Intent.ACTION_CHOOSER));
    Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(ContentResolver.SCHEME_CONTENT, view.getData().getScheme());
    assertEquals("im.heyhello.attachments", view.getData().getAuthority());
    assertEquals("application/pdf", view.getType());
    // Without the read grant the viewer app chosen could not open the content URI.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading through the resolver goes through AttachmentProvider, which must return exactly the
    // uploaded bytes.
    try (InputStream in = a.getContentResolver().openInputStream(view.getData())) {
      assertArrayEquals(bytes, in.readAllBytes());
    }
  }

  // Job 15: record, preview and send a voice message; play a received one with speed and seek.
  @Test public void voiceRecordSendAndPlay() throws Exception {
    // The first data source can't be set; every later one plays as 4 s of audio, prepared at once.
    int[] sources = {0};
    // Each data-source request increments the counter, so sources[0] counts load attempts and the
    // first attempt gets no media info.
    ShadowMediaPlayer.setMediaInfoProvider(source -> sources[0]++ == 0 ? null : new ShadowMediaPlayer.MediaInfo(4000, 0));
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    users();
    // The voice object carries the length the bubble shows before any playback.
    sendFile("audio", "voice.m4a", "audio/mp4", new byte[64], "voice", Client.obj("duration_ms", 4000));
    MainActivity a = launch(me);
    click(a, "bobby1");
    click(a, a.getString(R.string.ui_tap_to_play_audio));
    VoiceMessage voice = (VoiceMessage) a.getWindow().getDecorView().findViewWithTag("voice-message");
    // The failed load leaves no player behind: the next tap fetches the file again and plays.
    await(() -> sources[0] == 1 && !voice.loading);
    voice.play.performClick();
    await(() -> voice.player != null && voice.player.isPlaying());
    // One tap moves the speed from the default to 1.5×.
    voice.speed.performClick();
    assertEquals("1.5×", voice.speed.getText().toString());
    // Calling the listener's start and stop around setProgress mimics a user drag, which the
    // bubble acts on when the drag ends.
    var drag = shadowOf(voice.seek).getOnSeekBarChangeListener();
    drag.onStartTrackingTouch(voice.seek);
    voice.seek.setProgress(500);
    drag.onStopTrackingTouch(voice.seek);
    // The 100 ms idled after the seek also advances the shadow player before position and label
    // are read.
    idle(100);
    assertEquals(2100, voice.player.getCurrentPosition());
    assertEquals("0:02 / 0:04", voice.time.getText().toString());

    VoiceRecorder recorder = a.voiceRecorder;
    // Press and release the microphone button to open the panel.
    long now = SystemClock.uptimeMillis();
    // Down and up at the same moment make a short press, which opens the panel instead of
    // recording while held.
    recorder.trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    recorder.trigger.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    assertNotNull(recorder.panel);
    recorder.control.performClick();
    assertTrue(recorder.recording);
    // Starting a recording pauses the voice message that was playing.
    assertFalse(voice.player.isPlaying());
    idle(1200);
    click(a, a.getString(R.string.ui_stop));
    // 1200 ms recorded shows as 0:01, so the status counts whole seconds.
    assertEquals("0:01", recorder.status.getText().toString());
    // After stopping, the same control plays the recording as a preview.
    recorder.control.performClick();
    await(() -> recorder.preview != null && recorder.preview.isPlaying());
    click(a, a.getString(R.string.ui_send));
    // The duration sent must cover at least the 1200 ms idled while recording.
    awaitLast(m -> m.optString("type").equals("audio") && m.optJSONObject("voice").optLong("duration_ms") >= 1200);
    // Played to the end, the bubble shows the total time with the bar back at 0.
    voice.play.performClick();
    // Playback restarts from near 2100 ms, so 3000 ms is enough to reach the 4000 ms end.
    idle(3000);
    assertEquals("0:04", voice.time.getText().toString());
    assertEquals(0, voice.seek.getProgress());
  }

  // Job 19: a link opens BrowserActivity; address bar, menu actions, and forwarding on return.
  @Test public void linkOpensBrowserAndForwards() throws Exception {
    users();
    // The trailing full stop must be left out of the link, and the bare domain gets https, as the
    // load asserted below shows.
    as(friend, "send", "id", "l1", "chat", chat, "type", "text", "text", "see example.com/a.");
    // Launched through a controller, so it can be paused and resumed around BrowserActivity.
    Client.save(app, me);
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = main.get();
    click(a, "bobby1");
    // The bubble's text ends in InlineTimestamp's placeholder.
    TextView[] body = new TextView[1];
    await(() -> (body[0] = (TextView) find(a.getWindow().getDecorView(), "see example.com/a.\u00a0")) != null);
    ((Spanned) body[0].getText()).getSpans(0, body[0].length(), ClickableSpan.class)[0].onClick(body[0]);
    Intent intent = shadowOf(a).getNextStartedActivity();
    assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
    // Pausing MainActivity here lets resume, after the browser finishes, deliver the forwarded
    // link.
    main.pause();
    BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    ShadowWebView web = shadowOf(b.web);
    assertEquals("https://example.com/a", web.getLastLoadedUrl());
    // These two callbacks make the browser record the page, which the history menu lists later.
    web.getWebViewClient().onPageFinished(b.web, web.getLastLoadedUrl()); // the engine reports the page
    web.performSuccessfulPageLoadClientCallbacks(); // and the pages after it
    assertEquals("https://example.com/a", b.address.getText().toString());
    b.address.setText("Example.org/b");
    click(b, b.getString(R.string.ui_go));
    // Typed addresses get https prefixed and keep their case.
    assertEquals("https://Example.org/b", web.getLastLoadedUrl());

    click(b, b.getString(R.string.ui_more_options));
    pick(b.getString(R.string.ui_share));
    // Share is wrapped in a chooser, so the send intent is its EXTRA_INTENT.
    Intent share = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("https://Example.org/b", share.getStringExtra(Intent.EXTRA_TEXT));
    click(b, b.getString(R.string.ui_more_options));
    pick(b.getString(R.string.ui_copy_link));
    assertEquals("https://Example.org/b", ((ClipboardManager) b.getSystemService(ClipboardManager.class))
      .getPrimaryClip().getItemAt(0).getText().toString());
    click(b, b.getString(R.string.ui_more_options));
    pick(b.getString(R.string.ui_external_browser));
    Intent external = shadowOf(b).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, external.getAction());
    assertEquals(Uri.parse("https://Example.org/b"), external.getData());
    click(b, b.getString(R.string.ui_more_options));
    pick(b.getString(R.string.ui_fullscreen));
    assertEquals(View.GONE, b.bar.getVisibility());
    click(b, b.getString(R.string.ui_more_options));
    pick(b.getString(R.string.ui_exit_fullscreen));
    assertEquals(View.VISIBLE, b.bar.getVisibility());
    click(b, b.getString(R.string.ui_more_options));
    pick(b.getString(R.string.ui_history));
    pick("https://example.com/a");
    // Picking the history entry loads it again, so forwarding below sends this address, not the
    // last typed one.
    assertEquals("https://example.com/a", web.getLastLoadedUrl());
    click(b, b.getString(R.string.ui_more_options));
    pick(b.getString(R.string.ui_forward_to_chat));
    // Forwarding closes the browser, handing the link back to MainActivity.
    assertTrue(b.isFinishing());

    main.resume();
    // The forward picker's entry joins display name and @account with two spaces.
    pick("bobby1  @bobby1");
    awaitLast(m -> m.optString("text").equals("https://example.com/a"));
  }

  // AttachmentProvider rules: only files inside the attachments folder; writes only for camera output.
  @Test public void providerPathAndModeRules() throws Exception {
    // Registers the provider under the authority the URIs below use.
    Robolectric.setupContentProvider(AttachmentProvider.class, "im.heyhello.attachments");
    ContentResolver resolver = app.getContentResolver();
    File folder = PhotoFiles.directory(app);
    Files.write(new File(folder, "a.txt").toPath(), "in".getBytes(UTF_8));
    new File(app.getCacheDir(), "attachments-x").mkdirs();
    Files.write(new File(app.getCacheDir(), "attachments-x/b.txt").toPath(), "out".getBytes(UTF_8));
    Files.write(new File(app.getCacheDir(), "c.txt").toPath(), "out".getBytes(UTF_8));
    try (InputStream in = resolver.openInputStream(uri("a.txt"))) {
      assertEquals("in", new String(in.readAllBytes(), UTF_8));
    }
    // Each name resolves outside the folder or to the folder itself: its parent, a sibling folder
    // whose name only starts like the folder's, and the folder.
    for (String escape : new String[]{"../c.txt", "../attachments-x/b.txt", "."})
      assertThrows(escape, FileNotFoundException.class, () -> resolver.openFileDescriptor(uri(escape), "r"));
    // All four write modes are accepted for a camera output name, and each write replaces the
    // whole file, as the exact read-back shows even for rw after a longer write.
    for (String mode : new String[]{"rwt", "rw", "wt", "w"}) {
      try (OutputStream out = new AutoCloseOutputStream(resolver.openFileDescriptor(uri("hh-camera-1.jpg"), mode))) {
        out.write(mode.getBytes(UTF_8));
      }
      assertEquals(mode, new String(Files.readAllBytes(new File(folder, "hh-camera-1.jpg").toPath()), UTF_8));
    }
    // Writes are refused for names not starting with hh-camera-, for append mode, and for a
    // camera-prefixed name that climbs out of the folder.
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri("a.txt"), "w"));
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri("hh-camera-1.jpg"), "wa"));
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri("hh-camera-/../../c.txt"), "w"));
    // Types follow the extension; no extension or an unknown one falls back to
    // application/octet-stream.
    assertEquals("application/pdf", resolver.getType(uri("x.pdf")));
    assertEquals("application/octet-stream", resolver.getType(uri("x")));
    assertEquals("application/octet-stream", resolver.getType(uri("x.zzz")));
  }

  static Uri uri(String name) {
    // Uri.encode also encodes slashes, so each name travels as one path segment that the provider
    // must decode and check.
    return Uri.parse("content://im.heyhello.attachments/" + Uri.encode(name));
  }
}
