/*
 * Checks, under Robolectric with the real application and its string resources, the rules the app
 * applies to text: server and local errors, auto-delete system lines, login notices, call
 * summaries, language codes and link detection. Expected values are built from the same resource
 * ids through s, so the assertions follow whatever locale the resources resolve to rather than
 * fixed wording. The language test writes the "language" preference before reading it back. The
 * link test builds a real Activity so that clicking a span records the started browser intent.
 */
package im.heyhello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;
import java.io.IOException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text rules under the jobs: server errors, system/notice/call lines, language, links. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  /**
   * Resources and shared preferences in every test come from this Robolectric application.
   */
  final Application app = RuntimeEnvironment.getApplication();

  /**
   * Formats a resource with arguments the way the app does, so a nested expectation such as
   * s(ui_auto_delete_1_s, s(ui_7_days)) matches its output exactly.
   */
  String s(int id, Object... args) {
    return app.getString(id, args);
  }

  // Jobs 2, 3 and every error toast: the server's "English / 中文" text and local failures.
  @Test public void errorMapsExactEnglishKeyElseGeneric() {
    // Matching is on the exact English half: the hyphen in "5-32" instead of an en dash, or a
    // lowercase "invalid", falls to the generic message, as does any unknown text or an exception
    // with no message.
    assertEquals(s(R.string.ui_invalid_account_or_password), I18n.error(app, "Invalid credentials / 账号或密码错误"));
    assertEquals(s(R.string.ui_please_sign_in_again), I18n.error(app, new Exception("Please log in / 请登录")));
    assertEquals(s(R.string.ui_account_5_32_letters_or_digits), I18n.error(app, "Account: 5–32 letters or digits / 账号：5–32 位字母或数字"));
    assertEquals(s(R.string.ui_password_needs_6_64_characters_with_uppercase_and_lowercase_letters),
      I18n.error(app, "Password needs 6–64 characters, uppercase and lowercase / 密码需 6–64 位"));
    String generic = s(R.string.ui_please_try_again_later);
    assertEquals(generic, I18n.error(app, "Account: 5-32 letters or digits / 账号"));
    assertEquals(generic, I18n.error(app, "invalid credentials / 账号或密码错误"));
    assertEquals(generic, I18n.error(app, "Something new / 新错误"));
    assertEquals(generic, I18n.error(app, new RuntimeException()));
    // The exception type decides before the message: an IOException maps to the connection message
    // even though its text starts with a known key.
    assertEquals(s(R.string.ui_check_your_connection_and_try_again), I18n.error(app, new IOException("Invalid credentials / x")));
    assertEquals(s(R.string.ui_enter_a_positive_whole_number), I18n.error(app, new NumberFormatException("For input string: \"x\"")));
  }

  // Jobs 8 and 17: the auto-delete system line in the chat and the list preview.
  @Test public void systemRewritesAutoDeleteLineOnly() {
    String p = "Auto-delete / 自动删除: ";
    // 604800s is exactly seven days and gets the named label, while 0s and "Off / 关闭" both mean
    // off. 172800s has no named label, so it is shown as a seconds count passed as a long.
    assertEquals(s(R.string.ui_auto_delete_1_s, s(R.string.ui_7_days)), I18n.system(app, p + "604800s"));
    assertEquals(s(R.string.ui_auto_delete_1_s, s(R.string.ui_off)), I18n.system(app, p + "Off / 关闭"));
    assertEquals(s(R.string.ui_auto_delete_1_s, s(R.string.ui_off)), I18n.system(app, p + "0s"));
    assertEquals(s(R.string.ui_auto_delete_1_s, s(R.string.ui_seconds_1_d, 172800L)), I18n.system(app, p + "172800s"));
    // A suffix that is neither a seconds count nor off leaves the line unchanged, as does a line
    // without the auto-delete prefix.
    assertEquals(p + "soon", I18n.system(app, p + "soon"));
    assertEquals("Alice joined", I18n.system(app, "Alice joined"));
  }

  // Job 18: login notices in the feed and the notices row preview.
  @Test public void noticeRewritesNewLoginOnly() {
    assertEquals(s(R.string.ui_new_device_login_1_s, "Pixel 9"), I18n.notice(app, "New login / 新设备登录: Pixel 9"));
    assertEquals("Password changed / 密码已修改", I18n.notice(app, "Password changed / 密码已修改"));
  }

  // Job 8 (call message) and 7 (call preview): status, kind, and mm:ss only when completed.
  @Test public void callLineByStatusAndKind() throws Exception {
    // Each line starts with the kind and " · ". An empty or missing kind counts as audio. Only
    // "completed" appends mm:ss, and minutes do not roll into hours: 3700 seconds gives 3700/60 =
    // 61 and 3700%60 = 40, so "61:40".
    String video = s(R.string.ui_video_call) + " · ", audio = s(R.string.ui_audio_call) + " · ";
    assertEquals(video + s(R.string.ui_call_completed) + " 01:05", call("completed", "video", 65));
    assertEquals(audio + s(R.string.ui_call_completed) + " 61:40", call("completed", "audio", 3700));
    assertEquals(audio + s(R.string.ui_call_declined), call("declined", "", 30));
    assertEquals(video + s(R.string.ui_call_cancelled), call("cancelled", "video", 0));
    assertEquals(audio + s(R.string.ui_call_missed), call("missed", "audio", 0));
    // An unrecognised status such as "busy", and an empty object, both read as a failed
    // connection.
    assertEquals(audio + s(R.string.ui_call_connection_failed), call("busy", "audio", 12));
    assertEquals(audio + s(R.string.ui_call_connection_failed), I18n.call(app, new JSONObject()));
  }

  /**
   * Builds the call message fields I18n.call reads: call_status, call_kind and call_duration.
   */
  String call(String status, String kind, long seconds) throws Exception {
    return I18n.call(app, new JSONObject().put("call_status", status).put("call_kind", kind).put("call_duration", seconds));
  }

  // Job 6: the stored or device language is reduced to one of the app's codes and applied by wrap.
  @Test public void languageNormalizesAndWrapApplies() {
    // The Hant script, or a TW or HK region, yields zh-TW. An explicit Hans script outranks the TW
    // region. An underscore separator is accepted. An unsupported language such as pt falls back
    // to en.
    assertEquals("zh-TW", I18n.normalize("zh-Hant-CN"));
    assertEquals("zh-TW", I18n.normalize("zh_HK"));
    assertEquals("zh-CN", I18n.normalize("zh-SG"));
    assertEquals("zh-CN", I18n.normalize("zh-Hans-TW"));
    assertEquals("en", I18n.normalize("en-GB"));
    assertEquals("en", I18n.normalize("pt-BR"));
    assertEquals("ja", I18n.normalize("ja-JP"));
    // commit writes synchronously, so selected and wrap see "de" at once; the wrapped context's
    // locale carries the stored code.
    app.getSharedPreferences("prefs", 0).edit().putString("language", "de").commit();
    assertEquals("de", I18n.selected(app));
    assertEquals("de", I18n.locale(I18n.wrap(app)).toLanguageTag());
  }

  // Job 19: which text becomes a link and the address the in-app browser is given.
  @Test public void linksCoverWebAddressesOnly() {
    Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
    TextView view = new TextView(chat);
    // The text mixes an email address and an rtsp address, neither of which may be linked, with a
    // scheme-less www address and a parenthesised http address whose brackets and trailing
    // punctuation must stay outside the link.
    view.setText("mail bob@example.com, rtsp://cam.example.com; see www.example.com, then (http://a.org/x)");
    MessageLinks.apply(view);
    Spanned text = (Spanned) view.getText();
    ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
    assertEquals(2, spans.length);
    assertEquals("www.example.com", linked(text, spans[0]));
    assertEquals("http://a.org/x", linked(text, spans[1]));
    // A www address without a scheme opens as https, while an explicit http address is passed
    // unchanged. After the two clicks no further activity has been started.
    spans[0].onClick(view);
    Intent opened = shadowOf(chat).getNextStartedActivity();
    assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("https://www.example.com", opened.getStringExtra("url"));
    spans[1].onClick(view);
    assertEquals("http://a.org/x", shadowOf(chat).getNextStartedActivity().getStringExtra("url"));
    assertNull(shadowOf(chat).getNextStartedActivity());
  }

  /**
   * Returns the exact characters a span covers, so the assertions check its boundaries.
   */
  static String linked(Spanned text, Object span) {
    return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
  }
}
