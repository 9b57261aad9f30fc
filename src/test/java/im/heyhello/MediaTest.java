/*
 * Tests the emoji panel, the attachment sheet with the photo editor, the full-size photo viewer,
 * and the pure size and EXIF orientation rules photos rest on. The Harness stub server holds the
 * chat between alice and bob; open launches MainActivity as alice and enters that chat, leaving
 * activity set for the helpers. Sent messages are checked on the server through sent, and file
 * contents through download. PhotoActivity is run as a separate Robolectric activity whose result
 * is passed back to MainActivity by hand, as the system would.
 */
package im.heyhello;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Emoji panel, attachments, the photo editor and viewer, and the photo rules they rest on. */
public class MediaTest extends Harness {
  /**
   * Tokens of both users and their chat id, set by the private befriend; activity is set by open
   * and used by most helpers.
   */
  String alice, bob, chatId;
  MainActivity activity;

  // Job 11: tabs, two picks and a backspace, recent picks, emoji-only text shown large.
  @Test public void emojiPanelFillsComposerRemembersPicksAndEnlargesEmojiOnlyText() throws Exception {
    // Calls the private no-argument overload, not Harness's three-argument one.
    befriend();
    open();
    click(activity, activity.getString(R.string.ui_emoji));
    EmojiPanel panel = activity.emojiPanel;
    assertEquals(View.VISIBLE, panel.getVisibility());
    String face = cells(panel).get(0).getText().toString();
    // The first face cell draws with a fully opaque colour.
    assertEquals(0xff, Color.alpha(cells(panel).get(0).getCurrentTextColor()));
    panel.findViewWithTag("emoji-tab-symbols").performClick();
    List<TextView> symbols = cells(panel);
    String heart = symbols.get(0).getText().toString();
    String flag = symbols.get(symbols.size() - 1).getText().toString();
    assertNotEquals(face, heart);
    symbols.get(0).performClick();
    symbols.get(symbols.size() - 1).performClick();
    // Each pick is added to the composer in pick order.
    assertEquals(heart + flag, activity.input.getText().toString());
    // Backspace removes the last pick whole, leaving the first emoji intact.
    panel.findViewWithTag("emoji-backspace").performClick();
    assertEquals(heart, activity.input.getText().toString());
    // Closing and reopening the panel rebuilds its tabs, so recent picks must survive it.
    click(activity, activity.getString(R.string.ui_emoji));
    click(activity, activity.getString(R.string.ui_emoji));
    panel.findViewWithTag("emoji-tab-recent").performClick();
    // Recent picks list the newest first: the flag was picked after the heart.
    assertEquals(List.of(flag, heart), cells(panel).stream().map(cell -> cell.getText().toString()).toList());
    click(activity, activity.getString(R.string.ui_send));
    TextView large = body(sent("text", 1), heart);
    activity.input.setText("ok " + heart);
    click(activity, activity.getString(R.string.ui_send));
    TextView mixed = body(sent("text", 2), "ok " + heart);
    // Text made only of emoji is drawn at 32 sp; mixed with letters it keeps 15 sp.
    assertEquals(sp(32), large.getTextSize(), 0.01);
    assertEquals(sp(15), mixed.getTextSize(), 0.01);
  }

  // Job 12: a gallery photo doodled in PhotoActivity, a file, and a camera photo are sent.
  @Test public void attachmentSheetSendsDoodledPhotoFileAndCameraPhoto() throws Exception {
    befriend();
    open();
    ShadowActivity host = shadowOf(activity);
    attach(activity.getString(R.string.ui_gallery));
    Intent pick = host.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    // The picked document comes back as a file URI, which MainActivity hands to PhotoActivity.
    host.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png("sky.png", 60, 40))));
    PhotoActivity editor = editor(host);
    click(editor, editor.getString(R.string.ui_red));
    // The Doodle button, styled again by the colour dot, keeps its enabled (blue) fill.
    assertEquals(0xff246bfd, fill(editor.draw));
    stroke(editor.photo);
    click(editor, editor.getString(R.string.ui_clear_drawing));
    // Clear drawing drops every stroke at once.
    assertTrue(editor.photo.strokes.isEmpty());
    stroke(editor.photo);
    stroke(editor.photo);
    click(editor, editor.getString(R.string.ui_undo));
    // Undo removes only the newest of two strokes.
    assertEquals(1, editor.photo.strokes.size());
    // The remaining stroke keeps the colour selected by the red button.
    assertEquals(0xffef5364, editor.photo.strokes.get(0).color);
    finish(editor, host);
    byte[] photo = download(sent("image", 1).getString("file"));
    // The doodle made PhotoActivity export a JPEG in place of the picked PNG.
    assertEquals(0xff, photo[0] & 0xff);
    assertEquals(0xd8, photo[1] & 0xff);
    // Exporting keeps the source width of 60 pixels.
    assertEquals(60, ImageIO.read(new ByteArrayInputStream(photo)).getWidth());

    attach(activity.getString(R.string.ui_file));
    File notes = new File(app.getCacheDir(), "notes.txt");
    Files.writeString(notes.toPath(), "shopping list");
    host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
      new Intent().setData(Uri.fromFile(notes)));
    // A file message carries its file name as its text.
    assertEquals("notes.txt", sent("file", 1).getString("text"));
    assertArrayEquals("shopping list".getBytes(), download(sent("file", 1).getString("file")));

    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    attach(activity.getString(R.string.ui_camera));
    Intent capture = host.getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
    // Writes the shot where the capture intent asks, as a camera app would, through the resolver.
    try (OutputStream output = app.getContentResolver().openOutputStream(
      capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
      output.write(Files.readAllBytes(png("shot.png", 30, 50).toPath()));
    }
    // Camera apps may return no data, so the photo is read from the output URI given earlier.
    host.receiveResult(capture, Activity.RESULT_OK, null);
    finish(editor(host), host);
    // The 30 by 50 shot keeps its height of 50 through the editor and upload.
    assertEquals(50, ImageIO.read(new ByteArrayInputStream(download(sent("image", 2).getString("file")))).getHeight());
  }

  // Job 13: a received photo opens full size from the server, zooms on double tap, and a tap toggles fullscreen.
  @Test public void photoViewerLoadsZoomsAndTogglesFullscreen() throws Exception {
    befriend();
    // Client.upload authenticates with the saved token, so the photo is uploaded as bob.
    Client.save(app, bob);
    String file = Client.upload(app, Uri.fromFile(png("view.png", 90, 60))).getString("id");
    as(bob, "send", "id", "photo1", "chat", chatId, "type", "image", "file", file);
    open();
    click(activity, activity.getString(R.string.ui_view_original));
    PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class,
      shadowOf(activity).getNextStartedActivity()).setup().get();
    PhotoCanvas photo = viewer.photo;
    // The status view hides once the full-size photo is decoded.
    await(() -> photo.ready && viewer.status.getVisibility() == View.GONE);
    assertEquals(90, photo.sourceWidth);
    float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
    // Two taps 150 ms apart form a double tap, which zooms to at least 2.
    touch(photo, 0, MotionEvent.ACTION_DOWN, x, y);
    touch(photo, 50, MotionEvent.ACTION_UP, x, y);
    touch(photo, 150, MotionEvent.ACTION_DOWN, x, y);
    touch(photo, 200, MotionEvent.ACTION_UP, x, y);
    assertTrue(photo.zoom >= 2);
    // A single tap is confirmed only after the double-tap window passes, hence the 400 ms idle
    // before checking fullscreen.
    touch(photo, 1000, MotionEvent.ACTION_DOWN, x, y);
    touch(photo, 1050, MotionEvent.ACTION_UP, x, y);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertTrue(viewer.fullscreen);
    assertEquals(View.GONE, viewer.header.getVisibility());
    // In fullscreen, back first brings the header back and leaves the activity open.
    viewer.onBackPressed();
    assertEquals(View.VISIBLE, viewer.header.getVisibility());
    assertFalse(viewer.isFinishing());
    // Pinched, then one finger lifted: the other pans on from where it is, without a jump.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    // Second pointer goes down at index 1, then both spread 20 pixels each way and pointer 1
    // lifts.
    touch(photo, 2000, MotionEvent.ACTION_DOWN, x - 40, y);
    touch(photo, 2010, MotionEvent.ACTION_POINTER_DOWN | second, x - 40, y, x + 40, y);
    touch(photo, 2020, MotionEvent.ACTION_MOVE, x - 60, y, x + 60, y);
    touch(photo, 2030, MotionEvent.ACTION_POINTER_UP | second, x - 60, y, x + 60, y);
    float panned = photo.x;
    touch(photo, 2040, MotionEvent.ACTION_MOVE, x - 55, y);
    // The remaining pointer moves from x - 60 to x - 55, so the photo pans exactly 5 pixels with
    // no jump to the old midpoint.
    assertEquals(panned + 5, photo.x, 0.01);
  }

  // Photo bubble sizes: wide fills the width, tall is capped, flat and skinny keep the minimums, a narrow chat wins.
  @Test public void photoBubbleSizeRules() {
    // Wide 1600x1200 fills the 800 width at 4:3; tall 1000x2000 is capped at 900 high, width 450;
    // flat 2000x100 fills the width but keeps 240 high; skinny 100x4000 keeps 192 wide; in a 150
    // chat width the width drops to 150 below that 192.
    assertArrayEquals(new int[]{800, 600}, PhotoBubble.size(1600, 1200, 800, 2));
    assertArrayEquals(new int[]{450, 900}, PhotoBubble.size(1000, 2000, 800, 2));
    assertArrayEquals(new int[]{800, 240}, PhotoBubble.size(2000, 100, 800, 2));
    assertArrayEquals(new int[]{192, 900}, PhotoBubble.size(100, 4000, 800, 2));
    assertArrayEquals(new int[]{150, 240}, PhotoBubble.size(3000, 100, 150, 2));
  }

  // EXIF orientations 1-8 (and an unknown one) map a 400x300 image's point (10, 20) to its displayed place.
  @Test public void orientationMatrixFollowsExif() {
    // Indexed by orientation; 0 and 9 leave the point. Orientation 2 mirrors x to 400 - 10 = 390;
    // 6 turns it to 300 - 20 = 280 across and 10 down.
    float[][] expected = {{10, 20}, {10, 20}, {390, 20}, {390, 280}, {10, 280},
      {20, 10}, {280, 10}, {280, 390}, {20, 390}, {10, 20}};
    for (int orientation = 0; orientation <= 9; orientation++) {
      Matrix matrix = PhotoFiles.orientationMatrix(orientation, 400, 300);
      float[] point = {10, 20};
      matrix.mapPoints(point);
      assertArrayEquals("orientation " + orientation, expected[orientation], point, 0.01f);
    }
  }

  private void befriend() throws Exception {
    alice = register("alice1");
    bob = register("bobby1");
    chatId = befriend(alice, bob, "bobby1");
  }

  /** Launches the app as alice and opens the chat with bob from the home list. */
  private void open() {
    // The chat title's grandparent is the clickable row.
    activity = launch(alice);
    View[] title = new View[1];
    await(() -> (title[0] = find(activity.content, "bobby1")) != null);
    ((View) title[0].getParent().getParent()).performClick();
    await(() -> "chat".equals(activity.page) && activity.input != null);
    // Drops the notification permission request made at launch.
    while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
  }

  private void attach(String tile) {
    // The sheet opens from the attachments and red packets button, then the tile's label is
    // clicked.
    click(activity, activity.getString(R.string.ui_attachments_red_packets));
    click(activity, tile);
  }

  /** Waits for MainActivity to start PhotoActivity for a result and runs it until the photo is loaded. */
  private PhotoActivity editor(ShadowActivity host) {
    ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
    await(() -> (started[0] = host.getNextStartedActivityForResult()) != null);
    // The started intent must target PhotoActivity before it is built from it.
    assertEquals(PhotoActivity.class.getName(), started[0].intent.getComponent().getClassName());
    PhotoActivity editor = Robolectric.buildActivity(PhotoActivity.class, started[0].intent).setup().get();
    // Send stays disabled until the photo has loaded.
    await(() -> editor.send.isEnabled());
    return editor;
  }

  /** Taps send in PhotoActivity and hands its result back to MainActivity. */
  private void finish(PhotoActivity editor, ShadowActivity host) {
    editor.send.performClick();
    await(editor::isFinishing);
    // The editor's own intent stands for the request, so MainActivity matches the result to it.
    host.receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
  }

  private static void stroke(PhotoCanvas photo) {
    // A 40-pixel horizontal stroke through the centre, with down, move and up 10 ms apart.
    float x = photo.getWidth() / 2f, y = photo.getHeight() / 2f;
    touch(photo, 0, MotionEvent.ACTION_DOWN, x - 20, y);
    touch(photo, 10, MotionEvent.ACTION_MOVE, x + 20, y);
    touch(photo, 20, MotionEvent.ACTION_UP, x + 20, y);
  }

  /** A touch with one pointer, ids 0, 1, …, for each x, y pair. */
  private static void touch(View view, long time, int action, float... xy) {
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      ids[i].id = i;
      at[i] = new MotionEvent.PointerCoords();
      at[i].x = xy[2 * i];
      at[i].y = xy[2 * i + 1];
    }
    // Pressure and size are 1; meta state, buttons, precision, device, edge flags, source and
    // flags are 0.
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  private File png(String name, int width, int height) throws Exception {
    File file = new File(app.getCacheDir(), name);
    // A blank RGB image of the given size, written as PNG into the cache dir.
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    return file;
  }

  private static List<TextView> cells(ViewGroup panel) {
    List<TextView> cells = new ArrayList<>();
    collect(panel, view -> "emoji-cell".equals(view.getTag()), cells);
    return cells;
  }

  /** Adds the text views under view that match, in drawing order. */
  private static void collect(View view, Predicate<View> match, List<TextView> found) {
    // The cast holds only if the predicate matches text views alone.
    if (match.test(view)) found.add((TextView) view);
    if (view instanceof ViewGroup group)
      for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), match, found);
  }

  /** Waits until the server holds count messages of this type in the chat and returns the last. */
  private JSONObject sent(String type, int count) {
    JSONObject[] last = new JSONObject[1];
    await(() -> {
      try {
        JSONArray messages = (JSONArray) as(alice, "messages", "chat", chatId);
        int seen = 0;
        for (int index = 0; index < messages.length(); index++)
          if (messages.getJSONObject(index).getString("type").equals(type)) {
            seen++;
            last[0] = messages.getJSONObject(index);
          }
        // Exactly count must match, so a surplus message of the type keeps polling until the
        // timeout.
        return seen == count;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
    // The last message of the type in server order.
    return last[0];
  }

  /** The message's text view in the chat, once the chat shows it. */
  private TextView body(JSONObject message, String text) {
    View[] row = new View[1];
    // Message rows carry the tag message: plus the message id.
    await(() -> (row[0] = activity.root.findViewWithTag("message:" + message.optString("id"))) != null);
    List<TextView> views = new ArrayList<>();
    // startsWith lets the text view end in characters after the message text, and views with any
    // tag are skipped.
    collect(row[0], view -> view instanceof TextView t && t.getText().toString().startsWith(text) && view.getTag() == null, views);
    // Exactly one match, so the text is unambiguous in the row.
    assertEquals(text, 1, views.size());
    return views.get(0);
  }

  private float sp(int value) {
    // Converts sp to pixels with the activity's metrics, matching what getTextSize returns.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, activity.getResources().getDisplayMetrics());
  }

  private static byte[] download(String id) throws Exception {
    // Fetches the stored bytes back from the server's files endpoint by id.
    try (InputStream input = Client.connection("/api/files/" + id).getInputStream()) {
      return input.readAllBytes();
    }
  }
}
