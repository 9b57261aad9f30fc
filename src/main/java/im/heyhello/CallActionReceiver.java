/*
 * Handles a call notification action: it returns early unless the broadcast's push_session matches
 * the digest of the current session and a call id is present. It then cancels the call locally and
 * sends call-end on a background executor. goAsync keeps the broadcast alive until the request
 * ends; failures are ignored.
 */
package im.heyhello;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallActionReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		var session = Client.token;
		String call = intent.getStringExtra("call");
		if (session.isEmpty() || call == null || !PushMessagingService.digest(session).equals(intent.getStringExtra("push_session")))
			return;
		PushMessagingService.cancelCall(context, call);
		PendingResult result = goAsync();
		PushMessagingService.work.execute(() -> {
			try {
				Client.apiSession("call-end", Client.obj("id", call), session);
			} catch (Exception ignored) {
			} finally {
				result.finish();
			}
		});
	}
}
