package im.heyhello;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;
import im.heyhello.server.StubServer;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stub server on a free port for each test, points Client at it, and drives the app:
 * users are made through the server, MainActivity is launched as the launcher would, and the main
 * looper is idled while the activity's pool talks to the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
  static final String PASSWORD = "Secret12";
  StubServer server;
  Application app;

  @Before public void startServer() throws Exception {
    server = StubServer.start(serverOptions());
    app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("prefs", 0).edit()
      .putString("server", "http://localhost:" + server.port()).commit();
    Client.save(app, "");
    Client.restore(app);
  }

  @After public void stopServer() {
    server.stop();
  }

  String[] serverOptions() {
    return new String[]{"--port", "0"};
  }

  /** Registers an account through the server and returns its session token. */
  String register(String account) throws Exception {
    return ((JSONObject) Client.apiSession("register", Client.obj("account", account,
      "password", PASSWORD, "invite", "", "device", "Test device"), "")).getString("token");
  }

  /** One API call as the holder of the given session. */
  Object as(String token, String method, Object... pairs) throws Exception {
    return Client.apiSession(method, Client.obj(pairs), token);
  }

  /** Makes the two users friends and returns their private chat id. */
  String befriend(String token, String other, String otherAccount) throws Exception {
    as(token, "friend-request", "account", otherAccount);
    JSONArray requests = ((JSONObject) as(other, "attention")).getJSONArray("requests");
    as(other, "friend-accept", "id", requests.getJSONObject(0).getLong("id"), "accept", true);
    long id = ((JSONObject) ((JSONObject) as(other, "me")).get("user")).getLong("id");
    return ((JSONObject) as(token, "open-chat", "id", id)).getString("chat");
  }

  /** Signs the session in on this device and starts the app at its launcher, waiting for home. */
  MainActivity launch(String token) {
    Client.save(app, token);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    await(() -> "home".equals(activity.page) && activity.me != null);
    return activity;
  }

  /** Idles the main looper until the condition holds, while the pool threads do their work. */
  static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) fail("timed out");
      try {
        Thread.sleep(15);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** The first view under root whose text or content description equals the label, or null. */
  static View find(View root, String label) {
    if (root instanceof TextView && label.equals(((TextView) root).getText().toString())
      || label.equals(String.valueOf(root.getContentDescription()))) return root;
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int index = 0; index < group.getChildCount(); index++) {
        View found = find(group.getChildAt(index), label);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Waits until a view with this label shows in the open dialog or the window, and returns it. */
  static View shown(android.app.Activity activity, String label) {
    View[] view = new View[1];
    await(() -> {
      android.app.Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing())
        view[0] = find(dialog.getWindow().getDecorView(), label);
      if (view[0] == null) view[0] = find(activity.getWindow().getDecorView(), label);
      return view[0] != null;
    });
    return view[0];
  }

  /** Waits until a view with this label shows in the open dialog or the window, then clicks it. */
  static void click(android.app.Activity activity, String label) {
    View target = shown(activity, label);
    // A row's label is a plain text inside it: the click goes to the nearest clickable view.
    while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
    target.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The colour of the fill that a button styled by UiDialogs.button shows in its current state. */
  static int fill(View button) {
    Drawable fill = ((RippleDrawable) button.getBackground()).getDrawable(0);
    return ((GradientDrawable) fill.getCurrent()).getColor().getDefaultColor();
  }

  /** Waits for a list dialog holding the label and picks that entry, as a tap on its row does. */
  static void pick(String label) {
    await(() -> {
      if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) return false;
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      ListAdapter items = dialog.getListView() == null ? null : dialog.getListView().getAdapter();
      for (int i = 0; dialog.isShowing() && items != null && i < items.getCount(); i++)
        if (label.equals(items.getItem(i).toString())) return dialog.getListView().performItemClick(null, i, i);
      return false;
    });
    shadowOf(Looper.getMainLooper()).idle();
  }
}
