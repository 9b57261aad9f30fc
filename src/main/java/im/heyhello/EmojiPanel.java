package im.heyhello;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.icu.text.BreakIterator;
import android.text.Editable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Emoji keyboard shown under the chat composer: a row of category tabs ending in a backspace key,
 * above a scrolling grid of the chosen category. A pick goes into the composer at its cursor and is
 * remembered, newest first, for the recent tab.
 */
final class EmojiPanel extends LinearLayout {
  static final String[] KEYS = {"recent", "faces", "hands", "nature", "food", "travel", "symbols"};
  static final String[] ICONS = {"history", "smile", "hand", "leaf", "coffee", "plane", "heart"};
  static final int[] LABELS = {R.string.ui_emoji_recent, R.string.ui_emoji_faces,
    R.string.ui_emoji_hands, R.string.ui_emoji_nature, R.string.ui_emoji_food,
    R.string.ui_emoji_travel, R.string.ui_emoji_symbols};
  /**
   * Emoji of each category separated by single spaces; the recent tab (index 0) reads its list
   * from the preferences instead.
   */
  static final String[] EMOJI = {"",
    "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😋 😛 😜 🤪 😎 🤩 🥳 "
      + "😏 😒 😞 😔 😟 😕 😣 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 😱 🤔 🤗 🤭 🤫 😴 😷 "
      + "🤒 🤢 😵 🤠 😈 👻 💀 🤖 👽 💩",
    "👍 👎 👌 ✌️ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 ☝️ ✋ 🤚 🖐️ 🖖 👋 👏 🙌 👐 🤲 🙏 🤝 "
      + "💪 ✍️ 💅 👊 ✊ 🤛 🤜 👍🏻 👍🏽 👍🏿 👋🏼 🙏🏾 👀 👂 🧠 👶 👧 👦 👩 👨 👵 👴 "
      + "👨‍👩‍👧 🧑‍🤝‍🧑 💁 🙋 🤷 🤦",
    "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🐤 🦆 🦅 🦉 🐺 🐴 "
      + "🦄 🐝 🦋 🐌 🐞 🐢 🐍 🐙 🐠 🐬 🐳 🌵 🌲 🌳 🌴 🌱 🌿 🍀 🍁 🍂 🌷 🌹 🌻 🌸 "
      + "🌞 🌙 ⭐ 🌈 ☀️ ⛅ ☁️ ❄️ 🔥 💧 🌊",
    "🍏 🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🥭 🍍 🥥 🥝 🍅 🥑 🥦 🥕 🌽 🌶️ 🥔 🍞 🥐 "
      + "🧀 🥚 🍳 🥞 🥓 🍔 🍟 🍕 🌭 🥪 🌮 🍜 🍝 🍣 🍱 🍚 🍦 🍰 🎂 🍩 🍪 🍫 🍬 ☕ "
      + "🍵 🍺 🍷 🥤",
    "🚗 🚕 🚙 🚌 🚎 🏎️ 🚓 🚑 🚒 🚚 🚲 🛵 🏍️ 🚂 🚆 🚇 🚊 ✈️ 🛫 🛬 🚁 🚀 🛸 ⛵ "
      + "🚤 🚢 ⚓ 🗺️ 🗽 🗼 🏰 🏯 🏟️ 🎡 🎢 ⛲ 🏖️ 🏝️ 🏔️ ⛺ 🏠 🏡 🏢 🏥 🏦 🏨 🌃 🌉",
    "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 🤎 💔 ❣️ 💕 💞 💓 💗 💖 💘 💝 ✨ 💯 ✅ ❌ ❗ ❓ "
      + "⚠️ 🔔 🎵 🎶 💤 💬 🎉 🎁 🏆 ⚽ 🏀 🎮 🎲 💡 📷 📱 💻 ⏰ 🔒 🔑 1️⃣ 2️⃣ 3️⃣ #️⃣ "
      + "♻️ ☮️ ☯️ 🏳️‍🌈 🇩🇪 🇫🇷 🇯🇵 🇧🇷 🇮🇳 🇺🇳"};
  static final String RECENT_KEY = "emoji_recent";
  static final int RECENT_LIMIT = 32;

  final MainActivity activity;
  final EditText input;
  final FrameLayout[] tabs = new FrameLayout[KEYS.length];
  final ScrollView scroller;
  final GridLayout grid;
  int category;

  /**
   * Opens on the recent tab when something was picked before, otherwise on faces.
   */
  EmojiPanel(MainActivity activity, EditText input) {
    super(activity);
    this.activity = activity;
    this.input = input;
    setOrientation(VERTICAL);
    setBackgroundColor(Color.WHITE);
    activity.divider(this, 0);
    LinearLayout bar = activity.row();
    bar.setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(4));
    for (int index = 0; index < KEYS.length; index++) {
      int chosen = index;
      tabs[index] = new FrameLayout(activity);
      tabs[index].setTag("emoji-tab-" + KEYS[index]);
      tabs[index].setContentDescription(activity.getString(LABELS[index]));
      tabs[index].setOnClickListener(ignored -> show(chosen));
      bar.addView(tabs[index], new LinearLayout.LayoutParams(0, activity.dp(40), 1));
    }
    FrameLayout backspace = new FrameLayout(activity);
    backspace.setTag("emoji-backspace");
    backspace.setContentDescription(activity.getString(R.string.ui_backspace));
    backspace.setBackground(UiDialogs.ripple(activity, Color.TRANSPARENT, 10));
    backspace.addView(new UiIcon(activity, "erase", activity.INK),
      new FrameLayout.LayoutParams(activity.dp(22), activity.dp(22), Gravity.CENTER));
    backspace.setOnClickListener(ignored -> backspace());
    bar.addView(backspace, new LinearLayout.LayoutParams(0, activity.dp(40), 1));
    addView(bar, new LinearLayout.LayoutParams(-1, -2));
    scroller = new ScrollView(activity);
    grid = new GridLayout(activity);
    grid.setColumnCount(8);
    grid.setPadding(activity.dp(6), 0, activity.dp(6), activity.dp(8));
    scroller.addView(grid, new FrameLayout.LayoutParams(-1, -2));
    addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    show(recent().isEmpty() ? 1 : 0);
  }

  /**
   * Marks the tab, tinting its icon blue and the others muted, and fills the grid with its emoji
   * from the top.
   */
  void show(int index) {
    category = index;
    for (int tab = 0; tab < tabs.length; tab++) {
      tabs[tab].removeAllViews();
      tabs[tab].setSelected(tab == index);
      tabs[tab].setBackground(tab == index ? activity.shape(0xffedf3ff, 10)
        : UiDialogs.ripple(activity, Color.TRANSPARENT, 10));
      tabs[tab].addView(new UiIcon(activity, ICONS[tab], tab == index ? activity.BLUE
        : activity.MUTED), new FrameLayout.LayoutParams(activity.dp(22), activity.dp(22),
        Gravity.CENTER));
    }
    grid.removeAllViews();
    List<String> items = index == 0 ? recent() : Arrays.asList(EMOJI[index].split(" "));
    for (String emoji : items) {
      TextView cell = new TextView(activity);
      cell.setText(emoji);
      cell.setTextSize(26);
      // Opaque, so the colour emoji are not drawn faded in the theme's translucent text colour.
      cell.setTextColor(activity.INK);
      cell.setGravity(Gravity.CENTER);
      cell.setTag("emoji-cell");
      cell.setContentDescription(emoji);
      cell.setBackground(UiDialogs.ripple(activity, Color.TRANSPARENT, 10));
      cell.setOnClickListener(ignored -> pick(emoji));
      GridLayout.LayoutParams params = new GridLayout.LayoutParams(
        GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
      params.width = 0;
      params.height = activity.dp(44);
      grid.addView(cell, params);
    }
    scroller.scrollTo(0, 0);
  }

  /**
   * Refills the recent tab when the panel is shown again, since picks reorder it.
   */
  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (changedView == this && visibility == VISIBLE && category == 0) show(0);
  }

  /**
   * Replaces the composer's selection (or inserts at its cursor, or appends when it has none) and
   * puts the cursor after the emoji.
   */
  void pick(String emoji) {
    Editable text = input.getText();
    int start = Math.min(input.getSelectionStart(), input.getSelectionEnd());
    int end = Math.max(input.getSelectionStart(), input.getSelectionEnd());
    if (start < 0) start = end = text.length();
    text.replace(start, end, emoji);
    input.setSelection(start + emoji.length());
    remember(emoji);
  }

  /**
   * Deletes the selection, or else the whole grapheme cluster before the cursor, so a sequence
   * joined by U+200D, a skin tone or a flag goes with one press.
   */
  void backspace() {
    Editable text = input.getText();
    int start = Math.min(input.getSelectionStart(), input.getSelectionEnd());
    int end = Math.max(input.getSelectionStart(), input.getSelectionEnd());
    if (end < 0) start = end = text.length();
    if (start == end) {
      if (end == 0) return;
      BreakIterator clusters = BreakIterator.getCharacterInstance();
      clusters.setText(text.toString());
      start = clusters.preceding(end);
    }
    text.delete(start, end);
    input.setSelection(start);
  }

  /**
   * Recent picks, newest first, saved as lines in the app's "prefs" file.
   */
  List<String> recent() {
    String saved = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
      .getString(RECENT_KEY, "");
    return saved.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(
      saved.split("\n")));
  }

  /**
   * Moves the emoji to the front of the recent list, keeping at most RECENT_LIMIT.
   */
  void remember(String emoji) {
    List<String> items = recent();
    items.remove(emoji);
    items.add(0, emoji);
    SharedPreferences.Editor editor = activity.getSharedPreferences("prefs",
      Context.MODE_PRIVATE).edit();
    editor.putString(RECENT_KEY, String.join("\n", items.subList(0,
      Math.min(RECENT_LIMIT, items.size())))).apply();
  }
}
