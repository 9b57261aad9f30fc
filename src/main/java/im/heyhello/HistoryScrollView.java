/*
 * Turns a downward drag, made while already scrolled to the top, into a pull-to-load gesture.
 * While pulling, it shifts its child down, reports the offset through Pull.progress, and on
 * release past the threshold calls Pull.load once. loading and exhausted block further loads until
 * complete() reports the result. Accessibility users can trigger the same load with a
 * scroll-backward action at the top.
 */
package im.heyhello;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ScrollView;

final class HistoryScrollView extends ScrollView {
    interface Pull { void progress(float offset); void load(); }
    Pull listener;
    /**
     * Set to 60dp in pixels. For example, at density 2 it is 120px.
     */
    final float threshold;
    float startY, distance;
    boolean eligible, pulling;
    boolean loading, exhausted;
    HistoryScrollView(Context context) { super(context); threshold = 60 * context.getResources().getDisplayMetrics().density; setOverScrollMode(OVER_SCROLL_NEVER); }
    // Takes over the gesture when the user drags down while already at the top
    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        // Each new gesture starts fresh and is eligible only if the view is already at the top.
        if (a == MotionEvent.ACTION_DOWN) { startY = e.getY(); eligible = getScrollY() == 0; pulling = false; distance = 0; }
        if (a == MotionEvent.ACTION_MOVE && !loading && !exhausted) {
            // A drag that began lower down can become a pull once the list reaches the top,
            // measured from that point.
            if (!eligible && getScrollY() == 0) { eligible = true; startY = e.getY(); }
            if (eligible && getScrollY() == 0 && e.getY() - startY > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { pulling = true; return true; }
        }
        return super.onInterceptTouchEvent(e);
    }
    @Override public boolean onTouchEvent(MotionEvent e) {
        // A down that no child took lands here, and intercept is then not asked for the later
        // moves, so they are checked for a pull here.
        if (!pulling && e.getActionMasked() == MotionEvent.ACTION_MOVE) onInterceptTouchEvent(e);
        if (!pulling) return super.onTouchEvent(e);
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_MOVE) {
            // Offset is 55% of finger travel, clamped from 0 to 1.6 times the threshold. At
            // density 2 the threshold is 120px: a 300px drag gives 165px, the cap is 192px, and
            // reaching 120 takes about 218px of travel.
            distance = Math.max(0, Math.min(threshold * 1.6f, (e.getY() - startY) * .55f));
            if (getChildCount() > 0) getChildAt(0).setTranslationY(distance);
            if (listener != null) listener.progress(distance);
            return true;
        }
        // Other actions during a pull, such as a second finger, are consumed.
        if (a != MotionEvent.ACTION_UP && a != MotionEvent.ACTION_CANCEL) return true;
        // Releasing past the threshold triggers loading of earlier messages
        boolean reached = a == MotionEvent.ACTION_UP && distance >= threshold;
        pulling = false; distance = 0;
        if (getChildCount() > 0) getChildAt(0).setTranslationY(0);
        if (listener != null) { listener.progress(0); if (reached && !loading && !exhausted) { loading = true; listener.load(); } }
        return true;
    }
    /**
     * Must be called after each load; until then, loading blocks new pulls. Passing true also
     * stops later pulls.
     */
    void complete(boolean reachedEnd) { loading = false; exhausted = reachedEnd; }
    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info); if (getScrollY() == 0 && !exhausted)
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, getContext().getString(R.string.ui_load_earlier_messages)));
    }
    @Override public boolean performAccessibilityAction(int action, Bundle args) {
        // Same guards as a pull: at the top, no load pending, history not exhausted, and a
        // listener set.
        if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD && getScrollY() == 0 && !loading && !exhausted && listener != null) { loading = true; listener.load(); return true; }
        return super.performAccessibilityAction(action, args);
    }
}
