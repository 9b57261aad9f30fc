/*
 * Follow mode is tracked here: scrolls made by the user's finger decide whether the view stays
 * pinned to the bottom. Every layout change of the scroll view or the message list calls settle.
 * settle applies a one-shot pending anchor when one is set, and otherwise scrolls to the bottom if
 * following.
 */
package im.heyhello;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Keeps the conversation on the newest message. */
final class ChatViewport {
	final ScrollView scroll;
	final LinearLayout messages;
	final Runnable onLatestVisible;
	Runnable pendingAnchor;
	boolean following = true;
	boolean touching = false;
	boolean programmatic = false;

	ChatViewport(ScrollView scroll, LinearLayout messages, Runnable onLatestVisible) {
		this.scroll = scroll;
		this.messages = messages;
		this.onLatestVisible = onLatestVisible;
		// One release, so a new touch can cancel the one still pending from the last lift.
		Runnable released = () -> touching = false;
		scroll.setOnTouchListener((view, event) -> {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { scroll.removeCallbacks(released); touching = true; }
			if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
				scroll.postDelayed(released, 600);
			return false;
		});
		scroll.setOnScrollChangeListener((view, x, y, previousX, previousY) -> {
			// Only finger-driven scrolls change following; programmatic blocks the scrollTo calls
			// made inside settle.
			if (touching && !programmatic) following = atBottom();
			if (atBottom()) onLatestVisible.run();
		});
		messages.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> settle());
		scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> settle());
	}
	boolean atBottom() {
		// Counts as the bottom within 24dp of the end.
		return messages.getHeight() - scroll.getHeight() - scroll.getScrollY() <= Math.round(24 * scroll.getResources().getDisplayMetrics().density);
	}
	void latest() {
		following = true;
		pendingAnchor = null;
		settle();
	}
	void preserveOlder(int oldHeight, int oldTop) {
		following = false;
		// Keeps the same content visible after older messages are added above: with oldHeight
		// 2000, oldTop 100 and a new height of 3000, it scrolls to 1100.
		pendingAnchor = () -> scroll.scrollTo(0, Math.max(0, messages.getHeight() - oldHeight + oldTop));
	}
	void preservePosition() {
		following = false;
		int top = scroll.getScrollY();
		String anchor = null;
		int offset = 0;
		// Anchors on the first child whose bottom lies below the scroll top, keeping its tag and
		// its offset from the top; if that tag is gone on restore, the old scrollY is reused.
		for (int index = 0; index < messages.getChildCount(); ++index) {
			View child = messages.getChildAt(index);
			if (child.getBottom() <= top) continue;
			anchor = (String)child.getTag();
			offset = child.getTop() - top;
			break;
		}
		String token = anchor;
		int distance = offset;
		pendingAnchor = () -> {
			View item = token == null ? null : messages.findViewWithTag(token);
			scroll.scrollTo(0, item == null ? top : Math.max(0, item.getTop() - distance));
		};
	}
	void settle() {
		scroll.post(() -> {
			// Skips the pass while a layout is pending, because the heights are stale; the layout
			// change that follows calls settle again.
			if (!scroll.isAttachedToWindow() || scroll.isLayoutRequested() || messages.isLayoutRequested()) return;
			programmatic = true;
			try {
				Runnable anchor = pendingAnchor;
				// A pending anchor is used once and takes precedence over following.
				if (anchor != null) pendingAnchor = null;
				else {
					if (!following) return;
					scroll.scrollTo(0, Math.max(0, messages.getHeight() - scroll.getHeight() + scroll.getPaddingBottom() + scroll.getPaddingTop()));
					anchor = onLatestVisible;
				}
				anchor.run();
			} finally {
				programmatic = false;
			}
		});
	}
	void dispose() {
		following = false;
		pendingAnchor = null;
	}
}
