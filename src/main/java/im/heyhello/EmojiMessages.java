package im.heyhello;

/**
 * Tells whether a message text consists of emoji only, so the chat can show it large.
 */
final class EmojiMessages {
  private EmojiMessages() {
  }

  /**
   * True when the text holds at least one emoji and nothing else but white space and the parts
   * that join or modify emoji: zero-width joiner, variation selectors, skin tones, the keycap mark
   * and tag characters. Digits, '#' and '*' count only as keycap bases, that is when a variation
   * selector or keycap mark follows them.
   */
  static boolean only(String text) {
    boolean found = false;
    for (int index = 0; index < text.length(); ) {
      int code = text.codePointAt(index);
      index += Character.charCount(code);
      int next = index < text.length() ? text.codePointAt(index) : 0;
      if (Character.isWhitespace(code) || modifier(code)) continue;
      if (!emoji(code) && !((code >= '0' && code <= '9' || code == '#' || code == '*')
        && (next == 0xfe0f || next == 0x20e3))) return false;
      found = true;
    }
    return found;
  }

  /**
   * Joiner, variation selectors, keycap mark, skin tones and tag characters.
   */
  static boolean modifier(int code) {
    return code == 0x200d || code == 0xfe0e || code == 0xfe0f || code == 0x20e3
      || code >= 0x1f3fb && code <= 0x1f3ff || code >= 0xe0020 && code <= 0xe007f;
  }

  /**
   * Pictographs (including regional indicators), dingbats, technical and arrow symbols, geometric
   * shapes, and the few single symbols that have an emoji form.
   */
  static boolean emoji(int code) {
    return code >= 0x1f000 && code <= 0x1faff || code >= 0x2600 && code <= 0x27bf
      || code >= 0x2300 && code <= 0x23ff || code >= 0x2190 && code <= 0x21ff
      || code >= 0x25a0 && code <= 0x25ff || code >= 0x2b00 && code <= 0x2bff
      || code == 0xa9 || code == 0xae || code == 0x203c || code == 0x2049 || code == 0x2122
      || code == 0x2139 || code == 0x24c2 || code == 0x2934 || code == 0x2935 || code == 0x3030
      || code == 0x303d || code == 0x3297 || code == 0x3299;
  }
}
