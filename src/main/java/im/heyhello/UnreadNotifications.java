package im.heyhello;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Withdraws the message and request notifications PushMessagingService posts (id 3100, tag
 * "push:<chat>" or "push:requests") once the counts the app has loaded fall to zero.
 * Call notices ("call:<id>") are left to PushMessagingService.cancelCall and their timeout.
 */
final class UnreadNotifications {
    static final int ID = 3100;
    static final String REQUESTS = "push:requests";

    /**
     * The last counts each screen (activity) reported, with the user they were for: {user,
     * messages, requests}. Only a fall from a count above zero to zero withdraws anything, so the
     * zeros MainActivity reports from its still-empty lists (after start-up, sign-in, a rotation
     * or a language change) and cached counts that predate a newer push leave the notices alone.
     */
    static final Map<Context, long[]> reported = new WeakHashMap<>();

    /**
     * Applies the counts just loaded for the signed-in user: when the unread messages fall to zero
     * every chat notification goes, when the pending requests fall to zero the request
     * notification goes. The first counts a screen reports for a user only set the baseline. The
     * posted notices carry no owner, and need none: PushMessagingService posts only for the
     * current session, and clear() runs whenever a session ends.
     */
    static void update(Context context, long userId, int messages, int requests) {
        long[] previous = reported.put(context, new long[]{userId, messages, requests});
        if (previous == null || previous[0] != userId) return;
        boolean messagesRead = previous[1] > 0 && messages == 0, requestsDone = previous[2] > 0 && requests == 0;
        if (messagesRead || requestsDone) withdraw(context, messagesRead, requestsDone);
    }

    /**
     * Withdraws every message and request notification when the session ends, and forgets the
     * screen's counts, so its next report is a baseline again.
     */
    static void clear(Context context) {
        reported.remove(context);
        withdraw(context, true, true);
    }

    static void withdraw(Context context, boolean messages, boolean requests) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            String tag = shown.getTag();
            if (shown.getId() != ID || tag == null || !tag.startsWith("push:")) continue;
            if (tag.equals(REQUESTS) ? requests : messages) manager.cancel(tag, ID);
        }
    }
}
