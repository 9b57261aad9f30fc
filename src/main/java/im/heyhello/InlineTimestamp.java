/*
 * Overlays a timestamp on the bottom-end corner of a message bubble, like a chat meta line. A
 * trailing invisible span widens the message's last line by the time's measured width. The message
 * is then moved out of its row into a FrameLayout and the time is stacked over it. The time view
 * must already hold its final text, because its width is measured on entry. The message must be a
 * child of row, and the container is appended at the row's end.
 */
package im.heyhello;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class InlineTimestamp {
    static void attach(LinearLayout row, TextView message, TextView time, float density) {
        // Reserved width is the time text width plus 10 dp of gap. For example, 42 px of text at
        // density 2 gives ceil(42 + 20) = 62 px.
        int width = (int) Math.ceil(time.getPaint().measureText(time.getText().toString()) + density * 10);
        SpannableStringBuilder text = new SpannableStringBuilder(message.getText());
        int start = text.length();
        // A non-breaking space gives the span a character to replace and keeps it from being split
        // onto its own line apart from the last word.
        text.append("\u00a0");
        // Invisible span that reserves room at the end of the text for the overlaid time.
        text.setSpan(new ReplacementSpan() {
            @Override public int getSize(Paint paint, CharSequence value, int spanStart, int spanEnd,
                                         Paint.FontMetricsInt metrics) { return width; }
            @Override public void draw(Canvas canvas, CharSequence value, int spanStart, int spanEnd, float x, int top,
                                       int baseline, int bottom, Paint paint) { }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        message.setText(text);

        // The message must be detached before it can be added to the container, since a view can
        // have only one parent.
        row.removeView(message);
        FrameLayout container = new FrameLayout(message.getContext());
        container.addView(message, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Padding is cleared so the time sits flush in the corner that the reserved space leaves
        // free.
        time.setPadding(0, 0, 0, 0);
        container.addView(time, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM));
        row.addView(container, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
