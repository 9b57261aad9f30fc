/*
 * Drives MainActivity under Robolectric against the test server to cover start-up, sign-in,
 * account creation, a forced password change, sign-out and the language picker. Each test points
 * the client at a port through the "server" preference, seeds or clears the stored token, builds
 * the activity and then waits on what it draws. The helpers find views by their visible text or by
 * an EditText's hint, so they follow the current locale. State shared across calls sits in the
 * "prefs" shared preferences (server, token, language) and in the static Client.token.
 */
package im.heyhello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-in, account creation, forced password, sign-out and language through MainActivity. */
public class AccountTest extends Harness {
  /**
   * Port 0 lets the server take any free port, read back through server.port(). The temporary
   * account with password Password1 is the one forcedPasswordChangeThenHome signs in with.
   */
  @Override String[] serverOptions() {
    return new String[]{"--port", "0", "--temp-account", "tempuser:Password1"};
  }

  // Job 1: an unreachable server shows the startup-failed screen; retry loads home, token kept.
  @Test public void failedStartupRetriesIntoHome() throws Exception {
    String token = register("alice1");
    // Binding port 0 and closing the socket at once yields a port that nothing listens on, so the
    // start-up request fails at once rather than timing out.
    int dead;
    try (ServerSocket socket = new ServerSocket(0)) {
      dead = socket.getLocalPort();
    }
    address(dead);
    // The token is saved before the activity is built, so start-up tries to resume that session
    // against the dead port.
    Client.save(app, token);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    await(() -> shows(activity, R.string.ui_startup_failed));
    // A start-up that fails on the network keeps the token, so the retry can reuse it without a
    // new sign-in.
    assertEquals(token, Client.token);
    address(server.port());
    // Restoring after re-pointing the address makes the client read the new server preference
    // before the retry is pressed.
    Client.restore(app);
    click(activity, activity.getString(R.string.ui_startup_retry));
    await(() -> home(activity));
    assertEquals("alice1", activity.me.getString("account"));
  }

  // Job 2: a wrong password toasts the localised error and stays; the right one opens home.
  @Test public void signInRejectsWrongPasswordThenOpensHome() throws Exception {
    register("alice1");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    signIn(activity, "alice1", "Wrong123", R.string.ui_sign_in);
    awaitToast(activity.getString(R.string.ui_invalid_account_or_password));
    assertEquals("login", activity.page);
    // A rejected sign-in leaves the token as the empty string.
    assertEquals("", Client.token);
    signIn(activity, "alice1", PASSWORD, R.string.ui_sign_in);
    await(() -> home(activity));
    assertEquals("alice1", user(Client.token).getString("account"));
  }

  // Job 3: create with an invitation code; a bad code shows the server's error, localised.
  @Test public void createAccountWithInvitation() throws Exception {
    String invite = user(register("alice1")).getString("invite");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(activity, activity.getString(R.string.ui_create_account_sign_in));
    // The invitation field appears only after switching to the create-account form, and is found
    // by its hint.
    type(window(activity), activity.getString(R.string.ui_invitation_code_optional), "NOPE1234");
    signIn(activity, "newbie1", PASSWORD, R.string.ui_create_account);
    awaitToast(activity.getString(R.string.ui_invalid_invitation_code));
    assertEquals("login", activity.page);
    click(activity, activity.getString(R.string.ui_create_account_sign_in));
    type(window(activity), activity.getString(R.string.ui_invitation_code_optional), invite);
    signIn(activity, "newbie1", PASSWORD, R.string.ui_create_account);
    await(() -> home(activity));
    assertEquals("newbie1", user(Client.token).getString("account"));
  }

  // Job 4: a force_password account sees only the password dialog, then home.
  @Test public void forcedPasswordChangeThenHome() throws Exception {
    // With notifications disabled, the app has notification guidance it could show; the test later
    // checks that it does not cover the password dialog.
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    signIn(activity, "tempuser", "Password1", R.string.ui_sign_in);
    await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    // While the password change is forced, nothing is drawn behind the dialog.
    assertEquals(0, activity.root.getChildCount());
    View box = dialog.getWindow().getDecorView();
    // Styled again on show, the enabled Save button keeps its enabled (blue) fill.
    assertEquals(0xff246bfd, fill(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)));
    // The notification guidance waits while the password change is forced.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
    // After 1.2 s of looper time, the latest dialog is still the password dialog, so no guidance
    // dialog was opened over it.
    assertSame(dialog, ShadowDialog.getLatestDialog());
    type(box, activity.getString(R.string.ui_current_temporary_password), "Password1");
    type(box, activity.getString(R.string.ui_new_password), "Newpass12");
    click(activity, activity.getString(R.string.ui_save));
    await(() -> home(activity));
    assertFalse(dialog.isShowing());
    assertFalse(user(Client.token).getBoolean("force_password"));
  }

  // Job 5: sign-out from settings returns to sign-in and withdraws the session's notifications.
  @Test public void signOutReturnsToSignInAndWithdrawsNotifications() throws Exception {
    String token = register("alice1");
    String chat = befriend(token, register("bobby1"), "bobby1");
    MainActivity activity = launch(token);
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // The notification is posted the way the push service tags a chat notice ("push:" plus the
    // chat id, id 3100), so sign-out has something to withdraw.
    manager.notify("push:" + chat, UnreadNotifications.ID, new Notification.Builder(app, "push_messages")
      .setSmallIcon(R.drawable.logo).setContentText("hi").build());
    click(activity, activity.getString(R.string.ui_settings));
    click(activity, activity.getString(R.string.ui_sign_out));
    await(() -> "login".equals(activity.page));
    assertEquals(0, manager.getActiveNotifications().length);
    // The "?" default tells a missing key from a stored empty string; sign-out leaves "" behind
    // rather than removing the key.
    assertEquals("", app.getSharedPreferences("prefs", 0).getString("token", "?"));
    // The old token must now fail on the server; reaching the throw means the session survived
    // sign-out.
    try {
      as(token, "me");
      throw new AssertionError("session still open");
    } catch (Exception error) {
      assertTrue(error.getMessage().startsWith("Please log in"));
    }
  }

  // Job 6: a language picked on sign-in, then in settings, is stored and the recreated activity uses it.
  @Test public void languagePickedOnSignInAndInSettings() throws Exception {
    register("alice1");
    // The controller is kept, and controller.get() is called each time rather than holding one
    // activity reference.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    pickLanguage(controller.get(), "de");
    assertEquals("de", I18n.locale(controller.get()).getLanguage());
    // The screens and the server's errors show in the picked language.
    assertNotNull(find(window(controller.get()), "Anmelden"));
    signIn(controller.get(), "alice1", "Wrong123", R.string.ui_sign_in);
    // The server's error comes back translated into German, not just the app's own strings.
    awaitToast("Ungültiges Konto oder Passwort");
    signIn(controller.get(), "alice1", PASSWORD, R.string.ui_sign_in);
    await(() -> home(controller.get()));
    click(controller.get(), controller.get().getString(R.string.ui_settings));
    assertNotNull(find(window(controller.get()), "Deutsch"));
    pickLanguage(controller.get(), "ja");
    // The settings row shows the new language's own name once the settings screen is drawn again
    // in Japanese.
    await(() -> find(window(controller.get()), "日本語") != null);
    assertEquals("ja", I18n.locale(controller.get()).getLanguage());
    assertNotNull(find(window(controller.get()), "設定"));
  }

  // Start rules: 15 s without an answer fails; a late answer is dropped; a rejected token signs out.
  @Test public void startupTimeoutLateAnswerAndRejectedToken() throws Exception {
    // The silent socket listens but does not accept until later, so the client's request stays
    // pending with no answer.
    try (ServerSocket silent = new ServerSocket(0)) {
      address(silent.getLocalPort());
      Client.save(app, "token1");
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      // At 14.9 s the failure screen is not yet shown and at 15.1 s it is, which places the
      // start-up timeout between the two.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900));
      assertFalse(shows(activity, R.string.ui_startup_failed));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      assertTrue(shows(activity, R.string.ui_startup_failed));
      // Accepting the queued connection and writing a well-formed 200 response delivers the answer
      // only after the timeout has fired.
      try (Socket late = silent.accept(); OutputStream output = late.getOutputStream()) {
        String body = "{\"user\":{\"id\":1,\"account\":\"alice1\"}}";
        output.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length()
          + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
        output.flush();
        // A completed task count of 1 shows the background request has finished, so its result has
        // been posted before the looper is idled.
        await(() -> ((ThreadPoolExecutor) activity.pool).getCompletedTaskCount() == 1);
      }
      shadowOf(Looper.getMainLooper()).idle();
      // The late answer is dropped: no user is set and the failure screen stays.
      assertNull(activity.me);
      assertTrue(shows(activity, R.string.ui_startup_failed));
    }
    address(server.port());
    // "expired" is a token the server does not accept, so start-up is rejected and the session is
    // signed out.
    Client.save(app, "expired");
    MainActivity rejected = Robolectric.buildActivity(MainActivity.class).setup().get();
    await(() -> "login".equals(rejected.page));
    assertEquals("", app.getSharedPreferences("prefs", 0).getString("token", "?"));
  }

  private void address(int port) {
    // commit() writes synchronously, so the next client read sees the new address.
    app.getSharedPreferences("prefs", 0).edit().putString("server", "http://localhost:" + port).commit();
  }

  /** Home is drawn: its tab bar shows. */
  private static boolean home(MainActivity activity) {
    // The page name alone is not enough; the settings tab label shows that home's tab bar has
    // actually been drawn.
    return "home".equals(activity.page) && shows(activity, R.string.ui_settings);
  }

  private JSONObject user(String token) throws Exception {
    // The "me" call answers with an object whose "user" field carries account, invite and
    // force_password.
    return ((JSONObject) as(token, "me")).getJSONObject("user");
  }

  private static View window(MainActivity activity) {
    return activity.getWindow().getDecorView();
  }

  private static boolean shows(MainActivity activity, int text) {
    // Looks the string resource up in the activity's current locale, so it still matches after a
    // language change.
    return find(window(activity), activity.getString(text)) != null;
  }

  private static void awaitToast(String text) {
    // Waits until the newest toast Robolectric recorded has exactly this text.
    await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
  }

  /** Fills the sign-in form and presses its main button (labelled sign in or create account). */
  private static void signIn(MainActivity activity, String account, String password, int button) {
    // The fields are found by their hints, which are the form's own localised labels.
    type(window(activity), activity.getString(R.string.ui_account_5_32_letters_or_digits), account);
    type(window(activity), activity.getString(R.string.ui_password_upper_lowercase), password);
    click(activity, activity.getString(button));
  }

  /** Types into the field under root whose hint is the given text. */
  private static void type(View root, String hint, String text) {
    EditText field = field(root, hint);
    assertNotNull(hint, field);
    field.setText(text);
  }

  private static EditText field(View root, String hint) {
    // String.valueOf turns a null hint into "null", so fields without a hint never match a real
    // label.
    if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
    // Depth-first search in child order; the first matching field wins, and null means no field
    // has that hint.
    if (root instanceof ViewGroup)
      for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
        EditText found = field(((ViewGroup) root).getChildAt(index), hint);
        if (found != null) return found;
      }
    return null;
  }

  /** Opens the language picker (sign-in button or settings row) and picks the code's entry. */
  private static void pickLanguage(MainActivity activity, String code) {
    click(activity, activity.getString(R.string.ui_language));
    // The picker's item index is the code's position in I18n.CODES plus one.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(Arrays.asList(I18n.CODES).indexOf(code) + 1);
    shadowOf(Looper.getMainLooper()).idle();
    // The pick must be stored under "language" before this returns; idling the looper lets the
    // click's work run first.
    assertEquals(code, activity.getSharedPreferences("prefs", 0).getString("language", ""));
  }
}
