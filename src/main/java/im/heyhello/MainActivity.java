/*
 * Drives the whole single-activity chat client. It builds every screen in code (sign-in, chat
 * list, contacts, settings, a conversation and the notice feed) by clearing one shared root column
 * and adding views. Every server call runs on a three-thread pool, and its result returns to the
 * main thread. Screens are swapped through base(), which bumps screenGeneration; the shared fields
 * page, tab, chat, content, chatList and signature let asynchronous callbacks tell whether the
 * screen they were started for is still shown. Startup restores the saved token, fetches the user
 * and then opens home, while a repeating tick polls attention counts, the open chat's newest
 * messages and ringing calls every 2.2 seconds in the foreground. Counters such as
 * startupGeneration, searchGeneration and attentionEpoch let late responses be recognised and
 * dropped.
 */
package im.heyhello;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

  /**
   * All network and disk work runs on these three threads; onDestroy calls shutdownNow, so queued
   * tasks are dropped, and every UI callback checks isDestroyed() before touching views.
   */
  final ExecutorService pool = Executors.newFixedThreadPool(3);
  /**
   * Main-thread handler for delayed UI work and the poll tick; onDestroy removes every pending
   * callback and message from it at once.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A null me means no signed-in user is loaded, and many paths return early on it. A non-null
   * chat means a conversation or the notices feed is open.
   */
  JSONObject me, chat;
  LinearLayout root;
  LinearLayout screenRoot;
  /**
   * content is the scrolling body of home and contact pages, and chatList holds message rows or
   * notice lines; both are replaced on each screen build, so async callbacks compare references to
   * detect a change.
   */
  LinearLayout content, nav, chatList;
  ScrollView scroller;
  ChatViewport viewport;
  /**
   * Bumped by every base(); callbacks capture it to see whether the screen they drew for is still
   * shown.
   */
  int screenGeneration;
  /**
   * Identifies the current startup attempt; login, completion, failure and timeout each bump it,
   * so only one outcome of an attempt takes effect.
   */
  int startupGeneration;
  TextView historyHint;

  EditText input;
  String tab = "chats";
  /**
   * reply holds the id of the message being answered, empty when none. signature holds the
   * serialized data last drawn, so identical redraws are skipped; every screen build clears it.
   */
  String reply = "", signature = "";
  String lang = "en";
  /**
   * foreground is true between onResume and onPause, polling is true while a tick request is in
   * flight, and authRegister makes the sign-in form register instead of log in.
   */
  boolean permissionHintShown = false, foreground = false, polling = false, authRegister = false;
  /**
   * Becomes true once an older page has been loaded; from then on, newest-page renders merge with
   * the loaded history instead of replacing it.
   */
  boolean historyLoaded;
  Uri cameraUri;
  /**
   * The camera and avatar targets survive recreation through the saved instance state. rowAvatar
   * carries each chat's avatar URL from renderChats() into chatRow().
   */
  String cameraChat = "", avatarChat = "", rowAvatar = "";
  boolean cameraAvatar;
  /**
   * Names the shown screen: "login", "home", "search", "requests", "chat" or "notices"; tab
   * chooses which home tab is drawn.
   */
  String page = "home";
  /**
   * Bumped for each search page and each query, so only the latest results are drawn.
   */
  int searchGeneration = 0;
  TextView friendEntryBadge;
  /**
   * Indexed like the bottom tabs, 0 chats and 1 contacts; updateBadges() sets only these two.
   */
  TextView[] navBadges = new TextView[3];
  /**
   * Bumped after local changes to counts, such as a read or a friend decision; attention responses
   * requested under an older value are dropped.
   */
  long attentionEpoch = 0;
  /**
   * Highest message time already reported read in the open chat; it is reset to 0 whenever a chat
   * opens.
   */
  long lastReadThrough = 0;
  /**
   * True while a read request for the open chat is in flight, or until its 5-second timeout clears
   * it.
   */
  boolean reading = false;

  /**
   * Converts dp to whole pixels, rounding to the nearest: at density 2.75, dp(10) is 27.5 + 0.5 =
   * 28.0, cast to 28.
   */
  int dp(int value) {
    return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Random id sent as the client message id with each send; voice retries reuse the id they were
   * first given instead of calling this again.
   */
  String uuid() {
    return UUID.randomUUID().toString();
  }

  /**
   * Background step run on the pool; it may throw, and its return value is handed unchanged to
   * Done.
   */
  interface Work {
    Object run() throws Exception;
  }

  /**
   * Main-thread continuation; anything it throws is routed to error() by task().
   */
  interface Done {
    void run(Object result) throws Exception;
  }

  /**
   * Runs work on the pool and delivers the result to done on the main thread; a failure in either
   * step is shown through error(). Nothing is delivered once the activity is destroyed, so done
   * may assume its views are live. There is no screen check here, so callers compare generations,
   * page or chat themselves.
   */
  void task(Work work, Done done) {
    pool.execute(() -> {
      try {
        Object result = work.run();
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          try {
            done.run(result);
          } catch (Exception error) {
            error(error);
          }
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (!isDestroyed()) error(error);
        });
      }
    });
  }

  /**
   * Like call(), but recover runs on the main thread before the error is shown, whether the
   * request failed or done threw; loadOlder() uses it to end the pull gesture. Once the activity
   * is destroyed, neither recover nor error runs.
   */
  void callRecoverable(String method, JSONObject params, Done done, Runnable recover) {
    pool.execute(() -> {
      try {
        Object result = Client.api(method, params);
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          try {
            done.run(result);
          } catch (Exception error) {
            recover.run();
            error(error);
          }
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (!isDestroyed()) {
            recover.run();
            error(error);
          }
        });
      }
    });
  }

  /**
   * Shortcut for task() with a single Client.api request; each caller casts the result to the
   * JSONObject or JSONArray its method returns.
   */
  void call(String method, JSONObject params, Done done) {
    task(() -> Client.api(method, params), done);
  }

  /**
   * Shows the localised message. If the client token is empty at that point, it also drops
   * notification counts, the loaded user and the chat, and returns to sign-in, so a failure that
   * left the token empty ends the session here.
   */
  void error(Exception error) {
    String message = I18n.error(this, error);
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    if (Client.token.isEmpty()) {
      UnreadNotifications.clear(this);
      me = null;
      chat = null;
      login();
    }
  }

  LinearLayout column() {
    LinearLayout value = new LinearLayout(this);
    value.setOrientation(LinearLayout.VERTICAL);
    return value;
  }

  /**
   * Horizontal row with children centred vertically; most headers and list rows start from it.
   */
  LinearLayout row() {
    LinearLayout value = new LinearLayout(this);
    value.setOrientation(LinearLayout.HORIZONTAL);
    value.setGravity(Gravity.CENTER_VERTICAL);
    return value;
  }

  /**
   * Solid rounded background with the radius given in dp and converted here, so shape(BLUE, 12)
   * gives 12 dp corners.
   */
  GradientDrawable shape(int color, int radius) {
    GradientDrawable value = new GradientDrawable();
    value.setColor(color);
    value.setCornerRadius(dp(radius));
    return value;
  }

  /**
   * Plain label at the given sp size and colour, wrapping its content in both directions (-2);
   * callers replace the layout params when they need weights.
   */
  TextView text(String value, int size, int color) {
    TextView item = new TextView(this);
    item.setText(value);
    item.setTextSize(size);
    item.setTextColor(color);
    item.setIncludeFontPadding(true);
    item.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
    return item;
  }

  /**
   * Shared palette used by the screen builders; text, icons and backgrounds use these names
   * wherever they share a colour.
   */
  int BLUE = 0xff246bfd, INK = 0xff142543, MUTED = 0xff8290a5, BG = 0xfff4f7fc;

  /**
   * Full-width button with a 48 dp minimum touch height whose click runs action. Callers that need
   * the button inside its own handler pass an empty action and then replace the listener, as the
   * sign-in and friend buttons do.
   */
  Button button(String value, Runnable action) {
    Button item = new Button(this);
    item.setText(value);
    item.setTextSize(13);
    item.setAllCaps(false);
    item.setTextColor(BLUE);
    item.setBackgroundTintList(null);
    item.setBackground(UiDialogs.ripple(this, 0xffedf3ff, 12));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    item.setMinHeight(dp(48));
    item.setPadding(dp(12), dp(10), dp(12), dp(10));
    params.setMargins(0, dp(5), 0, dp(5));
    item.setLayoutParams(params);
    item.setOnClickListener(ignored -> action.run());
    return item;
  }

  /**
   * Single-line input 52 dp tall with 8 dp vertical margins; password chooses between two input
   * types, one of them masking the text.
   */
  EditText field(String hint, boolean password) {
    EditText item = new EditText(this);
    item.setSingleLine(true);
    item.setTextSize(15);
    item.setHint(hint);
    item.setPadding(dp(14), dp(12), dp(14), dp(12));
    item.setBackground(shape(0xffedf1f8, 12));
    item.setInputType(password ? InputType.TYPE_CLASS_TEXT
      | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52));
    params.setMargins(0, dp(8), 0, dp(8));
    item.setLayoutParams(params);
    return item;
  }

  /**
   * Recorder for the open chat; open() creates it, and base() and onPause() cancel it.
   */
  VoiceRecorder voiceRecorder;

  /**
   * Tears down the previous screen and prepares the shared root for a new one. A recording in
   * progress is cancelled and the chat viewport is disposed. The back handler, emoji panel and
   * badge references are cleared because the views they point at are about to be removed.
   */
  void base() {
    if (voiceRecorder != null) {
      voiceRecorder.cancel();
      voiceRecorder = null;
    }
    screenGeneration++;
    pageBack = null;
    emojiPanel = null;
    if (viewport != null) {
      viewport.dispose();
      viewport = null;
    }
    // Badges are recreated by home() and renderContacts(); until then updateBadges() meets nulls,
    // which setBadge() ignores.
    navBadges = new TextView[3];
    friendEntryBadge = null;
    // From API 30 the window draws behind the system bars, so the insets listener below supplies
    // all the padding; below 30 that listener returns early.
    if (Build.VERSION.SDK_INT >= 30)
      getWindow().setDecorFitsSystemWindows(false);
    getWindow().setSoftInputMode(
      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // The root column is created once and reused across screens, so setContentView runs only on
    // the first call and later screens just clear its children.
    boolean fresh = screenRoot == null;
    if (fresh) screenRoot = column();
    root = screenRoot;
    root.removeAllViews();
    root.setBackgroundColor(BG);
    // Pads the root for system bars, the display cutout and the keyboard, taking the larger of bar
    // and keyboard on each side. While no user is loaded (sign-in and startup), 22 dp more is
    // added on the left, top and right.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT < 30) return insets;
      Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
        | WindowInsets.Type.displayCutout());
      Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
      // Example: a bottom bar of 48 px with a 900 px keyboard gives bottom padding 900, so the
      // composer sits above the keyboard; with the keyboard closed it is 48.
      view.setPadding(Math.max(bars.left, keyboard.left)
        + (me == null ? dp(22) : 0), bars.top + (me == null ? dp(22) : 0),
        Math.max(bars.right, keyboard.right)
        + (me == null ? dp(22) : 0), Math.max(bars.bottom, keyboard.bottom));
      return insets;
    });
    if (fresh) setContentView(root);
    // Requests a fresh insets pass so the padding follows the current value of me.
    root.requestApplyInsets();
  }

  EmojiPanel emojiPanel;

  /**
   * Composer field that grows from one to six lines and then scrolls, with text starting top-left.
   * NO_EXTRACT_UI stops the keyboard from replacing the screen with a full-screen editor in
   * landscape.
   */
  EditText messageInput() {
    EditText item = new EditText(this);
    item.setTextSize(15);
    item.setTextColor(INK);
    item.setHint(getString(R.string.ui_message));
    item.setBackground(shape(0xffedf1f8, 12));
    item.setPadding(dp(14), dp(12), dp(14), dp(12));
    item.setInputType(InputType.TYPE_CLASS_TEXT
      | InputType.TYPE_TEXT_FLAG_MULTI_LINE
      | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    item.setSingleLine(false);
    item.setHorizontallyScrolling(false);
    item.setGravity(Gravity.TOP | Gravity.START);
    item.setMinLines(1);
    item.setMaxLines(6);
    item.setMinimumHeight(dp(48));
    item.setVerticalScrollBarEnabled(true);
    item.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    return item;
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Restores the tab and the pending camera or avatar target. A result that arrives after the
    // activity was recreated then still knows its chat and whether it is an avatar.
    if (saved != null) {
      tab = saved.getString("tab", "chats");
      avatarChat = saved.getString("avatarChat", "");
      cameraChat = saved.getString("cameraChat", "");
      cameraAvatar = saved.getBoolean("cameraAvatar", false);
      String uri = saved.getString("cameraUri", "");
      if (!uri.isEmpty()) cameraUri = Uri.parse(uri);
    }
    lang = I18n.selected(this);
    Client.restore(this);
    // With no stored token the sign-in screen is built at once; otherwise start() shows the
    // startup screen and loads the user.
    if (Client.token.isEmpty()) login();
    else start();
  }

  /**
   * Only navigation and camera or avatar state is saved; chats and messages are fetched again
   * after recreation.
   */
  @Override protected void onSaveInstanceState(Bundle saved) {
    saved.putString("tab", tab);
    saved.putString("avatarChat", avatarChat);
    saved.putString("cameraChat", cameraChat);
    saved.putBoolean("cameraAvatar", cameraAvatar);
    if (cameraUri != null) saved.putString("cameraUri", cameraUri.toString());
    super.onSaveInstanceState(saved);
  }

  /**
   * Every resource lookup of this activity goes through the context returned by I18n.wrap.
   * language() stores a choice and calls recreate(), which passes through here again.
   */
  @Override protected void attachBaseContext(Context base) {
    super.attachBaseContext(I18n.wrap(base));
  }

  /**
   * Entering the foreground resets the per-resume guidance guard, syncs push state, schedules the
   * guidance check and starts the poll after 1.8 s. onPause removes the tick, so only one chain
   * runs at a time.
   */
  @Override
  protected void onResume() {
    super.onResume();
    foreground = true;
    permissionHintShown = false;
    handler.postDelayed(this::notificationGuidance, 1200);
    PushMessagingService.sync(this);
    handler.postDelayed(tick, 1800);
    SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
    // Text queued under the "forward" preference is sent through forwardText() only once a user is
    // loaded; otherwise it stays stored until a later resume finds me set.
    String pending = preferences.getString("forward", "");
    if (!pending.isEmpty() && me != null) {
      preferences.edit().remove("forward").apply();
      forwardText(pending);
    }
  }

  /**
   * Cancels every delayed action, including the tick, and interrupts the pool threads; results
   * that still arrive are dropped by the isDestroyed() checks.
   */
  @Override protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    pool.shutdownNow();
    super.onDestroy();
  }

  /**
   * Leaving the foreground cancels a recording, pauses any playing voice message and stops
   * polling; markVisibleRead() and notificationGuidance() also check foreground.
   */
  @Override
  protected void onPause() {
    foreground = false;
    if (voiceRecorder != null) voiceRecorder.cancel();
    if (VoiceMessage.active != null) VoiceMessage.active.pause();
    handler.removeCallbacks(tick);
    super.onPause();
  }

  /**
   * Latest attention data: chat rows with unread counts, pending friend requests and notices.
   * applyAttention() replaces them wholesale, and login() empties them.
   */
  JSONArray chatRows = new JSONArray(), friendRequests = new JSONArray();
  /**
   * Friend list from the last friends request, drawn at once when the contacts tab opens, before
   * the fresh list arrives.
   */
  JSONArray cachedFriends = new JSONArray();
  JSONArray notices = new JSONArray();

  /**
   * Red count pill, hidden until setBadge() gives it a positive count.
   */
  TextView badge() {
    TextView item = text("", 10, Color.WHITE);
    item.setTag("unread-badge");
    item.setGravity(Gravity.CENTER);
    item.setPadding(dp(5), 0, dp(5), 0);
    item.setMinWidth(dp(18));
    item.setMinHeight(dp(18));
    item.setBackground(shape(0xffed4e66, 12));
    item.setVisibility(View.GONE);
    return item;
  }

  /**
   * Shows the count, or "99+" above 99, and hides the pill at zero or below: 150 shows "99+" and 0
   * hides it. A null view, as before the badges are built, is ignored.
   */
  void setBadge(TextView item, int count) {
    if (item == null) return;
    item.setText(count > 99 ? "99+" : String.valueOf(count));
    item.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
  }

  /**
   * Total for the chats tab: unseen notices plus every chat's unread_count, summed as a long and
   * capped at Integer.MAX_VALUE so a huge server count cannot wrap negative.
   */
  int messageUnread() {
    long count = noticeUnread();
    for (int index = 0; index < chatRows.length(); index++)
      count += chatRows.optJSONObject(index).optLong("unread_count");
    return (int) Math.min(Integer.MAX_VALUE, count);
  }

  /**
   * Pushes the counts to the chats badge, the contacts badge and the friend-request entry. It also
   * passes them to UnreadNotifications with the signed-in user's id.
   */
  void updateBadges() {
    int messages = messageUnread(), requests = friendRequests.length();
    setBadge(navBadges[0], messages);
    setBadge(navBadges[1], requests);
    setBadge(friendEntryBadge, requests);
    if (me != null) UnreadNotifications.update(this, me.optLong("id"),
      messages, requests);
  }

  /**
   * Replaces the cached lists with a fresh attention response and redraws the views that depend on
   * them. A missing key throws, and the caller's error path shows it.
   */
  void applyAttention(JSONObject data) throws Exception {
    // The old request list is serialized first, so the requests page is rebuilt only when the list
    // really changed; otherwise every poll would recreate its accept and reject buttons.
    String previousRequests = friendRequests.toString();
    chatRows = data.getJSONArray("chats");
    friendRequests = data.getJSONArray("requests");
    notices = data.getJSONArray("notices");
    updateBadges();
    // The chat list is redrawn only on the home chats tab with no chat open, and renderChats()
    // still skips the work when nothing changed.
    if (page.equals("home") && chat == null && tab.equals("chats"))
      renderChats(chatRows);
    if (page.equals("requests")
      && !previousRequests.equals(friendRequests.toString()))
      renderFriendRequests();
  }

  /**
   * Fetches attention counts and applies them only if the user is still loaded and no local change
   * bumped attentionEpoch meanwhile. Otherwise the response could restore counts that a read or a
   * friend decision just cleared.
   */
  void refreshAttention() {
    if (me == null) return;
    long epoch = attentionEpoch;
    call("attention", Client.obj(), (Object result) -> {
      if (me != null && epoch == attentionEpoch)
        applyAttention((JSONObject) result);
    });
  }

  /**
   * Asks for the notification permission at most once, since the flag is stored before asking;
   * below API 33, or when permission is already granted, nothing happens.
   */
  void notificationPermission() {
    if (Build.VERSION.SDK_INT < 33
      || checkSelfPermission(
        Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
      return;
    SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
    if (preferences.getBoolean("notification_asked", false)) return;
    preferences.edit().putBoolean("notification_asked", true).apply();
    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 71);
  }

  /**
   * Three request codes arrive here: 71 for notifications, 72 for the microphone and 46 for the
   * camera. Grant results are checked only for the last two; after 71 the badges are refreshed and
   * the guidance dialog is reconsidered half a second later.
   */
  @Override
  public void onRequestPermissionsResult(int request, String[] permissions,
    int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request == 71) {
      updateBadges();
      handler.postDelayed(this::notificationGuidance, 500);
    }
    if (request == 72 && results.length > 0
      && results[0] == PackageManager.PERMISSION_GRANTED) {
      // Recording starts only if the recorder and its panel still exist; a screen change in
      // between discards the grant.
      if (voiceRecorder != null && voiceRecorder.panel != null)
        voiceRecorder.start();
    }
    if (request == 46 && results.length > 0
      && results[0] == PackageManager.PERMISSION_GRANTED) launchCamera();
  }

  /**
   * A notification tap on a running activity replaces the intent. The destination opens now if a
   * user is loaded; otherwise start() opens it after loading.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (me != null) openNotificationDestination();
  }

  /**
   * Reads and consumes the notification extras. A push_session that does not match the digest of
   * the current token belongs to another session, so its destination is dropped without
   * navigating.
   */
  void openNotificationDestination() {
    String owner = getIntent().getStringExtra("push_session");
    if (owner != null && !owner.equals(PushMessagingService.digest(Client.token))) {
      getIntent().removeExtra("destination");
      return;
    }
    String destination = getIntent().getStringExtra("destination");
    if (destination == null) return;
    // Extras are removed once read, so the same intent cannot navigate again on a later call.
    getIntent().removeExtra("destination");
    if (destination.equals("contacts")) {
      openFriendRequests();
      return;
    }
    String chatId = getIntent().getStringExtra("push_chat");
    getIntent().removeExtra("push_chat");
    // Opens the chats tab first. When a push_chat id is present, the chat list is fetched and the
    // matching row opened; an id not in the list leaves the chats tab showing.
    home("chats");
    if (chatId == null) return;
    call("chats", Client.obj(), result -> {
      JSONArray list = (JSONArray) result;
      for (int index = 0; index < list.length(); index++) {
        JSONObject row = list.getJSONObject(index);
        if (chatId.equals(row.optString("id"))) {
          open(row);
          return;
        }
      }
    });
  }

  /**
   * Builds the sign-in screen after forgetting all per-user state: lists, counts, notifications
   * and the open chat. startupGeneration is bumped, so a pending startup fetch or timeout cannot
   * leave this screen.
   */
  void login() {
    startupGeneration++;
    cachedFriends = new JSONArray();
    page = "login";
    chatRows = new JSONArray();
    friendRequests = new JSONArray();
    notices = new JSONArray();
    UnreadNotifications.clear(this);
    chat = null;
    base();
    ScrollView scroller = new ScrollView(this);
    scroller.setFillViewport(true);
    // The scroll view takes all the remaining height (height 0, weight 1).
    root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    // root now points at the form column inside the scroll view, so the addView calls below go
    // into the form; the next base() points it back at the shared root.
    scroller.addView(root = column());
    root.setPadding(dp(22), dp(22), dp(22), dp(22));
    authRegister = false;
    ImageView mark = new ImageView(this);
    mark.setImageResource(R.drawable.logo);
    LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(78),
      dp(78));
    markParams.setMargins(0, dp(36), 0, dp(24));
    root.addView(mark, markParams);
    TextView appName = text("HeyHello", 34, INK);
    appName.setTypeface(null, Typeface.BOLD);
    root.addView(appName);
    root.addView(text(
      getString(R.string.ui_a_little_hello_a_lot_closer),
      16, MUTED));
    EditText account = field(
      getString(R.string.ui_account_5_32_letters_or_digits), false);
    EditText password = field(getString(R.string.ui_password_upper_lowercase), true);
    EditText invite = field(getString(R.string.ui_invitation_code_optional), false);
    root.addView(account);
    root.addView(password);
    root.addView(invite);
    invite.setVisibility(View.GONE);
    // Empty action; the real listener is set below because it needs the button in order to disable
    // it.
    Button login = button(getString(R.string.ui_sign_in), () -> {
    });
    login.setTextColor(Color.WHITE);
    login.setBackground(shape(BLUE, 12));
    root.addView(login);
    // Disables the button while the request runs. It is re-enabled on success and, in any case,
    // after two seconds, so a failed request does not leave it dead.
    login.setOnClickListener(ignored -> {
      login.setEnabled(false);
      // authRegister picks register or login; the invite field is always sent, and in sign-in mode
      // it is hidden and usually empty.
      call(authRegister ? "register" : "login",
        Client.obj("account", account.getText().toString(), "password",
          password.getText().toString(), "invite",
          invite.getText().toString(), "device",
          "Android · " + Build.MANUFACTURER + " " + Build.MODEL), result -> {
            login.setEnabled(true);
            JSONObject response = (JSONObject) result;
            // The returned token is stored through Client.save before start() loads the user with
            // it.
            Client.save(this, response.getString("token"));
            start();
          });
      handler.postDelayed(() -> login.setEnabled(true), 2000);
    });
    // Toggles between sign-in and account creation, showing the invite field and the create label
    // only for creation.
    Button mode = button(getString(R.string.ui_create_account_sign_in), () -> {
      authRegister = !authRegister;
      invite.setVisibility(authRegister ? View.VISIBLE : View.GONE);
      login.setText(getString(authRegister
        ? R.string.ui_create_account : R.string.ui_sign_in));
    });
    root.addView(mode);
    root.addView(button(
      getString(R.string.ui_language), () -> language()));
    root.addView(button(
      getString(R.string.ui_legal_documents),
      () -> new ReportPages(this).legal()));
    TextView note = text(getString(
        R.string.ui_test_0_1_background_push_deferred_nmessages_are_stored_on_the_server_and_accessible_to_authorized_administrators), 12,
        MUTED);
    note.setPadding(0, dp(24), 0, 0);
    root.addView(note);
  }

  /**
   * Shows a one-time hint that leads to system settings when messages are blocked or, from API 34,
   * full-screen intents are not allowed. If both apply, only the message hint is shown. Each hint
   * has its own stored flag, so the call hint can still appear on a later resume.
   */
  void notificationGuidance() {
    if (isFinishing() || isDestroyed() || !foreground || me == null
      || me.optBoolean("force_password") || permissionHintShown) return;
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Messages count as blocked when the app's notifications are off, or when the push_messages
    // channel exists with importance NONE; a channel not yet created is not treated as blocked.
    boolean blocked = !manager.areNotificationsEnabled();
    NotificationChannel message = manager.getNotificationChannel("push_messages");
    blocked |= message != null
      && message.getImportance() == NotificationManager.IMPORTANCE_NONE;
    boolean notification = blocked;
    boolean fullScreen = Build.VERSION.SDK_INT >= 34
      && !manager.canUseFullScreenIntent();
    if (!notification && !fullScreen) return;
    String guidanceKey = notification ? "message_permission_hint_v1"
      : "call_permission_hint_v1";
    SharedPreferences preferences = getSharedPreferences("prefs", MODE_PRIVATE);
    if (preferences.getBoolean(guidanceKey, false)) return;
    // permissionHintShown prevents a second dialog in this resume, and the stored flag prevents it
    // for good.
    permissionHintShown = true;
    preferences.edit().putBoolean(guidanceKey, true).apply();
    new UiDialogs.Builder(this)
      .setTitle(getString(notification
        ? R.string.ui_notifications
        : R.string.ui_incoming_call))
      .setMessage(getString(notification
        ? R.string.ui_enable_notifications_help
        : R.string.ui_enable_fullscreen_help))
      .setPositiveButton(getString(R.string.ui_open_settings), (ignored, value) ->
        startActivity(notification
          ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
          : new Intent(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:" + getPackageName())))).setNegativeButton(getString(
        R.string.ui_later), null).show();
  }

  /**
   * Background fetch of the signed-in user for startup. Unlike task(), errors do not reach
   * error(): any exception, whether from the request or from success, goes to failure, and an
   * exception thrown by failure is ignored.
   */
  void startupFetch(Done success, Done failure) {
    pool.execute(() -> {
      try {
        Object result = Client.startupMe();
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          try {
            success.run(result);
          } catch (Exception error) {
            try {
              failure.run(error);
            } catch (Exception ignored) {
            }
          }
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          try {
            failure.run(error);
          } catch (Exception ignored) {
          }
        });
      }
    });
  }

  /**
   * Ends a startup attempt that timed out or failed, but only if it is still the current one. The
   * generation is bumped so a late success is ignored; without a token the user goes to sign-in,
   * otherwise StartupScreen is shown again with false.
   */
  void startupFailed(int generation) {
    if (isDestroyed() || generation != startupGeneration) return;
    startupGeneration++;
    if (Client.token.isEmpty()) login();
    else StartupScreen.show(this, false);
  }

  /**
   * Loads the signed-in user, then opens home or the forced password dialog. Each call takes a new
   * generation number; the 15-second timeout and the fetch both compare against it, so whichever
   * finishes first wins and the other does nothing.
   */
  void start() {
    if (Client.token.isEmpty()) {
      startupGeneration++;
      login();
      return;
    }
    int generation = ++startupGeneration;
    me = null;
    chat = null;
    StartupScreen.show(this, true);
    Runnable timeout = () -> startupFailed(generation);
    handler.postDelayed(timeout, 15000);
    startupFetch(result -> {
      // A result for an older attempt, or one that arrives after the timeout bumped the
      // generation, is dropped.
      if (generation != startupGeneration || isDestroyed()) return;
      handler.removeCallbacks(timeout);
      me = ((JSONObject) result).getJSONObject("user");
      // Bumping again marks this attempt finished, so a failure callback caused by an exception
      // further down is ignored by startupFailed().
      startupGeneration++;
      // An account flagged force_password sees only the password dialog; home and notification
      // setup wait until the password call succeeds and calls start() again.
      if (me.optBoolean("force_password")) password(true);
      else {
        home(tab);
        PushMessagingService.sync(this);
        notificationPermission();
        handler.postDelayed(this::notificationGuidance, 1200);
        openNotificationDestination();
      }
    }, failure -> {
      handler.removeCallbacks(timeout);
      startupFailed(generation);
    });
  }

  /**
   * True while the notices feed is open; it is held in chat with kind "notice", so chat-based
   * checks see an open conversation.
   */
  boolean isNotice() {
    return chat != null && chat.optString("kind").equals("notice");
  }

  /**
   * The seen marker is stored per user id, so accounts on one device keep separate notice state; 0
   * is used before a user is loaded.
   */
  String noticeKey() {
    return "notice_seen_" + (me == null ? 0 : me.optLong("id"));
  }

  long noticeSeen() {
    return getSharedPreferences("prefs", MODE_PRIVATE).getLong(noticeKey(), 0);
  }

  /**
   * Counts notices whose id is above the stored seen id: with ids 5, 7 and 9 and a seen value of
   * 7, one notice is unread.
   */
  int noticeUnread() {
    int count = 0;
    for (int index = 0; index < notices.length(); index++)
      if (notices.optJSONObject(index).optLong("id") > noticeSeen())
        count++;
    return count;
  }

  void pickAvatar(String chatId) {
    AttachmentSheet.avatar(this, chatId);
  }

  /**
   * Opens the system picker for an image. The target chat is kept in avatarChat (empty for the
   * user's own avatar), and the result returns under request code 44.
   */
  void pickAvatarFile(String chatId) {
    avatarChat = chatId;
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    startActivityForResult(intent, 44);
  }

  /**
   * Uploads the cropped image and sets it as the user's avatar when target is empty, or as the
   * avatar of group target otherwise. The edited local file is removed whether the upload succeeds
   * or fails.
   */
  void saveAvatar(Uri uri, String target) {
    toast(getString(R.string.ui_uploading));
    task(() -> {
      try {
        JSONObject uploaded = Client.upload(this, uri);
        return Client.api(target.isEmpty() ? "avatar" : "group-avatar",
          Client.obj("file", uploaded.optString("id"), "chat", target));
      } finally {
        PhotoFiles.removeEdited(this, uri);
      }
    }, result -> {
      String url = ((JSONObject) result).optString("avatar");
      // Own avatar: the new URL is stored in me, and home("settings") is called.
      if (target.isEmpty()) {
        me.put("avatar", url);
        home("settings");
        settings();
        return;
      }
      // Group avatar: the open chat is updated in place, or a minimal group object is built when
      // no chat is open, and the group settings are shown with it.
      JSONObject current = chat == null
        ? Client.obj("id", target, "kind", "group") : chat;
      current.put("display_avatar", url);
      new GroupFlow(this).settings(current);
    });
  }

  /**
   * Letter avatar with the image laid over it, so the letter shows while the image loads or if it
   * fails. Groups and empty URLs get the plain avatar. A cached bitmap is used directly; otherwise
   * the image loads on the pool and is set on the main thread.
   */
  View avatar(String name, boolean group, int size, String imageUrl) {
    View value = avatar(name, group, size);
    if (group || imageUrl == null || imageUrl.isEmpty()) return value;
    FrameLayout frame = new FrameLayout(this);
    frame.setBackground(shape(0xffe4edff, size));
    frame.setClipToOutline(true);
    frame.addView(value, new FrameLayout.LayoutParams(-1, -1));
    ImageView preview = new ImageView(this);
    preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
    frame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
    Bitmap cached = AttachmentPreview.cached(imageUrl,
      dp(size), dp(size));
    if (cached != null) {
      preview.setImageBitmap(cached);
      return frame;
    }
    pool.execute(() -> {
      Bitmap loaded = AttachmentPreview.load(this, imageUrl,
        dp(size), dp(size));
      runOnUiThread(() -> {
        if (isDestroyed()) return;
        if (loaded != null) preview.setImageBitmap(loaded);
      });
    });
    return frame;
  }

  /**
   * Groups show the logo on blue; everyone else gets the first code point of the name, or "H" for
   * an empty name, so an emoji made of a surrogate pair is not cut in half.
   */
  View avatar(String name, boolean group, int size) {
    if (group) {
      ImageView avatar = new RoundedImageView(this, dp(size));
      avatar.setImageResource(R.drawable.logo);
      avatar.setBackground(shape(BLUE, size));
      avatar.setClipToOutline(true);
      return avatar;
    }
    TextView value = text(name.isEmpty() ? "H" : new String(Character.toChars(
      name.codePointAt(0))), size / 2, 0xff5376bd);
    value.setGravity(Gravity.CENTER);
    int[] colors = {0xffe4edff, 0xffe8e5ff, 0xffdcf2ec, 0xffffecd7};
    // The tint comes from the name's hash with the sign bit cleared, so the index is never
    // negative and a name always gets the same tint: a hash of -7 becomes 2147483641, and modulo 4
    // gives 1.
    value.setBackground(shape(colors[
      (name.hashCode() & 0x7fffffff) % colors.length], size));
    return value;
  }

  /**
   * Icon button with an accessibility description; the icon is white for "send", blue for "plus"
   * and ink for all others.
   */
  View control(String icon, String description, Runnable action) {
    FrameLayout item = new FrameLayout(this);
    item.setContentDescription(description);
    item.setFocusable(true);
    item.setBackground(UiDialogs.ripple(this, Color.TRANSPARENT, 12));
    item.addView(new UiIcon(this, icon, icon.equals("send")
      ? Color.WHITE : icon.equals("plus") ? BLUE : INK), new FrameLayout.LayoutParams(
      dp(24), dp(24), Gravity.CENTER));
    item.setOnClickListener(ignored -> action.run());
    return item;
  }

  void divider(LinearLayout target, int start) {
    View value = new View(this);
    value.setBackgroundColor(0xffeaf0f7);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
    params.leftMargin = dp(start);
    target.addView(value, params);
  }

  /**
   * Month-day and time, or empty for a zero timestamp.
   */
  String stamp(long timestamp) {
    if (timestamp == 0) return "";
    return DateFormat.format("MM-dd HH:mm", timestamp).toString();
  }

  /**
   * Header row whose bold title takes all spare width; callers add icons before or after it.
   */
  LinearLayout topBar(String title) {
    LinearLayout value = row();
    value.setPadding(dp(14), dp(10), dp(12), dp(10));
    value.setBackgroundColor(Color.WHITE);
    TextView text = text(title, 26, INK);
    text.setTypeface(null, Typeface.BOLD);
    value.addView(text, new LinearLayout.LayoutParams(0, dp(48), 1));
    return value;
  }

  /**
   * Tappable settings row: icon, title, optional value and a chevron. The "points" icon is
   * special-cased with a gold icon and a larger bold value.
   */
  View setting(String icon, String title, String value, Runnable action) {
    LinearLayout item = row();
    item.setPadding(dp(18), dp(15), dp(16), dp(15));
    item.setBackgroundColor(Color.TRANSPARENT);
    item.addView(new UiIcon(this, icon, icon.equals("points")
      ? 0xffedb014 : BLUE), new LinearLayout.LayoutParams(dp(23), dp(23)));
    TextView text = text(title, 15, INK);
    text.setPadding(dp(14), 0, dp(8), 0);
    item.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    if (!value.isEmpty()) {
      TextView detail = text(value, icon.equals("points") ? 21 : 13,
        icon.equals("points") ? INK : MUTED);
      if (icon.equals("points")) detail.setTypeface(null, Typeface.BOLD);
      item.addView(detail);
    }
    UiIcon chevron = new UiIcon(this, "next", 0xff99a6bb);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(16),
      dp(16));
    params.leftMargin = dp(9);
    item.addView(chevron, params);
    item.setOnClickListener(ignored -> action.run());
    return item;
  }

  void space(LinearLayout target, int height) {
    target.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
  }

  /**
   * Appends one chat row and its divider to content. The avatar URL is not a parameter: it is read
   * from rowAvatar, which renderChats() sets just before each call. systemChat is passed as the
   * group flag, so the notices row shows the logo.
   */
  void chatRow(String title, String preview, long time, boolean systemChat,
    int unread, Runnable open) {
    LinearLayout item = row();
    item.setPadding(dp(18), dp(14), dp(16), dp(14));
    item.setBackgroundColor(Color.WHITE);
    item.addView(avatar(title, systemChat, 48, rowAvatar),
      new LinearLayout.LayoutParams(dp(48), dp(48)));
    LinearLayout value = column();
    value.setPadding(dp(14), 0, dp(8), 0);
    TextView name = text(title, 16, INK);
    name.setTypeface(null, Typeface.BOLD);
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.END);
    value.addView(name);
    TextView body = text(preview, 13, MUTED);
    body.setSingleLine(true);
    body.setEllipsize(TextUtils.TruncateAt.END);
    body.setPadding(0, dp(6), 0, 0);
    value.addView(body);
    item.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout trailing = column();
    trailing.setGravity(Gravity.RIGHT);
    // Only hour and minute are shown, and a zero time leaves the column empty.
    TextView timeText = text(time == 0 ? "" : DateFormat.format("HH:mm",
      time).toString(), 11, MUTED);
    timeText.setMaxLines(1);
    timeText.setHorizontallyScrolling(false);
    timeText.setGravity(Gravity.END);
    trailing.addView(timeText, new LinearLayout.LayoutParams(-1, -2));
    if (unread > 0) {
      TextView badgeView = badge();
      setBadge(badgeView, unread);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        -2, dp(20));
      params.topMargin = dp(7);
      trailing.addView(badgeView, params);
    }
    item.addView(trailing, new LinearLayout.LayoutParams(dp(48), -2));
    item.setOnClickListener(ignored -> open.run());
    content.addView(item);
    divider(content, 80);
  }

  /**
   * Builds a home tab from the header, optional search row, scrolling content and the three-item
   * bottom bar. It resets chat, input, signature and the search query, so the chats list draws
   * unfiltered after a tab switch.
   */
  void home(String value) {
    // Re-selecting the tab that is already shown keeps the current screen.
    if (page.equals("home") && value.equals(tab) && nav != null
      && nav.getParent() == root) return;
    page = "home";
    chat = null;
    input = null;
    tab = value;
    signature = "";
    chatQuery = "";
    base();
    root.setBackgroundColor(Color.WHITE);
    // The title is the app name on the chats tab and the tab label on the others.
    LinearLayout top = topBar(tab.equals("chats") ? "HeyHello"
      : tab.equals("contacts") ? label(1) : label(2));
    if (tab.equals("chats")) {
      ImageView logo = new RoundedImageView(this, dp(10));
      logo.setImageResource(R.drawable.logo);
      logo.setBackground(shape(BLUE, 10));
      logo.setClipToOutline(true);
      LinearLayout.LayoutParams topIconParams = new LinearLayout.LayoutParams(
        dp(35), dp(35));
      topIconParams.rightMargin = dp(10);
      top.addView(logo, 0, topIconParams);
      // The search icon only focuses the search field below, found by its tag, and opens the
      // keyboard.
      top.addView(control("search", getString(R.string.ui_search_chats), () -> {
        View field = root.findViewWithTag("chat-search");
        if (field != null) {
          field.requestFocus();
          ((InputMethodManager) getSystemService(
            INPUT_METHOD_SERVICE)).showSoftInput(field, 0);
        }
      }), new LinearLayout.LayoutParams(dp(40), dp(44)));
      top.addView(control("plus",
        getString(R.string.ui_create_group), () -> new GroupFlow(this).create()),
        new LinearLayout.LayoutParams(dp(44), dp(44)));
    }
    root.addView(top);
    if (tab.equals("chats")) {
      LinearLayout searchRow = row();
      searchRow.setPadding(dp(14), 0, dp(10), 0);
      searchRow.setBackground(shape(0xfff0f3f9, 14));
      searchRow.addView(new UiIcon(this, "search", MUTED),
        new LinearLayout.LayoutParams(dp(19), dp(19)));
      EditText search = field(
        getString(R.string.ui_search_chats), false);
      search.setTag("chat-search");
      search.setTextSize(14);
      search.setBackgroundColor(Color.TRANSPARENT);
      search.setPadding(dp(10), 0, 0, 0);
      searchRow.addView(search, new LinearLayout.LayoutParams(
        0, -1, 1));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        -1, dp(44));
      params.setMargins(dp(18), 0, dp(18), dp(8));
      root.addView(searchRow, params);
      // Each keystroke stores the query and clears signature, which forces renderChats() to redraw
      // with the new filter.
      search.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence value, int start,
          int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence value, int start,
          int before, int count) {
          chatQuery = value.toString();
          signature = "";
          try {
            renderChats(chatRows);
          } catch (Exception error) {
            error(error);
          }
        }

        @Override
        public void afterTextChanged(Editable value) {
        }
      });
    }
    scroller = new ScrollView(this);
    scroller.setFillViewport(true);
    content = column();
    scroller.addView(content);
    root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    divider(root, 0);
    nav = row();
    nav.setPadding(dp(8), dp(6), dp(8), dp(5));
    nav.setBackgroundColor(Color.WHITE);
    String[] values = {"chats", "contacts", "settings"};
    String[] icons = {"chat", "contacts", "settings"};
    // Builds the three tabs from parallel arrays; the active tab uses the filled icon and blue
    // colours, and each tab stores its badge in navBadges by position.
    for (int index = 0; index < values.length; index++) {
      String item = values[index];
      boolean active = item.equals(tab);
      LinearLayout navItem = column();
      navItem.setGravity(Gravity.CENTER);
      navItem.setPadding(0, dp(5), 0, dp(4));
      navItem.setMinimumHeight(dp(58));
      navItem.setContentDescription(label(index));
      FrameLayout iconFrame = new FrameLayout(this);
      iconFrame.addView(new UiIcon(this, icons[index]
        + (active ? "-filled" : ""), active ? BLUE : MUTED),
        new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
      navBadges[index] = badge();
      FrameLayout.LayoutParams placeBadge = new FrameLayout.LayoutParams(
        -2, dp(18), Gravity.TOP | Gravity.RIGHT);
      iconFrame.addView(navBadges[index], placeBadge);
      navItem.addView(iconFrame, new LinearLayout.LayoutParams(dp(48), dp(30)));
      TextView navText = text(label(index), 11, active ? BLUE : MUTED);
      navText.setPadding(0, dp(5), 0, 0);
      navText.setGravity(Gravity.CENTER);
      navItem.addView(navText, new LinearLayout.LayoutParams(-1, -2));
      // Tapping the active tab changes nothing, because of the check at the top of home().
      navItem.setOnClickListener(ignored -> home(item));
      nav.addView(navItem, new LinearLayout.LayoutParams(0, -2, 1));
    }
    root.addView(nav);
    // Badges are filled from the cached counts at once, and fresh counts follow from
    // refreshAttention().
    updateBadges();
    // Other tabs refresh counts here; the chats tab does it through refreshChats() after drawing
    // its cached rows.
    if (!tab.equals("chats")) refreshAttention();
    if (!tab.equals("chats")) {
      if (tab.equals("contacts")) contacts();
      else settings();
      return;
    }
    try {
      renderChats(chatRows);
    } catch (Exception error) {
      error(error);
    }
    refreshChats();
  }

  String label(int index) {
    int[] resources = {R.string.ui_chats, R.string.ui_contacts,
      R.string.ui_settings};
    return getString(resources[index]);
  }

  void refreshChats() {
    refreshAttention();
  }

  /**
   * One-line preview chosen by the last message type. Plain text has its line breaks replaced by
   * spaces, and a missing last message gives the localised "no messages" text.
   */
  String chatPreview(JSONObject value) {
    String type = value.optString("last_message_type");
    switch (type) {
      case "image":
        return getString(R.string.ui_photo);
      case "video":
        return getString(R.string.ui_video);
      case "audio":
        return getString(R.string.ui_audio);
      case "file":
        return getString(R.string.ui_file)
          + value.optString("last_message");
      case "packet":
        return getString(R.string.ui_red_packet);
      case "call":
        return I18n.call(this, value);
      case "system":
        return I18n.system(this, value.optString("last_message"));
      case "deleted":
        return getString(R.string.ui_deleted_message);
      default:
        return value.optString("last_message", getString(
          R.string.ui_no_messages_yet)).replace('\n', ' ');
    }
  }

  /**
   * Case-insensitive title filter for the chat list, reset by home().
   */
  String chatQuery = "";

  /**
   * Redraws the chat list from chats plus the notice row, filtered by the search query. It draws
   * only on the home chats tab with no chat open, and skips the redraw when nothing it depends on
   * changed.
   */
  void renderChats(JSONArray chats) throws Exception {
    if (content == null || chat != null || !page.equals("home")
      || !tab.equals("chats")) return;
    // The signature joins the chats, the notices, the query and the seen marker, so reading
    // notices or typing a letter changes it, while an identical poll result does not.
    String encoded = chats.toString() + notices.toString() + chatQuery
      + noticeSeen();
    if (encoded.equals(signature)) return;
    signature = encoded;
    chatRows = chats;
    content.removeAllViews();
    for (JSONObject item : orderedChats(chats)) {
      boolean notice = item.optString("id").equals("__notices__");
      String title = notice ? getString(R.string.ui_heyhello_notifications)
        : item.optString("display_title", item.optString("title"));
      // Case-insensitive substring match on the title; an empty query keeps every row.
      if (!title.toLowerCase(Locale.ROOT)
        .contains(chatQuery.toLowerCase(Locale.ROOT))) continue;
      // Must be set before chatRow() below, which reads it for this row's avatar.
      rowAvatar = item.optString("display_avatar");
      // The notice row previews the latest notice text, or a fixed description when there is none,
      // and takes its count from noticeUnread(); chat counts are capped to int.
      chatRow(title, notice ? item.optString("text").isEmpty()
        ? getString(R.string.ui_login_security_notifications) : I18n.notice(this,
        item.optString("text")) : chatPreview(item),
        item.optLong("last_message_time"), notice,
        notice ? noticeUnread()
        : (int) Math.min(Integer.MAX_VALUE, item.optLong("unread_count")),
        notice ? this::openNotices : () -> open(item));
    }
  }

  /**
   * Returns the non-null chat rows plus one synthetic notices row, sorted newest first.
   */
  List<JSONObject> orderedChats(JSONArray chats) {
    List<JSONObject> values = new ArrayList<>();
    for (int index = 0; index < chats.length(); index++)
      if (chats.optJSONObject(index) != null)
        values.add(chats.optJSONObject(index));
    JSONObject latestNotice = null;
    for (int index = 0; index < notices.length(); index++) {
      JSONObject value = notices.optJSONObject(index);
      if (value != null && (latestNotice == null
        || value.optLong("created") > latestNotice.optLong("created")))
        latestNotice = value;
    }
    // The notification row is ranked with the chats by its latest notice
    // time, or zero when there is none.
    values.add(Client.obj("id", "__notices__",
      "last_message_time", latestNotice == null ? 0 : latestNotice.optLong("created"),
      "text", latestNotice == null ? "" : latestNotice.optString("text")));
    // Sorts by last_message_time in descending order: times 300, 100 and 200 come out as 300, 200,
    // 100.
    values.sort((first, second) -> {
      int byTime = Long.compare(second.optLong("last_message_time"),
        first.optLong("last_message_time"));
      if (byTime != 0) return byTime;
      // Equal times fall back to the id so the order stays stable.
      return first.optString("id").compareTo(second.optString("id"));
    });
    return values;
  }

  /**
   * Row without an image, so the letter avatar is shown.
   */
  View item(String title, String subtitle, Runnable action) {
    return item(title, subtitle, "", action);
  }

  /**
   * Generic contact row with an avatar, a bold title and a subtitle; the whole row is clickable.
   */
  View item(String title, String subtitle, String image, Runnable action) {
    LinearLayout view = row();
    view.setPadding(dp(18), dp(14), dp(18), dp(14));
    view.setBackgroundColor(Color.WHITE);
    view.addView(avatar(title, false, 48, image), new LinearLayout.LayoutParams(
      dp(48), dp(48)));
    LinearLayout bodyView = column();
    bodyView.setPadding(dp(14), 0, 0, 0);
    TextView nameView = text(title, 16, INK);
    nameView.setTypeface(null, Typeface.BOLD);
    bodyView.addView(nameView);
    TextView messageView = text(subtitle, 13, MUTED);
    messageView.setPadding(0, dp(4), 0, 0);
    bodyView.addView(messageView);
    view.addView(bodyView, new LinearLayout.LayoutParams(0, -2, 1));
    view.setOnClickListener(ignored -> action.run());
    return view;
  }

  interface Pick {
    void run(String value);
  }

  /**
   * Single-field text prompt; OK passes the current text, unchecked and possibly empty, to action.
   */
  void ask(String title, String initial, Pick action) {
    EditText value = field(title, false);
    value.setText(initial);
    LinearLayout box = column();
    box.setPadding(dp(24), dp(8), dp(24), dp(8));
    box.addView(value);
    new UiDialogs.Builder(this).setTitle(title).setView(box).setNegativeButton(
      getString(R.string.ui_cancel), null).setPositiveButton(getString(R.string.ui_ok),
      (ignored, which) -> action.run(value.getText().toString())).show();
  }

  interface Select {
    void run(JSONObject value) throws Exception;
  }

  void listDialog(String title, JSONArray values, String key, Select action)
    throws Exception {
    String[] options = new String[values.length()];
    for (int index = 0; index < values.length(); index++) {
      JSONObject data = values.getJSONObject(index);
      options[index] = data.optString(key) + (data.has("account")
        ? "  @" + data.optString("account") : "");
    }
    new UiDialogs.Builder(this).setTitle(title).setItems(options,
      (ignored, which) -> {
        if (action != null) try {
          action.run(values.getJSONObject(which));
        } catch (Exception error) {
          error(error);
        }
      }).setNegativeButton(getString(R.string.ui_close), null).show();
  }

  /**
   * Shows the cached friend list at once, then replaces it with a fresh one unless the user left
   * the contacts tab or the screen was rebuilt before the response arrived.
   */
  void contacts() {
    if (!page.equals("home") || !tab.equals("contacts")) return;
    renderContacts(cachedFriends);
    int generation = screenGeneration;
    call("friends", Client.obj(), (Object result) -> {
      if (screenGeneration != generation || !page.equals("home")
        || !tab.equals("contacts")) return;
      cachedFriends = (JSONArray) result;
      renderContacts(cachedFriends);
    });
  }

  /**
   * Skips the redraw when the friend list is unchanged; the "contacts:" prefix keeps this
   * signature from matching one set by another screen.
   */
  void renderContacts(JSONArray friends) {
    String encoded = "contacts:" + friends.toString();
    if (encoded.equals(signature)) return;
    signature = encoded;
    content.removeAllViews();
    View searchEntry = setting("search",
      getString(R.string.ui_search_by_account), "",
      () -> friendSearch("", "account"));
    content.addView(searchEntry);
    LinearLayout request = row();
    request.setPadding(dp(18), dp(16), dp(18), dp(16));
    request.setBackgroundColor(Color.WHITE);
    UiIcon requestMark = new UiIcon(this, "friend-add", BLUE);
    request.addView(requestMark, new LinearLayout.LayoutParams(
      dp(24), dp(24)));
    TextView requestText = text(getString(R.string.ui_friend_requests), 16, INK);
    requestText.setPadding(dp(14), 0, 0, 0);
    request.addView(requestText, new LinearLayout.LayoutParams(0, -2, 1));
    // The badge is created with the list and kept as friendEntryBadge, so updateBadges() can fill
    // it.
    friendEntryBadge = badge();
    request.addView(friendEntryBadge);
    request.setOnClickListener(ignored -> openFriendRequests());
    content.addView(request);
    updateBadges();
    divider(content, 56);
    for (int index = 0; index < friends.length(); index++) {
      JSONObject user = friends.optJSONObject(index);
      content.addView(item(user.optString("nickname"), "@"
        + user.optString("account"), user.optString("avatar"),
        () -> friend(user)));
      divider(content, 80);
    }
  }

  /**
   * Common shell for the search and requests pages: sets page, clears the chat and signature,
   * rebuilds the root and adds a header whose back button returns to contacts.
   */
  void contactPage(String value, int title) {
    page = value;
    chat = null;
    input = null;
    signature = "";
    base();
    root.setBackgroundColor(Color.WHITE);
    LinearLayout header = row();
    header.setPadding(dp(4), dp(8), dp(16), dp(8));
    header.addView(control("back", getString(R.string.ui_back), () -> home("contacts")),
      new LinearLayout.LayoutParams(dp(48), dp(48)));
    TextView text = text(getString(title), 22, INK);
    text.setTypeface(null, Typeface.BOLD);
    header.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
    root.addView(header);
    divider(root, 0);
  }

  /**
   * Builds the account search page and searches at once when initial text is given; bumping
   * searchGeneration voids results meant for an earlier page.
   */
  void friendSearch(String initial, String mode) {
    contactPage("search", R.string.ui_search);
    searchGeneration++;
    LinearLayout box = column();
    box.setPadding(dp(18), dp(8), dp(18), dp(8));
    EditText query = field(
      getString(R.string.ui_search_by_account), false);
    query.setTag("friend-search-input");
    query.setText(initial);
    box.addView(query);
    box.addView(button(getString(R.string.ui_search),
      () -> search(query.getText().toString(), "account")));
    root.addView(box);
    scroller = new ScrollView(this);
    content = column();
    scroller.addView(content);
    root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    // The keyboard's action key runs the search and consumes the event.
    query.setOnEditorActionListener((view, actionId, event) -> {
      search(query.getText().toString(), "account");
      return true;
    });
    if (!initial.isEmpty()) search(initial, "account");
  }

  /**
   * Searches accounts and shows the results on the search page. When called from another page, it
   * first builds that page, and the page's own setup then runs the search.
   */
  void search(String value, String mode) {
    if (!page.equals("search")) {
      friendSearch(value, mode);
      return;
    }
    String query = value.trim();
    // A blank query does nothing and leaves the previous results in place.
    if (query.isEmpty()) return;
    // Each search takes a new number. A response is used only if it is still the latest and the
    // page and content view are unchanged, so a slow earlier search cannot overwrite a newer one.
    int generation = ++searchGeneration;
    LinearLayout target = content;
    ((InputMethodManager) getSystemService(
      INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
      root.getWindowToken(), 0);
    target.removeAllViews();
    pageNote(target, getString(R.string.ui_searching));
    call("search", Client.obj("query", query, "mode", "account"), (Object result) -> {
      if (!page.equals("search") || content != target
        || generation != searchGeneration) return;
      renderFriendResults((JSONArray) result, "account", target);
    });
  }

  void pageNote(LinearLayout target, String value) {
    TextView note = text(value, 14, MUTED);
    note.setPadding(dp(20), dp(24), dp(20), dp(24));
    target.addView(note, new LinearLayout.LayoutParams(-1, -2));
  }

  /**
   * Lists the users found, and every user other than the signed-in one gets an add-friend button;
   * an empty array shows a single note.
   */
  void renderFriendResults(JSONArray users, String mode, LinearLayout target)
    throws Exception {
    target.removeAllViews();
    if (users.length() == 0) {
      pageNote(target, getString(
        R.string.ui_no_users_found));
      return;
    }
    for (int index = 0; index < users.length(); index++) {
      JSONObject user = users.getJSONObject(index);
      LinearLayout card = column();
      card.setPadding(dp(16), dp(4), dp(16), dp(10));
      card.addView(item(user.optString("nickname"), "@"
        + user.optString("account"), user.optString("avatar"), () -> {
        }));
      if (user.optLong("id") != me.optLong("id")) {
        Button add = button(getString(R.string.ui_add_friend), () -> {
        });
        add.setTag("add-friend");
        // Disabled while sending; on success the label changes to request-sent and the button
        // stays disabled. After 2.5 s it is re-enabled unless that label shows, so a failed
        // request can be retried.
        add.setOnClickListener(ignored -> {
          add.setEnabled(false);
          call("friend-request", Client.obj("account", user.optString("account")),
            (Object result) -> {
              add.setText(getString(R.string.ui_request_sent));
              refreshAttention();
            });
          handler.postDelayed(() -> {
            if (!add.getText().toString().equals(getString(
              R.string.ui_request_sent))) add.setEnabled(true);
          }, 2500);
        });
        card.addView(add);
      }
      target.addView(card);
      divider(target, 18);
    }
  }

  /**
   * Opens the requests page from the cached requests, then refreshes attention, which redraws the
   * page if the list changed.
   */
  void openFriendRequests() {
    contactPage("requests", R.string.ui_friend_requests);
    scroller = new ScrollView(this);
    content = column();
    scroller.addView(content);
    root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    renderFriendRequests();
    refreshAttention();
  }

  /**
   * Draws pending requests with accept and reject buttons; on any other page it does nothing,
   * since applyAttention() may call it at any time.
   */
  void renderFriendRequests() {
    if (!page.equals("requests")) return;
    content.removeAllViews();
    if (friendRequests.length() == 0) {
      pageNote(content, getString(
        R.string.ui_no_friend_requests));
      return;
    }
    for (int index = 0; index < friendRequests.length(); index++) {
      JSONObject value = friendRequests.optJSONObject(index);
      LinearLayout card = column();
      card.setPadding(dp(16), dp(4), dp(16), dp(12));
      card.addView(item(value.optString("nickname"), "@"
        + value.optString("account"), () -> {
        }));
      LinearLayout actions = row();
      Button accept = button(getString(R.string.ui_accept),
        () -> {
        });
      Button reject = button(getString(R.string.ui_reject),
        () -> {
        });
      accept.setTag("accept-friend");
      reject.setTag("reject-friend");
      accept.setOnClickListener(ignored ->
        decideFriend(value, true, accept, reject));
      reject.setOnClickListener(ignored ->
        decideFriend(value, false, accept, reject));
      actions.addView(accept, new LinearLayout.LayoutParams(0, -2, 1));
      actions.addView(reject, new LinearLayout.LayoutParams(0, -2, 1));
      card.addView(actions);
      content.addView(card);
      divider(content, 18);
    }
  }

  /**
   * Sends the decision and removes the request locally without waiting for the next poll. Both
   * buttons are disabled, then re-enabled after 2.5 s so a failed request can be retried.
   */
  void decideFriend(JSONObject request,
    boolean accept, Button accepting, Button rejecting) {
    accepting.setEnabled(false);
    rejecting.setEnabled(false);
    call("friend-accept", Client.obj("id", request.optLong("id"),
      "accept", accept), (Object ignored) -> {
        // Bumping the epoch drops any attention response already in flight, which could still list
        // this request.
        attentionEpoch++;
        JSONArray remaining = new JSONArray();
        for (int index = 0; index < friendRequests.length(); index++)
          if (friendRequests.optJSONObject(index).optLong("id")
            != request.optLong("id"))
            remaining.put(friendRequests.optJSONObject(index));
        friendRequests = remaining;
        updateBadges();
        renderFriendRequests();
        refreshAttention();
      });
    handler.postDelayed(() -> {
      accepting.setEnabled(true);
      rejecting.setEnabled(true);
    }, 2500);
  }

  /**
   * Per-friend actions, chosen by position: 0 opens the private chat, 1 and 2 start an audio or
   * video call, 3 toggles blocking, 5 reports the user, and 4, the remaining one, confirms before
   * deleting the friendship.
   */
  void friend(JSONObject user) {
    new UiDialogs.Builder(this).setTitle(user.optString("nickname"))
      .setItems(new String[]{getString(R.string.ui_chat),
        getString(R.string.ui_audio_call),
        getString(R.string.ui_video_call),
        getString(user.optBoolean("blocked") ? R.string.ui_unblock
        : R.string.ui_block),
        getString(
          R.string.ui_delete_friend_both_histories), getString(
          R.string.ui_report_user)}, (ignored, which) -> {
          // The open-chat result carries only the chat id, so a chat object is built here with the
          // friend's nickname and avatar and the member role.
          if (which == 0) call("open-chat", Client.obj("id", user.optLong(
            "id")), (Object result) -> open(Client.obj("id",
          ((JSONObject) result).getString("chat"), "kind", "private",
            "display_title", user.optString("nickname"), "display_avatar",
            user.optString("avatar"), "role", "member")));
          else if (which == 1 || which == 2) startActivity(new Intent(this,
              CallActivity.class).putExtra("peer", user.optLong("id")).
            putExtra("kind", which == 1 ? "audio" : "video"));
          else if (which == 3) call("block", Client.obj("id", user.optLong("id"),
              "value", !user.optBoolean("blocked")), (Object ignoredResult) ->
                contacts());
          else if (which == 5) new ReportPages(this)
            .submit(user.optLong("id"), "");
          else
            new UiDialogs.Builder(this)
              .setMessage(getString(
                R.string.ui_remove_friendship_and_both_histories))
              .setPositiveButton(R.string.ui_ok, (ignoredValue, ignoredWhich) ->
                call("friend-delete", Client.obj("id", user.optLong("id")),
                  (Object ignoredResult) -> contacts())).setNegativeButton(
              getString(R.string.ui_cancel), null).show();
        }).show();
  }

  /**
   * Messages currently drawn, oldest first. oldest is the time of the first one and serves as the
   * cursor for loading older pages.
   */
  JSONArray messages = new JSONArray();
  long oldest = 0;

  /**
   * Opens a conversation. It resets history, read and reply state, builds the header, message
   * list, pull hint and composer, then fetches the newest messages. The passed object becomes chat
   * and is read later for kind, id and role.
   */
  void open(JSONObject value) {
    // Cancels the notification for this chat, identified by the tag "push:" plus the chat id and
    // the id UnreadNotifications.ID.
    getSystemService(NotificationManager.class).cancel(
      "push:" + value.optString("id"), UnreadNotifications.ID);
    page = "chat";
    historyLoaded = false;
    oldest = 0;
    messages = new JSONArray();
    lastReadThrough = 0;
    reading = false;
    chat = value;
    signature = "";
    reply = "";
    base();
    root.setBackgroundColor(Color.WHITE);
    LinearLayout top = row();
    top.setPadding(dp(4), dp(8), dp(6), dp(8));
    top.setBackgroundColor(Color.WHITE);
    top.addView(control("back", getString(R.string.ui_back), () -> home("chats")),
      new LinearLayout.LayoutParams(dp(42), dp(48)));
    String title = value.optString("display_title",
      value.optString("title"));
    top.addView(avatar(title, false, 42, value.optString("display_avatar")),
      new LinearLayout.LayoutParams(dp(42), dp(42)));
    LinearLayout titles = column();
    titles.setPadding(dp(10), 0, 0, 0);
    TextView nameLabel = text(title, 17, INK);
    nameLabel.setTypeface(null, Typeface.BOLD);
    nameLabel.setSingleLine(true);
    nameLabel.setEllipsize(TextUtils.TruncateAt.END);
    titles.addView(nameLabel);
    titles.addView(text(value.optString("kind").equals("group")
      ? getString(
        R.string.ui_group_conversation)
      : getString(
        R.string.ui_private_cloud_synced), 11, MUTED));
    top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
    if (value.optString("kind").equals("private")) {
      top.addView(control("video", getString(R.string.ui_video_call),
        () -> chatCall(value, "video")), new LinearLayout.LayoutParams(
          dp(40), dp(44)));
      top.addView(control("phone", getString(R.string.ui_audio_call),
        () -> chatCall(value, "audio")), new LinearLayout.LayoutParams(
          dp(40), dp(44)));
    }
    top.addView(control("more", getString(R.string.ui_chat_options), this::chatMenu),
      new LinearLayout.LayoutParams(dp(38), dp(44)));
    root.addView(top);
    // The history scroller is both the message scroller and the pull-to-load source; loadOlder()
    // compares scroller with it to know that the chat is still open.
    HistoryScrollView historyScroller = new HistoryScrollView(this);
    scroller = historyScroller;
    chatList = column();
    chatList.setPadding(dp(14), dp(8), dp(14), dp(12));
    scroller.setBackground(new ChatWallpaper(getResources().getDisplayMetrics().density));
    scroller.addView(chatList);
    FrameLayout chatStack = new FrameLayout(this);
    chatStack.addView(scroller, new FrameLayout.LayoutParams(-1, -1));
    historyHint = text(getString(R.string.ui_pull_history), 12, MUTED);
    historyHint.setGravity(Gravity.CENTER);
    historyHint.setBackground(shape(0xefffffff, 16));
    historyHint.setPadding(dp(16), dp(8), dp(16), dp(8));
    historyHint.setVisibility(View.GONE);
    FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(
      -2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    hintParams.topMargin = dp(8);
    chatStack.addView(historyHint, hintParams);
    root.addView(chatStack, new LinearLayout.LayoutParams(-1, 0, 1));
    // ChatViewport manages the scroll position of chatList and is given markVisibleRead as its
    // callback; base() disposes it when the screen changes.
    viewport = new ChatViewport(scroller, chatList, this::markVisibleRead);
    // Pull progress shows the hint and switches its text at the threshold; load() requests the
    // page before the oldest loaded message.
    historyScroller.listener = new HistoryScrollView.Pull() {
      @Override
      public void progress(float value) {
        historyHint.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        historyHint.setText(value >= historyScroller.threshold
          ? getString(R.string.ui_release_history)
          : getString(R.string.ui_pull_history));
      }

      @Override
      public void load() {
        loadOlder(historyScroller, value.optString("id"));
      }
    };
    LinearLayout composer = row();
    composer.setGravity(Gravity.BOTTOM);
    composer.setPadding(dp(8), dp(8), dp(10), dp(10));
    composer.addView(control("attach", getString(R.string.ui_attachments_red_packets), this::attachmentMenu),
      new LinearLayout.LayoutParams(dp(40), dp(48)));
    LinearLayout inputBox = row();
    inputBox.setGravity(Gravity.BOTTOM);
    GradientDrawable inputBackground = shape(Color.WHITE, 22);
    inputBackground.setStroke(dp(1), 0xffe3eaf5);
    inputBox.setBackground(inputBackground);
    input = messageInput();
    // Touching the field hides the emoji panel; returning false lets the touch reach the field.
    input.setOnTouchListener((view, event) -> {
      if (emojiPanel != null) emojiPanel.setVisibility(View.GONE);
      return false;
    });
    input.setBackgroundColor(Color.TRANSPARENT);
    input.setPadding(dp(14), dp(12), dp(4), dp(12));
    inputBox.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
    inputBox.addView(control("smile", getString(R.string.ui_emoji),
      this::emojiPicker), new LinearLayout.LayoutParams(dp(36), dp(48)));
    LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
      0, -2, 1);
    boxParams.setMargins(dp(4), 0, dp(8), 0);
    composer.addView(inputBox, boxParams);
    FrameLayout send = new FrameLayout(this);
    send.setBackground(shape(BLUE, 26));
    send.addView(new UiIcon(this, "microphone", Color.WHITE),
      new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
    send.setContentDescription(getString(R.string.ui_audio));
    // The button is also handed to VoiceRecorder below. Its click here calls sendText(), which
    // returns at once when the trimmed field is empty.
    send.setOnClickListener(ignored -> sendText(value));
    composer.addView(send, new LinearLayout.LayoutParams(dp(48), dp(48)));
    root.addView(composer);
    voiceRecorder = new VoiceRecorder(this, value.optString("id"), send);
    // The button icon and description follow the text: the microphone for blank or whitespace-only
    // input, send otherwise.
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence value, int start, int count,
        int after) {
      }

      @Override
      public void onTextChanged(CharSequence value, int start, int before,
        int count) {
        send.removeAllViews();
        send.addView(new UiIcon(MainActivity.this, value.toString().trim()
          .isEmpty() ? "microphone" : "send", Color.WHITE),
          new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
        send.setContentDescription(getString(value.toString().trim().isEmpty()
          ? R.string.ui_audio : R.string.ui_send));
      }

      @Override
      public void afterTextChanged(Editable value) {
      }
    });
    refreshMessages();
  }

  /**
   * Requests the page before the oldest loaded message. oldest is 0 when there are no messages,
   * which ends the pull at once with complete(true). Both the oldest time and the first message's
   * id are sent, so messages that share that time can be told apart.
   */
  void loadOlder(HistoryScrollView historyScroller, String chatId) {
    if (oldest <= 0) {
      historyScroller.complete(true);
      return;
    }
    TextView hint = historyHint;
    hint.setText(getString(R.string.ui_loading_history));
    hint.setVisibility(View.VISIBLE);
    String earliest = messages.length() == 0 ? "" : messages.optJSONObject(0)
      .optString("id");
    callRecoverable("messages", Client.obj("chat", chatId, "before", oldest,
      "before_id", earliest), (Object result) -> {
        // Ignored if another chat or screen has replaced the scroller meanwhile.
        if (scroller != historyScroller) return;
        JSONArray older = (JSONArray) result;
        historyLoaded = true;
        renderMessages(older, true);
        // A page shorter than 100 tells the scroller that nothing older remains; an empty page
        // also shows the start-of-history hint for 1.6 s.
        historyScroller.complete(older.length() < 100);
        hint.setText(getString(R.string.ui_history_start));
        hint.setVisibility(older.length() == 0 ? View.VISIBLE
          : View.GONE);
        if (older.length() == 0) handler.postDelayed(() ->
          hint.setVisibility(View.GONE), 1600);
      }, () -> {
        // On failure the pull ends without marking the end of history, so it can be tried again,
        // and the hint is hidden.
        historyScroller.complete(false);
        hint.setVisibility(View.GONE);
      });
  }

  /**
   * Toggles the emoji panel against the keyboard. Opening hides the keyboard, creates the panel
   * once per screen and scrolls to the newest message; closing refocuses the field and shows the
   * keyboard.
   */
  void emojiPicker() {
    if (input == null) return;
    if (emojiPanel == null || emojiPanel.getVisibility() != View.VISIBLE) {
      ((InputMethodManager) getSystemService(
        INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
        input.getWindowToken(), 0);
      if (emojiPanel == null) {
        emojiPanel = new EmojiPanel(this, input);
        root.addView(emojiPanel, new LinearLayout.LayoutParams(-1, dp(280)));
      }
      emojiPanel.setVisibility(View.VISIBLE);
      if (viewport != null) viewport.latest();
      return;
    }
    emojiPanel.setVisibility(View.GONE);
    input.requestFocus();
    ((InputMethodManager) getSystemService(
      INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
  }

  /**
   * Finds the other participant from a private chat id: the first character is dropped, the rest
   * is split on "_" into two user ids, and whichever is not the signed-in user is called. For
   * "p12_34" with user 12, the peer is 34. An id that does not parse shows a hint to call from
   * contacts.
   */
  void chatCall(JSONObject value, String kind) {
    try {
      String id = value.optString("id").substring(1);
      String[] parts = id.split("_");
      long first = Long.parseLong(parts[0]);
      long second = Long.parseLong(parts[1]);
      startActivity(new Intent(this, CallActivity.class).putExtra("peer",
        first == me.optLong("id") ? second : first).putExtra("kind", kind));
    } catch (Exception ignored) {
      toast(getString(R.string.ui_start_the_call_from_contacts));
    }
  }

  /**
   * Sends the trimmed text with a fresh client id and the pending reply id; empty text sends
   * nothing.
   */
  void sendText(JSONObject value) {
    EditText field = input;
    String text = field.getText().toString().trim();
    if (text.isEmpty()) return;
    call("send",
      Client.obj("id", uuid(), "chat", value.optString("id"), "type", "text",
        "text", text, "reply", reply), (Object ignored) -> {
          // Ignore the result if the chat screen changed meanwhile.
          if (input != field || chat == null
            || !chat.optString("id").equals(value.optString("id"))) return;
          // The field is cleared only if it still holds the sent text, so anything typed while the
          // request ran is kept.
          if (field.getText().toString().trim().equals(text))
            field.setText("");
          reply = "";
          field.setHint(getString(R.string.ui_message));
          if (viewport != null) viewport.latest();
          refreshMessages();
        });
  }

  /**
   * Opens the read-only notice feed. It is stored as chat with kind "notice", so refreshMessages()
   * and markVisibleRead() leave it alone, and the notices are then loaded.
   */
  void openNotices() {
    page = "notices";
    chat = Client.obj("id", "__notices__", "kind", "notice");
    input = null;
    signature = "";
    base();
    root.setBackgroundColor(Color.WHITE);
    LinearLayout top = row();
    top.setPadding(dp(4), dp(8), dp(14), dp(8));
    top.setBackgroundColor(Color.WHITE);
    top.addView(control("back", getString(R.string.ui_back), () -> home("chats")),
      new LinearLayout.LayoutParams(dp(44), dp(48)));
    top.addView(avatar("", true, 42), new LinearLayout.LayoutParams(dp(42), dp(42)));
    LinearLayout titles = column();
    titles.setPadding(dp(12), 0, 0, 0);
    TextView title = text(getString(R.string.ui_heyhello_notifications), 18, INK);
    title.setTypeface(null, Typeface.BOLD);
    titles.addView(title);
    titles.addView(text(getString(R.string.ui_login_security_notifications), 12, MUTED));
    top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
    root.addView(top);
    scroller = new ScrollView(this);
    chatList = column();
    chatList.setPadding(dp(14), dp(18), dp(14), dp(18));
    scroller.addView(chatList);
    root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    TextView footer = text(getString(R.string.ui_system_notifications_no_reply_needed), 12, MUTED);
    footer.setGravity(Gravity.CENTER);
    footer.setBackgroundColor(Color.WHITE);
    root.addView(footer, new LinearLayout.LayoutParams(-1, dp(52)));
    call("notices", Client.obj(), (Object result) -> {
      if (isNotice()) renderNotices((JSONArray) result);
    });
  }

  /**
   * Draws the notices grouped by day and records the highest id as seen, which clears the notices
   * badge; identical data is skipped through signature.
   */
  void renderNotices(JSONArray values) throws Exception {
    if (!isNotice()) return;
    String encoded = values.toString();
    if (signature.equals(encoded)) return;
    signature = encoded;
    notices = values;
    chatList.removeAllViews();
    long lastSeen = noticeSeen();
    if (values.length() == 0) {
      TextView empty = text(getString(
        R.string.ui_new_login_and_security_notifications_will_appear_here), 14, MUTED);
      empty.setGravity(Gravity.CENTER);
      chatList.addView(empty);
    }
    // A day heading is added whenever the date differs from the previous notice's, so notices in
    // time order get one heading per day.
    String previousDay = "";
    for (int index = 0; index < values.length(); index++) {
      JSONObject item = values.getJSONObject(index);
      lastSeen = Math.max(lastSeen, item.optLong("id"));
      String day = DateFormat.format("yyyy-MM-dd",
        item.optLong("created")).toString();
      if (!day.equals(previousDay)) {
        TextView stamp = text(day, 11, MUTED);
        stamp.setGravity(Gravity.CENTER);
        stamp.setPadding(0, dp(14), 0, dp(14));
        chatList.addView(stamp);
        previousDay = day;
      }
      LinearLayout line = row();
      line.setGravity(Gravity.TOP);
      // Notices use the app avatar.
      line.addView(avatar("", true, 34), new LinearLayout.LayoutParams(dp(34), dp(34)));
      LinearLayout bubble = column();
      bubble.setPadding(dp(14), dp(13), dp(14), dp(12));
      bubble.setBackground(shape(Color.WHITE, 16));
      TextView name = text(getString(R.string.ui_heyhello_notifications), 13, BLUE);
      name.setTypeface(null, Typeface.BOLD);
      bubble.addView(name);
      TextView body = text(I18n.notice(this, item.optString("text")), 15, INK);
      body.setPadding(0, dp(8), 0, dp(8));
      body.setTextIsSelectable(true);
      bubble.addView(body);
      TextView stamp = text(DateFormat.format("HH:mm", item.optLong("created")).toString(), 11, MUTED);
      stamp.setGravity(Gravity.RIGHT);
      bubble.addView(stamp);
      LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(0, -2, 1);
      bubbleParams.setMargins(dp(10), 0, dp(8), dp(14));
      line.addView(bubble, bubbleParams);
      chatList.addView(line);
    }
    // The seen value never decreases: it starts from the stored value and takes the maximum of
    // every id drawn.
    getSharedPreferences("prefs", MODE_PRIVATE).edit().putLong(noticeKey(), lastSeen).apply();
    updateBadges();
    // The scroll to the top is posted so that it runs after layout.
    handler.post(() -> {
      if (isNotice()) scroller.scrollTo(0, 0);
    });
  }

  /**
   * Fetches the newest page of the open chat; a response for a chat that is no longer open is
   * ignored.
   */
  void refreshMessages() {
    if (chat == null || isNotice()) return;
    String id = chat.optString("id");
    call("messages", Client.obj("chat", id), (Object result) -> {
      if (chat == null || !chat.optString("id").equals(id)) return;
      renderMessages((JSONArray) result, false);
    });
  }

  /**
   * Reports the chat as read up to the newest loaded message time. This happens only in the
   * foreground, when scrolled to the bottom and with no read request already in flight.
   */
  void markVisibleRead() {
    if (!foreground || chat == null || isNotice() || viewport == null
      || !viewport.atBottom() || reading || messages.length() == 0) return;
    long through = 0;
    for (int index = 0; index < messages.length(); index++)
      through = Math.max(through, messages.optJSONObject(index).optLong("time"));
    // Nothing is sent when the newest time is not above the value already reported: with times up
    // to 500 and lastReadThrough at 500, no request goes out.
    if (through <= lastReadThrough) return;
    String id = chat.optString("id");
    long marked = through;
    // reading blocks repeats until the response arrives or 5 s pass, whichever comes first, as
    // long as the same chat is open.
    reading = true;
    call("read", Client.obj("chat", id, "through", through), (Object ignored) -> {
      if (chat != null && id.equals(chat.optString("id"))) {
        reading = false;
        lastReadThrough = Math.max(lastReadThrough, marked);
      }
      // Drop attention responses requested before this read.
      attentionEpoch++;
      // The local row's unread count is zeroed only if no message arrived after the marked time,
      // so counts for later messages remain.
      for (int index = 0; index < chatRows.length(); index++) {
        JSONObject row = chatRows.optJSONObject(index);
        if (row.optString("id").equals(id)
          && row.optLong("last_message_time") <= marked)
          row.put("unread_count", 0);
      }
      updateBadges();
      refreshAttention();
    });
    handler.postDelayed(() -> {
      if (chat != null && id.equals(chat.optString("id"))) reading = false;
    }, 5000);
  }

  /**
   * Poll loop started in onResume and removed in onPause; it reschedules itself every 2.2 s even
   * when a poll is skipped.
   */
  final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (!foreground) return;
      // Skips the poll while no user is loaded, a password change is forced, the token is empty or
      // the previous poll is still running.
      if (me != null && !me.optBoolean("force_password")
        && !Client.token.isEmpty() && !polling) {
        polling = true;
        // The chat id is captured now, so the fetched messages can be matched to the chat still
        // open when they return.
        String chatId = chat == null ? "" : chat.optString("id");
        long epoch = attentionEpoch;
        int generation = startupGeneration;
        task(() -> {
          JSONObject data = new JSONObject();
          try {
            data.put("attention", Client.api("attention", Client.obj()));
            // Messages are fetched only for a real chat, never for the notices feed.
            if (!chatId.isEmpty() && !chatId.equals("__notices__"))
              data.put("messages", Client.api("messages", Client.obj(
                "chat", chatId)));
            data.put("calls", Client.api("call-poll", Client.obj()));
          } finally {
            // Clear the in-flight flag even when a request fails.
            runOnUiThread(() -> polling = false);
          }
          return data;
        }, (Object result) -> {
          JSONObject data = (JSONObject) result;
          // A sign-out or a new sign-in since the poll started bumped the generation: the result
          // belongs to that old session.
          if (generation != startupGeneration) return;
          // Attention is applied only if no local change has bumped the epoch since the poll
          // started.
          if (epoch == attentionEpoch)
            applyAttention(data.getJSONObject("attention"));
          // Messages, or the notices feed, are applied only while the conversation captured at
          // poll time is still open.
          if ((page.equals("chat") || page.equals("notices")) && chatId.equals(
            chat == null ? "" : chat.optString("id"))) {
            if (isNotice()) renderNotices(notices);
            else if (chat != null && data.has("messages"))
              renderMessages(data.getJSONArray("messages"), false);
          }
          JSONArray values = data.getJSONArray("calls");
          for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.getJSONObject(index);
            // Opens the call screen for the first call that is ringing for this user and was not
            // already started here or shown by CallActivity; lastCall keeps a ringing call from
            // reopening on every poll.
            if (item.optLong("callee") == me.optLong("id")
              && item.optString("status").equals("ringing")
              && !item.optString("id").equals(lastCall)
              && !item.optString("id").equals(CallActivity.shownCall)) {
              lastCall = item.optString("id");
              startActivity(new Intent(MainActivity.this, CallActivity.class)
                .putExtra("call", lastCall).putExtra("caller_name",
                item.optString("nickname", "HeyHello"))
                .putExtra("kind", item.optString("kind"))
                .putExtra("incoming", true));
              break;
            }
          }
        });
      }
      handler.postDelayed(this, 2200);
    }
  };
  /**
   * Id of the last incoming call opened by the tick.
   */
  String lastCall = "";

  /**
   * Rebuilds the message list from either the newest page or an older page, merging it with the
   * messages already loaded, and restores the scroll position through the viewport.
   */
  void renderMessages(JSONArray values, boolean older) throws Exception {
    if (chatList == null || chat == null || isNotice()) return;
    // An unchanged newest page only needs a read check.
    if (!older && values.toString().equals(signature)) {
      markVisibleRead();
      return;
    }
    // At the bottom means within 100 dp of the end, measured before the views are replaced.
    boolean wasAtBottom = chatList.getHeight() - scroller.getScrollY()
      - scroller.getHeight() < dp(100);
    // An empty signature marks the first draw after open(), which then jumps to the newest
    // message.
    boolean firstRender = signature.isEmpty();
    int previousHeight = chatList.getHeight();
    int previousTop = scroller.getScrollY();
    if (older && viewport != null)
      viewport.preserveOlder(previousHeight, previousTop);
    // Keep the reading position unless the list was at the bottom.
    if (!older && historyLoaded && !wasAtBottom && viewport != null)
      viewport.preservePosition();
    signature = values.toString();
    if (!older && historyLoaded && values.length() > 0) {
      // Keep already loaded older messages in front of the newest page.
      JSONArray merged = new JSONArray();
      // Example: with loaded times 10, 20, 30 and 40 and a newest page starting at 30, the
      // messages at 10 and 20 are kept and the page is appended after them. A message with the
      // same time as the page's first one stays only if its id sorts before that one.
      long pageStart = values.optJSONObject(0).optLong("time");
      String pageStartId = values.optJSONObject(0).optString("id");
      for (int index = 0; index < messages.length(); index++) {
        JSONObject message = messages.optJSONObject(index);
        if (message.optLong("time") < pageStart
          || (message.optLong("time") == pageStart
          && message.optString("id").compareTo(pageStartId) < 0))
          merged.put(message);
      }
      for (int index = 0; index < values.length(); index++)
        merged.put(values.getJSONObject(index));
      values = merged;
    }
    if (older) {
      JSONArray merged = new JSONArray();
      Set<String> seen = new HashSet<>();
      // The older page comes first; known messages follow unless their id
      // was already in that page.
      for (int index = 0; index < values.length(); index++) {
        JSONObject item = values.getJSONObject(index);
        merged.put(item);
        seen.add(item.optString("id"));
      }
      // Example: an older page with ids a, b, c and loaded ids c, d gives a, b, c, d; for the
      // duplicate c, the copy from the older page is kept.
      for (int index = 0; index < messages.length(); index++) {
        JSONObject item = messages.getJSONObject(index);
        if (seen.add(item.optString("id"))) merged.put(item);
      }
      values = merged;
    }
    // A first newest page of fewer than 100 messages holds the whole history, so pulling for more
    // is closed.
    if (firstRender && !older && scroller instanceof HistoryScrollView)
      ((HistoryScrollView) scroller).complete(values.length() < 100);
    messages = values;
    // oldest is the first message's time and drives the next older request; 0 means there is
    // nothing to load.
    oldest = values.length() > 0 ? values.getJSONObject(0).optLong("time") : 0;
    chatList.removeAllViews();
    // Bubbles are capped at 82% of the width inside the 14 dp side padding, or at 320 dp. At 1080
    // px and density 3: 1080 - 84 = 996, 82% of that is 816, and dp(320) is 960, so the cap is
    // 816.
    int screenWidth = getResources().getDisplayMetrics().widthPixels - dp(28);
    int bubbleMax = Math.min(dp(320), (int) (screenWidth * 0.82));
    for (int index = 0; index < values.length(); index++) {
      View row = messageRow(values.getJSONObject(index), bubbleMax);
      // The tag carries the message id, so a row can be found by its message.
      row.setTag("message:" + values.getJSONObject(index).optString("id"));
      chatList.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }
    if (viewport != null) {
      // The first newest page jumps to the latest message; every other render lets the viewport
      // settle on the position preserved above.
      if (firstRender && !older) viewport.latest();
      else viewport.settle();
    }
  }

  /**
   * Builds one message row. A system message becomes a centred pill; every other message gets a
   * bubble aligned by sender, with content chosen by type, a time stamp and a long-press menu.
   */
  View messageRow(JSONObject value, int bubbleMax) {
    boolean mine = value.optLong("sender") == me.optLong("id");
    String type = value.optString("type");
    LinearLayout row = column();
    row.setPadding(0, dp(4), 0, dp(4));
    row.setGravity(mine ? Gravity.END : Gravity.START);
    if (type.equals("system")) {
      TextView pill = text(I18n.system(this, value.optString("text")), 11, MUTED);
      pill.setGravity(Gravity.CENTER);
      pill.setPadding(dp(12), dp(5), dp(12), dp(5));
      pill.setBackground(shape(0xffe4eefb, 12));
      row.setGravity(Gravity.CENTER);
      row.addView(pill, new LinearLayout.LayoutParams(-2, -2));
      return row;
    }
    LinearLayout bubble = column();
    bubble.setTag(mine ? "outgoing-bubble" : "incoming-bubble");
    bubble.setPadding(dp(12), dp(9), dp(12), dp(7));
    GradientDrawable background = shape(type.equals("packet") ? 0xffffedc4
      : mine ? 0xffd7e8ff : Color.WHITE, 16);
    float radius = dp(16), tail = dp(5);
    // Corner radii run top-left, top-right, bottom-right, bottom-left, so own messages get the
    // small tail at the bottom right and others at the bottom left.
    if (mine) background.setCornerRadii(new float[]{radius, radius, radius, radius, tail, tail, radius, radius});
    else background.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, tail, tail});
    bubble.setBackground(background);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.gravity = mine ? Gravity.END : Gravity.START;
    // In groups, other members' messages with a positive sender get the sender's avatar beside the
    // bubble, and the bubble width cap shrinks by 42 dp: a 34 dp avatar plus an 8 dp margin.
    if (!mine && chat.optString("kind").equals("group") && value.optLong("sender") > 0) {
      LinearLayout line = row();
      line.setGravity(Gravity.BOTTOM);
      View senderAvatar = avatar(value.optString("nickname"), false, 34, value.optString("sender_avatar"));
      senderAvatar.setTag("group-message-avatar");
      senderAvatar.setContentDescription(value.optString("nickname"));
      LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(34), dp(34));
      avatarParams.setMargins(0, 0, dp(8), dp(2));
      line.addView(senderAvatar, avatarParams);
      line.addView(bubble, params);
      row.addView(line, new LinearLayout.LayoutParams(-2, -2));
      bubbleMax -= dp(42);
    } else {
      row.addView(bubble, params);
    }
    if (!mine && chat.optString("kind").equals("group")) {
      TextView name = text(value.optString("nickname"), 12, BLUE);
      name.setPadding(0, 0, 0, dp(5));
      bubble.addView(name, new LinearLayout.LayoutParams(-2, -2));
    }
    if (!value.optString("reply").isEmpty()) {
      TextView quote = text("↪ " + getString(R.string.ui_reply), 12, BLUE);
      quote.setPadding(0, 0, 0, dp(6));
      bubble.addView(quote, new LinearLayout.LayoutParams(-2, -2));
    }
    TextView body = text(type.equals("deleted")
        ? getString(R.string.ui_deleted_message)
        : type.equals("system") ? I18n.system(this, value.optString("text")) : value.optString("text"),
      15, INK);
    // 24 dp of the width goes to the bubble's side padding.
    body.setMaxWidth(bubbleMax - dp(24));
    body.setLineSpacing(dp(2), 1);
    // Images use a PhotoBubble at most 320 dp wide with a tight 2 dp padding; a cached preview
    // shows at once, otherwise it loads on the pool.
    if (type.equals("image") && !value.optString("file").isEmpty()) {
      bubble.setPadding(dp(2), dp(2), dp(2), dp(2));
      int imageWidth = Math.min(dp(320), bubbleMax);
      PhotoBubble image = new PhotoBubble(this, imageWidth);
      image.setContentDescription(getString(R.string.ui_view_original));
      bubble.addView(image, new LinearLayout.LayoutParams(imageWidth, dp(200)));
      image.setOnClickListener(ignored -> viewPhoto(value));
      image.setOnLongClickListener(ignored -> {
        messageMenu(value);
        return true;
      });
      Bitmap cached = AttachmentPreview.cached(value.optString("file"),
        imageWidth, dp(420));
      if (cached != null) image.bitmap(cached);
      else pool.execute(() -> {
        Bitmap loaded = AttachmentPreview.load(this, value.optString("file"),
          imageWidth, dp(420));
        runOnUiThread(() -> {
          // A row that a later rebuild has detached is skipped.
          if (isDestroyed() || !image.isAttachedToWindow()) return;
          if (loaded != null) {
            // When the viewport is not following the newest messages, the position is saved before
            // the image changes the row's height.
            if (viewport != null && !viewport.following) viewport.preservePosition();
            image.bitmap(loaded);
          } else {
            image.setVisibility(View.GONE);
            body.setText(getString(R.string.ui_image_tap_to_open));
            bubble.addView(body, 0, new LinearLayout.LayoutParams(-2, -2));
          }
        });
      });
    } else if (type.equals("audio")) {
      VoiceMessage voice = new VoiceMessage(this, value);
      voice.setTag("voice-message");
      // The voice width is capped at 260 dp and by the bubble's width.
      int voiceWidth = Math.min(bubbleMax - dp(24), dp(260));
      bubble.addView(voice, new LinearLayout.LayoutParams(voiceWidth, -2));
    } else if (type.equals("file") || type.equals("video")) {
      LinearLayout file = row();
      UiIcon icon = new UiIcon(this, type.equals("video") ? "video" : type.equals("audio") ? "play" : "file", BLUE);
      file.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(36)));
      LinearLayout meta = column();
      meta.setPadding(dp(9), 0, 0, 0);
      // The name gets 68 dp less than the bubble, leaving room for the 32 dp icon and the padding.
      body.setMaxWidth(bubbleMax - dp(68));
      body.setTypeface(null, Typeface.BOLD);
      meta.addView(body, new LinearLayout.LayoutParams(-2, -2));
      TextView hint = text(type.equals("audio")
          ? getString(R.string.ui_tap_to_play_audio)
          : type.equals("video")
          ? getString(R.string.ui_tap_to_play_video)
          : getString(R.string.ui_tap_to_open_file), 11, MUTED);
      hint.setPadding(0, dp(5), 0, 0);
      meta.addView(hint, new LinearLayout.LayoutParams(-2, -2));
      file.addView(meta, new LinearLayout.LayoutParams(-2, -2));
      bubble.addView(file, new LinearLayout.LayoutParams(-2, -2));
    } else {
      if (type.equals("call")) {
        body.setText(I18n.call(this, value));
        Drawable phone = UiIcon.drawable(this, value.optString("call_kind").equals("video")
          ? "video" : "phone", BLUE);
        phone.setBounds(0, 0, dp(22), dp(22));
        body.setCompoundDrawablesRelative(phone, null, null, null);
        body.setCompoundDrawablePadding(dp(10));
      }
      if (type.equals("packet")) body.setText(getString(R.string.ui_red_packet_ntap_for_details));
      if (type.equals("text")) {
        // Emoji-only messages are shown larger.
        if (EmojiMessages.only(value.optString("text"))) body.setTextSize(32);
        linkify(body);
      }
      bubble.addView(body, new LinearLayout.LayoutParams(-2, -2));
    }
    // The stamp is the send time, preceded by the edit time for edited messages and by a forwarded
    // marker when the message has a root.
    String stamp = DateFormat.format("HH:mm", value.optLong("time")).toString();
    if (value.has("edited")) stamp = getString(R.string.ui_edited) + DateFormat.format("MM-dd HH:mm",
      value.optLong("edited")) + " · " + stamp;
    if (!value.optString("root").isEmpty()) stamp = getString(R.string.ui_forwarded_prefix) + stamp;
    TextView time = text(stamp, 10, 0xff879bb9);
    time.setTag("message-time");
    time.setPadding(dp(12), dp(3), dp(3), 0);
    time.setMaxWidth(bubbleMax - dp(8));
    time.setGravity(Gravity.END);
    LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
    timeParams.gravity = Gravity.END;
    // Images put the stamp inside the photo, unedited text lets InlineTimestamp place it beside
    // the text, and every other case adds it below.
    if (type.equals("image") && bubble.findViewWithTag("photo-bubble") != null)
      ((PhotoBubble) bubble.findViewWithTag("photo-bubble")).time.setText(stamp);
    else if (type.equals("text") && !value.has("edited"))
      InlineTimestamp.attach(bubble, body, time, getResources().getDisplayMetrics().density);
    else bubble.addView(time, timeParams);
    bubble.setOnLongClickListener(ignored -> {
      messageMenu(value);
      return true;
    });
    body.setOnLongClickListener(ignored -> {
      messageMenu(value);
      return true;
    });
    // Text bubbles get no tap action. For other types a tap acts by type: packet details, the
    // photo viewer, a voice toggle, a download when a file is attached, or the menu otherwise.
    if (!type.equals("text")) {
      View.OnClickListener open = ignored -> {
        if (type.equals("packet")) packetDetails(value.optString("id"));
        else if (type.equals("image")) viewPhoto(value);
        else if (type.equals("audio")) {
          View voice = bubble.findViewWithTag("voice-message");
          if (voice instanceof VoiceMessage) ((VoiceMessage) voice).toggle();
        } else if (!value.optString("file").isEmpty()) download(value);
        else messageMenu(value);
      };
      bubble.setOnClickListener(open);
      body.setOnClickListener(open);
    }
    return row;
  }

  void linkify(TextView body) {
    MessageLinks.apply(body);
  }

  /**
   * Builds the long-press menu. The first four entries are always present; delete-for-everyone is
   * added for own messages or when the chat role is not member, edit for own text, and report for
   * other senders' messages that are not deleted.
   */
  void messageMenu(JSONObject value) {
    ArrayList<String> labels = new ArrayList<>();
    labels.add(
      getString(R.string.ui_reply));
    labels.add(getString(R.string.ui_read_by));
    labels.add(getString(R.string.ui_forward));
    labels.add(getString(R.string.ui_delete_for_me));
    boolean mine = value.optLong("sender") == me.optLong("id");
    if (mine || !chat.optString("role", "member").equals("member"))
      labels.add(
        getString(R.string.ui_delete_for_everyone));
    boolean textMessage = mine && value.optString("type").equals("text");
    if (textMessage)
      labels.add(getString(R.string.ui_edit_text));
    if (!mine && value.optLong("sender") > 0
      && !value.optString("type").equals("deleted"))
      labels.add(getString(R.string.ui_report_message));
    // Positions of the optional entries, or -1 when absent.
    int reportIndex = labels.indexOf(getString(R.string.ui_report_message));
    int editIndex = labels.indexOf(getString(R.string.ui_edit_text));
    // Entries are matched by position. For an own text message the list is reply, read by,
    // forward, delete for me, delete for everyone, edit: 5 edits and 4 falls through to the final
    // delete-for-everyone branch. For others' messages as a plain member, report sits at 4.
    new UiDialogs.Builder(this).setItems(labels.toArray(new String[0]),
      (ignored, which) -> {
        // Forwarding sends the original id as forward to the picked chat, with no text of its own;
        // deletes and edits reload the messages after success.
        String id = value.optString("id");
        if (which == reportIndex)
          new ReportPages(this).submit(value.optLong("sender"), id);
        else if (which == 0) {
          // The reply is only stored and shown in the hint; the next sent message carries it.
          reply = id;
          input.setHint("↪ " + value.optString("text"));
          input.requestFocus();
        } else if (which == 1) call("readers", Client.obj("id", id), (Object result) ->
          listDialog(getString(R.string.ui_read_by), (JSONArray) result,
            "nickname", null));
        else if (which == 2) call("chats", Client.obj(), (Object loaded) ->
          listDialog(getString(R.string.ui_forward_to), (JSONArray) loaded,
            "display_title", target -> call("send", Client.obj("id", uuid(),
              "chat", target.optString("id"), "type", "text",
              "forward", id), (Object done) -> toast(getString(
                R.string.ui_forwarded)))));
        else if (which == 3) call("delete", Client.obj("id", id, "all", false),
          (Object result) -> refreshMessages());
        else if (textMessage && which == editIndex)
          ask(getString(R.string.ui_edit_text), value.optString("text"),
            text -> call("edit", Client.obj("id", id, "text", text),
              (Object result) -> refreshMessages()));
        else new UiDialogs.Builder(this)
          .setMessage(getString(R.string.ui_delete_for_everyone_confirm))
          .setPositiveButton(R.string.ui_ok, (confirm, ignore) ->
            call("delete", Client.obj("id", id, "all", true),
              (Object result) -> refreshMessages())).setNegativeButton(
            getString(R.string.ui_cancel), null).show();
      }).show();
  }

  void attachmentMenu() {
    AttachmentSheet.show(this);
  }

  /**
   * Camera capture for an avatar. The chat id (empty for the user's own avatar) goes into both
   * avatarChat and cameraChat, and cameraAvatar sends the result through cropping.
   */
  void captureAvatar(String chatId) {
    cameraAvatar = true;
    avatarChat = chatId;
    cameraChat = chatId;
    requestPhotoCamera();
  }

  /**
   * Camera capture for the open chat; with no chat open nothing happens.
   */
  void capturePhoto() {
    if (chat == null) return;
    cameraAvatar = false;
    cameraChat = chat.optString("id");
    requestPhotoCamera();
  }

  /**
   * Without camera permission, request code 46 returns through onRequestPermissionsResult, which
   * launches the camera once permission is granted.
   */
  void requestPhotoCamera() {
    if (checkSelfPermission(Manifest.permission.CAMERA)
      != PackageManager.PERMISSION_GRANTED)
      requestPermissions(new String[]{Manifest.permission.CAMERA}, 46);
    else launchCamera();
  }

  /**
   * Creates a temporary file and asks a camera app to write into it. cameraUri is saved with the
   * instance state, so the result survives recreation; any failure, including a missing camera
   * app, shows a toast.
   */
  void launchCamera() {
    try {
      // The camera writes the full image into an app-private file.
      cameraUri = PhotoFiles.uri(File.createTempFile("hh-camera-", ".jpg",
        PhotoFiles.directory(this)));
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
          | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      // The grant is also passed through ClipData.
      intent.setClipData(ClipData.newRawUri("photo", cameraUri));
      startActivityForResult(intent, 46);
    } catch (Exception ignored) {
      toast(getString(R.string.ui_photo_unavailable));
    }
  }

  void viewPhoto(JSONObject value) {
    startActivity(new Intent(this, PhotoActivity.class)
      .putExtra("file", value.optString("file")));
  }

  /**
   * Routes results by request code: 46 camera, 44 picked avatar, 45 cropped avatar, 42 picked
   * attachment and 43 edited photo.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 46) {
      // A successful capture goes to PhotoActivity for editing; it returns under 45 when cropping
      // an avatar and under 43 for a chat photo.
      if (result == RESULT_OK && cameraUri != null) startActivityForResult(
        new Intent(this, PhotoActivity.class).setData(cameraUri)
          .putExtra("chat", cameraChat).putExtra("crop", cameraAvatar),
        cameraAvatar ? 45 : 43);
      else if (cameraUri != null)
        // Remove the unused capture file.
        new File(PhotoFiles.directory(this), cameraUri.getLastPathSegment())
          .delete();
      return;
    }
    // Every other code needs an OK result with data; anything else is dropped.
    if (result != RESULT_OK || data == null || data.getData() == null) return;
    if (request == 44) {
      Uri source = data.getData();
      try {
        getContentResolver().takePersistableUriPermission(source,
          Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (SecurityException ignored) {
        // Not every provider offers a persistable grant.
      }
      startActivityForResult(new Intent(this, PhotoActivity.class)
        .setData(source).putExtra("crop", true).putExtra("chat",
        avatarChat), 45);
    } else if (request == 45) {
      // An empty target means the user's own avatar.
      String avatarTarget = data.getStringExtra("chat") == null
        ? "" : data.getStringExtra("chat");
      saveAvatar(data.getData(), avatarTarget);
    } else if (request == 42 && chat != null) {
      Uri uri = data.getData();
      // The chat id is captured now, so the attachment goes to this chat even if another chat
      // opens later.
      final String attachmentChatId = chat.optString("id");
      try {
        getContentResolver().takePersistableUriPermission(uri,
          Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (SecurityException ignored) {
        // Not every provider offers a persistable grant.
      }
      // The MIME type is read on the pool; images go to the editor first, and other files upload
      // directly.
      task(() -> PhotoFiles.mime(this, uri), typeValue -> {
        String mime = typeValue.toString();
        if (mime.startsWith("image/")) startActivityForResult(
          new Intent(this, PhotoActivity.class).setData(uri)
            .putExtra("chat", attachmentChatId)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 43);
        else uploadAttachment(uri, attachmentChatId);
      });
    } else if (request == 43) {
      // The edited photo returns with its chat id; without one, nothing is uploaded.
      String attachmentChatId = data.getStringExtra("chat");
      if (attachmentChatId != null && !attachmentChatId.isEmpty())
        uploadAttachment(data.getData(), attachmentChatId);
    }
  }

  /**
   * New voice send: a fresh client id and the current reply, both kept fixed across retries.
   */
  void uploadVoice(Uri uri, String id, JSONObject voice) {
    uploadVoice(uri, id, voice, uuid(), reply);
  }

  void uploadVoice(Uri uri, String id,
    JSONObject voice, String client, String replyId) {
    callRecoverableVoice(uri, id, voice, client, replyId);
  }

  /**
   * Uploads the recorded file and sends it as an audio message. On success the local recording is
   * deleted and, if its chat is still open, the reply is cleared and the list refreshed. On
   * failure a dialog offers a retry with the same client id and reply, or a cancel that deletes
   * the file.
   */
  void callRecoverableVoice(Uri uri, String id,
    JSONObject voice, String client, String replyId) {
    pool.execute(() -> {
      try {
        String file = Client.upload(this, uri).getString("id");
        Client.api("send", Client.obj("id", client,
          "chat", id, "type", "audio", "file", file, "voice", voice,
          "reply", replyId));
        runOnUiThread(() -> {
          // The file is deleted before the destroyed check, so it is removed even if the screen is
          // gone.
          new File(PhotoFiles.directory(this), uri.getLastPathSegment())
            .delete();
          if (isDestroyed() || chat == null || !id.equals(chat.optString("id")))
            return;
          reply = "";
          if (viewport != null) viewport.latest();
          refreshMessages();
        });
      } catch (Exception ignored) {
        runOnUiThread(() -> {
          if (isDestroyed()) return;
          new UiDialogs.Builder(this).setMessage(getString(
            R.string.ui_please_try_again_later)).setPositiveButton(
            getString(R.string.ui_send), (dialog, which) ->
              uploadVoice(uri, id, voice, client, replyId)).setNegativeButton(
            getString(R.string.ui_cancel), (dialog, which) ->
              new File(PhotoFiles.directory(this), uri.getLastPathSegment())
                .delete()).show();
        });
      }
    });
  }

  /**
   * Uploads a file and sends it with a type taken from the MIME type the server returns:
   * "video/mp4" gives video, "image/png" gives image, and "application/pdf" gives file.
   */
  void uploadAttachment(Uri uri, String id) {
    toast(getString(R.string.ui_uploading));
    task(() -> {
      try {
        JSONObject uploaded = Client.upload(this, uri);
        String mime = uploaded.optString("mime");
        String type = mime.startsWith("image/") ? "image"
          : mime.startsWith("video/") ? "video"
          : mime.startsWith("audio/") ? "audio" : "file";
        return Client.api("send", Client.obj("id", uuid(), "chat", id,
          "type", type, "file", uploaded.getString("id")));
      } finally {
        // Always remove the edited local copy.
        PhotoFiles.removeEdited(this, uri);
      }
    }, result -> {
      // Refreshes only if the same chat is still open.
      if (chat == null || !id.equals(chat.optString("id"))) return;
      if (viewport != null) viewport.latest();
      refreshMessages();
    });
  }

  /**
   * Downloads an attachment into the cache and offers apps to open it through a content URI; any
   * status other than 200 is an error.
   */
  void download(JSONObject value) {
    toast(getString(R.string.ui_downloading));
    task(() -> {
      HttpURLConnection connection = Client.connection(
        "/api/files/" + value.optString("file"));
      if (connection.getResponseCode() != 200)
        throw new Exception("File unavailable");
      File directory = new File(getCacheDir(), "attachments");
      directory.mkdirs();
      // The display name keeps only letters, digits, dot, underscore, space and hyphen: "a/b?.pdf"
      // becomes "a_b_.pdf". The file id prefix keeps names unique.
      String filename = value.optString("text", "attachment")
        .replaceAll("[^\\p{L}\\p{N}._ -]", "_");
      File output = new File(directory, value.optString("file") + "_" + filename);
      try (InputStream input = connection.getInputStream();
        FileOutputStream writer = new FileOutputStream(output)) {
        byte[] buffer = new byte[16 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1)
          writer.write(buffer, 0, count);
      }
      connection.disconnect();
      return output;
    }, result -> {
      File source = (File) result;
      // The cached file is exposed by name under the attachments authority, and the viewer gets a
      // read grant; an unknown extension falls back to application/octet-stream.
      Uri shared = Uri.parse("content://im.heyhello.attachments/" + Uri.encode(
        source.getName()));
      String extension = MimeTypeMap.getFileExtensionFromUrl(source.getName());
      String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
        extension);
      startActivity(Intent.createChooser(
        new Intent(Intent.ACTION_VIEW).setDataAndType(shared,
          type == null ? "application/octet-stream" : type)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        getString(R.string.ui_open_attachment)));
    });
  }

  /**
   * Conversation options: 0 auto-delete, 1 clear history, 2 remove conversation history, and, for
   * groups, a fourth entry that opens group settings.
   */
  void chatMenu() {
    ArrayList<String> items = new ArrayList<>(Arrays.asList(
      getString(
        R.string.ui_auto_delete),
      getString(R.string.ui_clear_history), getString(
        R.string.ui_remove_conversation_history)));
    if (chat.optString("kind").equals("group")) items.add(getString(R.string.ui_group_members_settings));
    new UiDialogs.Builder(this).setItems(
      items.toArray(new String[0]), (ignored, which) -> {
        // Auto-delete choices come from the auto_options config in the me response, with the
        // built-in list as fallback. "0," is put in front, so the first option is zero; each value
        // is labelled by I18n.duration and sent as seconds.
        if (which == 0) call("me", Client.obj(), (Object result) -> {
          JSONArray values = ((JSONObject) result).getJSONArray("config");
          String options = "86400,604800,2592000";
          for (int index = 0; index < values.length(); index++)
            if (values.getJSONObject(index).getString("name")
              .equals("auto_options"))
              options = values.getJSONObject(index).getString("value");
          String[] parts = ("0," + options).split(",");
          String[] labels = new String[parts.length];
          for (int index = 0; index < parts.length; index++)
            labels[index] = I18n.duration(this, Long.parseLong(parts[index]));
          new UiDialogs.Builder(this).setItems(labels,
            (dialog, selected) -> call("expiry",
              Client.obj("chat", chat.optString("id"), "seconds",
                Long.parseLong(parts[selected])), (Object done) -> refreshMessages())).
            show();
        });
        else if (which == 1 || which == 2) new UiDialogs.Builder(this)
          .setMessage(getString(
            R.string.ui_clear_your_cloud_history_across_devices))
          .setPositiveButton(R.string.ui_ok, (confirm, confirmed) ->
            call("clear", Client.obj("chat", chat.optString("id"), "remove",
              which == 2), (Object result) -> {
                // Removing the conversation returns to the chat list; clearing only reloads the
                // messages.
                if (which == 2)
                  home("chats");
                else
                  refreshMessages();
              })).setNegativeButton(
            getString(R.string.ui_cancel), null).show();
        else group();
      }).show();
  }

  void group() {
    new GroupFlow(this).settings(chat);
  }

  /**
   * Rounded settings card added to content with 16 dp side and bottom margins; clipping to the
   * outline keeps rows inside the corners.
   */
  LinearLayout settingsGroup(int background) {
    LinearLayout group = column();
    group.setBackground(shape(background, 14));
    group.setClipToOutline(true);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.setMargins(dp(16), 0, dp(16), dp(16));
    content.addView(group, params);
    return group;
  }

  /**
   * Draws settings from the loaded user at once, then reloads the user and redraws if the same
   * settings screen is still shown.
   */
  void settings() {
    if (!page.equals("home") || !tab.equals("settings")) return;
    renderSettings();
    int generation = screenGeneration;
    call("me", Client.obj(), (Object result) -> {
      if (screenGeneration != generation || !page.equals("home")
        || !tab.equals("settings")) return;
      me = ((JSONObject) result).getJSONObject("user");
      renderSettings();
    });
  }

  void renderSettings() {
    if (me == null) return;
    // The signature includes the user data and the language, so a redraw happens only when one of
    // them changed.
    String signatureValue = "settings:" + me.toString() + lang;
    if (signatureValue.equals(signature)) return;
    signature = signatureValue;
    content.removeAllViews();
    content.setBackgroundColor(BG);
    LinearLayout profile = row();
    profile.setPadding(dp(20), dp(12), dp(20), dp(22));
    profile.setBackgroundColor(Color.WHITE);
    View largeAvatar = avatar(me.optString("nickname"), false, 64,
      me.optString("avatar"));
    largeAvatar.setContentDescription(getString(
      R.string.ui_change_avatar));
    largeAvatar.setOnClickListener(ignored -> pickAvatar(""));
    profile.addView(largeAvatar, new LinearLayout.LayoutParams(dp(64), dp(64)));
    LinearLayout names = column();
    names.setPadding(dp(16), 0, 0, 0);
    TextView name = text(me.optString("nickname"), 21, INK);
    name.setTypeface(null, Typeface.BOLD);
    names.addView(name, new LinearLayout.LayoutParams(-2, -2));
    TextView account = text("@" + me.optString("account"), 14, MUTED);
    account.setPadding(0, dp(5), 0, 0);
    names.addView(account, new LinearLayout.LayoutParams(-2, -2));
    TextView invite = text(getString(R.string.ui_invitation_code) + ": "
      + me.optString("invite") + "  ⧉", 13, BLUE);
    invite.setTag("profile-invitation");
    invite.setPadding(0, dp(7), 0, dp(4));
    invite.setOnClickListener(ignored -> {
      ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText(getString(
          R.string.ui_invitation_code), me.optString("invite")));
      toast(getString(R.string.ui_copied));
    });
    names.addView(invite, new LinearLayout.LayoutParams(-2, -2));
    profile.addView(names, new LinearLayout.LayoutParams(0, -2, 1));
    profile.addView(new UiIcon(this, "next", MUTED),
      new LinearLayout.LayoutParams(dp(16), dp(16)));
    // Tapping the profile asks for a nickname, saves it together with the current language, and
    // then reloads settings.
    profile.setOnClickListener(ignored -> ask(getString(R.string.ui_nickname),
      me.optString("nickname"),
      nick -> call("profile", Client.obj("nickname", nick, "lang", lang),
        (Object result) -> settings())));
    content.addView(profile, new LinearLayout.LayoutParams(-1, -2));
    content.addView(setting("contacts",
      getString(R.string.ui_change_avatar),
      "", () -> pickAvatar("")));
    space(content, 16);
    LinearLayout balance = settingsGroup(0xfffff5dc);
    // The balance is formatted with grouping for the current locale.
    View points = setting("points",
      getString(R.string.ui_my_points), NumberFormat.getIntegerInstance(I18n.locale(this)).format(me.optLong(
        "balance")), this::showLedger);
    points.setBackgroundColor(Color.TRANSPARENT);
    balance.addView(points);
    LinearLayout security = settingsGroup(Color.WHITE);
    security.addView(setting("shield", getString(
      R.string.ui_account_security), "",
      () -> new AccountPages(this).security()));
    divider(security, 52);
    security.addView(setting("device", getString(
      R.string.ui_devices), "", this::devices));
    LinearLayout calls = settingsGroup(Color.WHITE);
    calls.addView(setting("phone", getString(
      R.string.ui_incoming_call), "", () -> {
        // From API 34 the call entry opens full-screen intent settings, and before that the
        // incoming_calls_v2 channel settings; PushMessagingService.callChannel is called before
        // either opens.
        Intent intent = Build.VERSION.SDK_INT >= 34
          ? new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
            Uri.parse("package:" + getPackageName()))
          : new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, "incoming_calls_v2");
        PushMessagingService.callChannel(this);
        startActivity(intent);
      }));
    divider(calls, 52);
    calls.addView(setting("bell",
      getString(R.string.ui_notifications), "", this::openNotices));
    divider(calls, 52);
    calls.addView(setting("language",
      getString(R.string.ui_language), I18n.displayName(lang), this::language));
    LinearLayout accountGroup = settingsGroup(Color.WHITE);
    accountGroup.addView(setting("user-block", getString(
      R.string.ui_blocked_users), "",
      () -> call("blocks",
        Client.obj(), (Object result) -> listDialog(
        getString(R.string.ui_tap_to_unblock),
        (JSONArray) result, "nickname", user -> call("block",
        Client.obj("id", user.optLong("id"), "value", false),
        (Object done) -> toast(getString(R.string.ui_unblocked)))))));
    divider(accountGroup, 52);
    accountGroup.addView(setting("shield", getString(
      R.string.ui_my_reports), "", () -> new ReportPages(this).mine()));
    divider(accountGroup, 52);
    accountGroup.addView(setting("info", getString(
      R.string.ui_legal_documents), "",
      () -> new ReportPages(this).legal()));
    divider(accountGroup, 52);
    accountGroup.addView(setting("info", getString(
      R.string.ui_about_heyhello), BuildConfig.VERSION_NAME, () -> new UiDialogs.Builder(this)
        .setTitle("HeyHello " + BuildConfig.VERSION_NAME).setMessage(getString(
          R.string.ui_test_build_ninvitation_code)
          + me.optString("invite")).setPositiveButton(
          getString(R.string.ui_close), null).show()));
    LinearLayout session = settingsGroup(Color.WHITE);
    // Sign-out stores an empty token and returns to sign-in only after the server confirms.
    session.addView(setting("logout",
      getString(R.string.ui_sign_out), "", () -> call("logout", Client.obj(),
        (Object result) -> {
          Client.save(this, "");
          me = null;
          login();
        })));
    TextView note = text(getString(R.string.ui_push_deferred_keep_the_app_open_for_testing), 11, MUTED);
    note.setGravity(Gravity.CENTER);
    note.setPadding(dp(20), 0, dp(20), dp(20));
    content.addView(note, new LinearLayout.LayoutParams(-1, -2));
  }

  void showLedger() {
    new AccountPages(this).ledger();
  }

  /**
   * Password change dialog. When forced, the screen is cleared and the dialog cannot be cancelled.
   * The save button is rewired in the show listener so a failed request keeps the dialog open, and
   * success restarts startup.
   */
  void password(boolean force) {
    if (force) base();
    LinearLayout box = column();
    box.setPadding(dp(20), dp(10), dp(20), dp(10));
    EditText old = field(
      getString(R.string.ui_current_temporary_password),
      true);
    EditText password = field(
      getString(R.string.ui_new_password), true);
    box.addView(old);
    box.addView(password);
    AlertDialog dialog = new UiDialogs.Builder(this).setTitle(getString(
      R.string.ui_change_password)).setView(box)
      .setCancelable(!force).setPositiveButton(getString(R.string.ui_save), null)
      .create();
    dialog.setOnShowListener(ignored -> {
      UiDialogs.style(dialog, false);
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
        call("password", Client.obj("old", old.getText().toString(),
          "password", password.getText().toString()),
          (Object result) -> {
            dialog.dismiss();
            start();
          }));
    });
    dialog.show();
  }

  /**
   * Shows the amount, status, sender, receiver and expiry. The claim button appears only for the
   * receiver while the status is pending, and a successful claim reopens the details.
   */
  void packetDetails(String id) {
    call("packet-details", Client.obj("id", id), (Object result) -> {
      JSONObject packet = (JSONObject) result;
      String details = packet.optLong("amount") + getString(R.string.ui_points)
        + I18n.packetStatus(this, packet.optString("status")) + "\n"
        + packet.optString("sender_account") + " → "
        + packet.optString("receiver_account")
        + "\n" + getString(
        R.string.ui_expires) + java.text.DateFormat
          .getDateTimeInstance(java.text.DateFormat.MEDIUM,
            java.text.DateFormat.SHORT, I18n.locale(this))
          .format(new Date(packet.optLong("expires")));
      AlertDialog.Builder builder = new UiDialogs.Builder(this)
        .setTitle(R.string.ui_red_packet).setMessage(details)
        .setNegativeButton(R.string.ui_close, null);
      if (packet.optLong("receiver") == me.optLong("id") && packet.optString("status").equals("pending"))
        builder.setPositiveButton(R.string.ui_claim, (ignored, which) -> call("packet-claim", Client.obj(
          "id", id), (Object claimed) -> {
            toast(getString(R.string.ui_claimed));
            packetDetails(id);
          }));
      builder.show();
    });
  }

  void devices() {
    new AccountPages(this).devices();
  }

  /**
   * Language picker: entry 0 follows the system and removes the stored choice, and entry n stores
   * I18n.CODES[n - 1]. The activity is then recreated so the new language applies.
   */
  void language() {
    String[] names = new String[I18n.NAMES.length + 1];
    names[0] = getString(
      R.string.ui_follow_system);
    System.arraycopy(I18n.NAMES, 0, names, 1, I18n.NAMES.length);
    String selected = getSharedPreferences("prefs", MODE_PRIVATE)
      .getString("language", "");
    int current = 0;
    // The current choice maps back the same way: a stored code at index 2 preselects entry 3, and
    // with no stored code entry 0 stays selected.
    for (int index = 0; index < I18n.CODES.length; index++)
      if (I18n.CODES[index].equals(selected)) current = index + 1;
    new UiDialogs.Builder(this).setTitle(R.string.ui_language)
      .setSingleChoiceItems(names, current, (dialog, which) -> {
        SharedPreferences.Editor editor = getSharedPreferences("prefs",
          MODE_PRIVATE).edit();
        if (which == 0) editor.remove("language");
        else editor.putString("language", I18n.CODES[which - 1]);
        editor.apply();
        dialog.dismiss();
        recreate();
      }).setNegativeButton(R.string.ui_cancel, null).show();
  }

  /**
   * Sends shared text as a new message to a chat picked from a freshly fetched chat list.
   */
  void forwardText(String text) {
    call("chats", Client.obj(), (Object result) ->
      listDialog(getString(R.string.ui_share_link_to), (JSONArray) result,
        "display_title", target -> call("send", Client.obj("id", uuid(),
          "chat", target.optString("id"), "type", "text", "text", text),
          (Object done) -> toast(getString(R.string.ui_shared)))));
  }

  void toast(String value) {
    Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
  }

  /**
   * When set, it runs before anything else in onBackPressed(); base() clears it for each new
   * screen.
   */
  Runnable pageBack;

  /**
   * Back is handled in order: a page-specific handler, then closing the emoji panel, then search
   * or requests back to contacts, then any chat or the notices feed back to the chat list, and the
   * default otherwise.
   */
  @Override
  public void onBackPressed() {
    if (pageBack != null) {
      pageBack.run();
      return;
    }
    if (emojiPanel != null && emojiPanel.getVisibility() == View.VISIBLE) {
      emojiPanel.setVisibility(View.GONE);
      return;
    }
    if (page.equals("search") || page.equals("requests")) {
      home("contacts");
      return;
    }
    if (chat != null) {
      home("chats");
      return;
    }
    super.onBackPressed();
  }
}
