package im.heyhello;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;

/** Turns web addresses in message text into links opened in the in-app browser. */
final class MessageLinks {
    static void apply(TextView view) {
        String text = view.getText().toString();
        SpannableString spannable = new SpannableString(text);
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            int start = matcher.start();
            // Avoid linkifying email addresses' domain portion as a second URL.
            if (start > 0 && text.charAt(start - 1) == '@') continue;
            int end = matcher.end();
            while (end > start && ".,;:!?。，；：！？、)]}）】》".indexOf(text.charAt(end - 1)) >= 0) end--;
            if (end <= start) continue;
            String url = text.substring(start, end);
            if (url.contains("://") && !url.matches("(?i)^https?://.*")) continue;
            if (!url.matches("(?i)^https?://.*")) url = "https://" + url;
            if (!url.matches("(?i)^https?://.*")) continue;
            // A local copy is needed because url is reassigned above and the anonymous class can
            // only capture an effectively final variable.
            String target = url;
            spannable.setSpan(new ClickableSpan() {
                @Override public void onClick(View widget) {
                    widget.getContext().startActivity(new Intent(widget.getContext(), BrowserActivity.class)
                            .putExtra("url", target));
                }
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(0xff246bfd);
                    paint.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannable, TextView.BufferType.SPANNABLE);
        view.setLinksClickable(true);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        // Same blue as the link color but with a low alpha, used for the pressed highlight.
        view.setHighlightColor(0x33246bfd);
    }
}
