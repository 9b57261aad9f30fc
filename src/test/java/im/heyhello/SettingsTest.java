/*
 * Drives MainActivity through the settings pages as a user would and checks each result on screen
 * and on the server, reading it back with the token through as. tap finds a visible label, clicks
 * the nearest clickable ancestor or the label's row in a dialog list, and then idles the main
 * looper so posted work runs before the next step. tagged and await poll until views the app tags
 * appear. Most tests open the screen through settings, which launches with a token and then opens
 * the settings tab. The sign-in and startup-dialog tests build the activity themselves.
 */
package im.heyhello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings jobs (25-30), from MainActivity's settings tab and the pages it opens. */
public class SettingsTest extends Harness {
  /**
   * The activity under test; settings, launch and the tests that build their own activity replace
   * it.
   */
  MainActivity a;

  /** Taps a label as a user does: the row that holds it, or its entry in a dialog's list. */
  void tap(String label) {
    // Climbs from the label to its first clickable ancestor. The climb stops at a direct child of
    // a ListView, because a dialog's list rows answer performItemClick, not performClick.
    View view = shown(a, label);
    while (!view.isClickable() && !(view.getParent() instanceof ListView)) view = (View) view.getParent();
    if (view.getParent() instanceof ListView) {
      ListView list = (ListView) view.getParent();
      list.performItemClick(view, list.getPositionForView(view), 0);
    } else view.performClick();
    // Runs the dialogs, page changes and other work the click posted before the caller looks at
    // the screen.
    shadowOf(Looper.getMainLooper()).idle();
  }

  void tap(int label) {
    tap(a.getString(label));
  }

  View tagged(String tag) {
    View[] found = new View[1];
    // The one-element array lets the polling lambda hand out the view it found.
    await(() -> (found[0] = a.getWindow().getDecorView().findViewWithTag(tag)) != null);
    return found[0];
  }

  /**
   * Depth-first, so the list follows layout order and index 0 is the first field shown.
   */
  static List<EditText> fields(View root, List<EditText> into) {
    if (root instanceof EditText) into.add((EditText) root);
    else if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) fields(((ViewGroup) root).getChildAt(i), into);
    return into;
  }

  List<EditText> dialogFields() {
    // Only the most recent dialog is searched, so call this right after the dialog opens.
    return fields(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
  }

  JSONObject me(String token) throws Exception {
    return ((JSONObject) as(token, "me")).getJSONObject("user");
  }

  /**
   * Any exception from "me" counts as refusal, which is how a revoked or deleted token shows up
   * here.
   */
  boolean refused(String token) {
    try {
      as(token, "me");
      return false;
    } catch (Exception e) {
      return true;
    }
  }

  void settings(String token) {
    a = launch(token);
    tap(R.string.ui_settings);
  }

  // Job 25: nickname, avatar from the picker through PhotoActivity's crop, invitation code copied.
  @Test public void profile() throws Exception {
    // Until a nickname is set, the profile row shows the account name, so tapping "alice1" opens
    // the nickname dialog.
    String token = register("alice1");
    settings(token);
    tap("alice1");
    dialogFields().get(0).setText("Alice A");
    tap(R.string.ui_ok);
    shown(a, "Alice A");
    assertEquals("Alice A", me(token).getString("nickname"));
    tagged("profile-invitation").performClick();
    assertEquals(me(token).getString("invite"), a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    tap(R.string.ui_change_avatar);
    tap(R.string.ui_gallery);
    ShadowActivity shadow = shadowOf(a);
    // The first result-started activity is the document picker; its picked URI then leads to a
    // crop request to PhotoActivity.
    Intent pick = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/images/7")));
    Intent crop = shadow.getNextStartedActivityForResult().intent;
    assertEquals(PhotoActivity.class.getName(), crop.getComponent().getClassName());
    assertTrue(crop.getBooleanExtra("crop", false));
    // The test writes the crop output itself under the file name the app expects, standing in for
    // PhotoActivity. The app is expected to upload it and then delete it, which is checked
    // afterwards.
    File edited = new File(PhotoFiles.directory(a), "hh-edit-avatar.png");
    Files.write(edited.toPath(), Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="));
    // The "chat" extra is echoed back unchanged, as PhotoActivity would return it.
    shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().setData(PhotoFiles.uri(edited)).putExtra("chat", crop.getStringExtra("chat")));
    await(() -> !a.me.optString("avatar").isEmpty());
    assertEquals(me(token).getString("avatar"), a.me.getString("avatar"));
    assertFalse(edited.exists());
    String label = a.getString(R.string.ui_change_avatar);
    // Once loaded, the avatar row is a FrameLayout whose second child holds the image.
    await(() -> find(a.getWindow().getDecorView(), label) instanceof FrameLayout
      && ((ImageView) ((FrameLayout) find(a.getWindow().getDecorView(), label)).getChildAt(1)).getDrawable() != null);
  }

  // Job 26: balance and a ledger of 101 entries; "load more" shows after the full page of 100 only.
  @Test public void pointsLedgerPages() throws Exception {
    String token = register("alice1"), bob = register("bobby1");
    String chat = befriend(token, bob, "bobby1");
    // One hundred sends of 1 point take the balance to 900, which implies a starting grant of
    // 1000. That grant is the 101st ledger entry, the oldest one.
    for (int i = 0; i < 100; i++) as(token, "packet-send", "id", "p" + i, "chat", chat, "amount", 1);
    settings(token);
    tap(R.string.ui_my_points);
    ViewGroup rows = (ViewGroup) tagged("ledger-rows");
    // The first page holds 100 entries in 200 child views, two per entry. A full page keeps "load
    // more" visible, and the +1000 grant is not yet shown.
    await(() -> rows.getChildCount() == 200);
    shown(a, "900");
    View more = shown(a, a.getString(R.string.ui_load_more));
    assertEquals(View.VISIBLE, more.getVisibility());
    assertNull(find(rows, "+1000"));
    more.performClick();
    // The second page adds one entry (two views), and because that page is short the button is
    // hidden.
    await(() -> rows.getChildCount() == 202);
    assertEquals(View.GONE, more.getVisibility());
    shown(a, "+1000");
  }

  // Job 27: change password (the new one signs in), then delete the account: agreement, password, confirmation.
  @Test public void passwordAndDeletion() throws Exception {
    String token = register("alice1");
    settings(token);
    tap(R.string.ui_account_security);
    tap(R.string.ui_change_password);
    List<EditText> fields = dialogFields();
    // Field 0 takes the current password and field 1 the new one.
    fields.get(0).setText(PASSWORD);
    fields.get(1).setText("Newpass12");
    tap(R.string.ui_save);
    await(() -> "home".equals(a.page) && a.me != null);
    // as throws on a failed request, so this login proves the new password is accepted.
    as("", "login", "account", "alice1", "password", "Newpass12", "device", "Phone");
    tap(R.string.ui_account_security);
    tap(R.string.ui_delete_account);
    Button submit = (Button) tagged("deletion-submit");
    // Submit stays disabled until the agreement is ticked.
    assertFalse(submit.isEnabled());
    tap(R.string.ui_deletion_agree);
    ((EditText) tagged("deletion-password")).setText(PASSWORD);
    // The old password is now wrong, so this attempt only raises a toast and the page stays on
    // delete-account.
    submit.performClick();
    tap(R.string.ui_ok);
    await(() -> ShadowToast.getLatestToast() != null);
    assertEquals("delete-account", a.page);
    ((EditText) tagged("deletion-password")).setText("Newpass12");
    submit.performClick();
    tap(R.string.ui_ok);
    await(() -> "login".equals(a.page));
    shown(a, a.getString(R.string.ui_deletion_submitted));
    assertTrue(refused(token));
  }

  // Job 28: devices: sign out another device (its token stops working), then this one (back to sign-in).
  @Test public void devices() throws Exception {
    String token = register("alice1");
    // A second sign-in as "Tablet" creates the device that is ended first.
    String other = ((JSONObject) as("", "login", "account", "alice1", "password", PASSWORD, "device", "Tablet")).getString("token");
    settings(token);
    tap(R.string.ui_devices);
    shown(a, "Tablet");
    JSONArray list = (JSONArray) as(token, "devices");
    // The device list flags the calling token's own device with "current"; with two devices, the
    // other one is Tablet.
    String mine = "", theirs = "";
    for (int i = 0; i < list.length(); i++)
      if (list.getJSONObject(i).getBoolean("current")) mine = list.getJSONObject(i).getString("id");
      else theirs = list.getJSONObject(i).getString("id");
    tagged("end-device-" + theirs).performClick();
    tap(R.string.ui_ok);
    // Waits for the Tablet row to disappear while this device's row stays.
    await(() -> find(a.getWindow().getDecorView(), "Tablet") == null && find(a.getWindow().getDecorView(), "Test device") != null);
    assertTrue(refused(other));
    assertFalse(refused(token));
    // Ending this device's own session sends the app back to sign-in and revokes its token.
    tagged("end-device-" + mine).performClick();
    tap(R.string.ui_ok);
    await(() -> "login".equals(a.page));
    assertTrue(refused(token));
  }

  // Job 29: a message and a user reported show pending in My reports; legal documents from sign-in and settings; about.
  @Test public void reportsLegalAbout() throws Exception {
    // Without a saved token the activity starts on sign-in, from which the legal documents open.
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    tap(R.string.ui_legal_documents);
    tagged("legal-privacy").performClick();
    Intent browser = shadowOf(a).getNextStartedActivity();
    assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
    // Legal pages open in BrowserActivity with an address built from the test server's port.
    assertEquals("http://localhost:" + server.port() + "/legal/privacy", browser.getStringExtra("url"));
    a.onBackPressed();
    assertEquals("login", a.page);
    String token = register("alice1"), bob = register("bobby1");
    String chat = befriend(token, bob, "bobby1");
    as(bob, "send", "id", "m1", "chat", chat, "type", "text", "text", "hi");
    a = launch(token);
    tap("bobby1");
    tagged("incoming-bubble").performLongClick();
    tap(R.string.ui_report_message);
    // Report submit stays disabled until a reason is picked.
    assertFalse(tagged("report-submit").isEnabled());
    tagged("report-reason-spam").performClick();
    tagged("report-submit").performClick();
    // A message report returns to the chat; a user report returns to the contacts tab.
    await(() -> "chat".equals(a.page));
    a.onBackPressed();
    tap(R.string.ui_contacts);
    tap("bobby1");
    tap(R.string.ui_report_user);
    tagged("report-reason-harassment").performClick();
    ((EditText) tagged("report-detail")).setText("rude");
    tagged("report-submit").performClick();
    await(() -> "home".equals(a.page) && "contacts".equals(a.tab));
    // The server lists the newest report first: index 0 is the harassment report sent second, and
    // index 1 is the spam report.
    JSONArray reports = (JSONArray) as(token, "reports");
    assertEquals("harassment", reports.getJSONObject(0).getString("reason"));
    assertEquals("rude", reports.getJSONObject(0).getString("detail"));
    assertEquals("spam", reports.getJSONObject(1).getString("reason"));
    tap(R.string.ui_settings);
    tap(R.string.ui_my_reports);
    // Each status label is tagged with its report id and must read as pending.
    for (int i = 0; i < 2; i++)
      assertEquals(a.getString(R.string.ui_report_pending), ((TextView) tagged("report-status-" + reports.getJSONObject(i).getLong("id"))).getText().toString());
    a.onBackPressed();
    tap(R.string.ui_legal_documents);
    tagged("legal-terms").performClick();
    assertEquals("http://localhost:" + server.port() + "/legal/terms", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    a.onBackPressed();
    // Back from a legal page opened in settings returns to the settings tab, not to sign-in.
    assertEquals("home settings", a.page + " " + a.tab);
    tap(R.string.ui_about_heyhello);
    shown(a, a.getString(R.string.ui_test_build_ninvitation_code) + me(token).getString("invite"));
  }

  // Job 30: the incoming-call entry and the guidance dialog open system settings; the dialog shows once.
  @Test public void systemSettingsAndGuidanceOnce() throws Exception {
    // Disabled notifications are what make the guidance dialog appear at startup.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    // Saving the token lets MainActivity start signed in, with the controller kept for the pause
    // and resume below.
    Client.save(app, register("alice1"));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    a = controller.get();
    await(() -> "home".equals(a.page) && a.me != null);
    // The guidance dialog is shown after a delay, so the looper is advanced 1200 ms before it is
    // looked for.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    shown(a, a.getString(R.string.ui_enable_notifications_help));
    tap(R.string.ui_open_settings);
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    // After pause, resume and the same delay the dialog count is unchanged, so the guidance is
    // shown only once.
    int shown = ShadowDialog.getShownDialogs().size();
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    assertEquals(shown, ShadowDialog.getShownDialogs().size());
    tap(R.string.ui_settings);
    tap(R.string.ui_incoming_call);
    Intent call = shadowOf(a).getNextStartedActivity();
    // The incoming-call entry opens the full-screen-intent setting for this package through a
    // package: URI.
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, call.getAction());
    assertEquals("package:im.heyhello", call.getDataString());
  }
}
