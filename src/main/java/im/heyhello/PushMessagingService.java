/*
 * Keeps the push token registered with the server for the current session and turns incoming data
 * messages into notifications. sync and onNewToken both feed register, which runs on one
 * background thread and gives up if the session has changed in the meantime. onMessageReceived
 * checks each message against the current session's SHA-256 digest, its expiry and its event id,
 * and drops repeats through the "push_seen" preferences. It then posts either an insistent ringing
 * call notice from incomingNotice or a message or request notification. All notices use
 * notification id 3100 with a tag, so a later post with the same tag replaces the earlier one and
 * cancelCall can remove it.
 */
package im.heyhello;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushMessagingService extends FirebaseMessagingService {
    /**
     * A single thread runs registrations one at a time and keeps network calls off the main
     * thread.
     */
    static final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long, or "" if hashing
     * fails. Sessions are compared and stored only as this digest.
     */
    static String digest(String value) { try { var h=MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")); var b=new StringBuilder(); for(var x:h) b.append(String.format(Locale.ROOT,"%02x",x&255)); return b.toString(); } catch(Exception e){return "";} }
    /**
     * The session is captured before the asynchronous token request, so register can detect a
     * session change by the time the token arrives.
     */
    static void sync(Context context){ if(Client.token.isEmpty()) return; var session=Client.token; try { FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token->register(context.getApplicationContext(),session,token)); } catch(Exception ignored){} }
    /**
     * The session is checked again on the worker thread, so a request whose session no longer
     * matches Client.token is dropped. The "registered" digest is written only after the server
     * call returns without an exception.
     */
    static void register(Context context,String session,String token){ if(session.isEmpty()) return; work.execute(() -> { try { if(session.equals(Client.token)){Client.apiSession("push-register", Client.obj("token",token),session); context.getSharedPreferences("push",Context.MODE_PRIVATE).edit().putString("registered",digest(session)).apply();} } catch(Exception ignored){} }); }
    @Override public void onNewToken(String token){ register(this,Client.token,token); }
    /**
     * Reads "hh_message_type" and falls back to "message_type". A text message with a non-empty
     * preview shows that preview. Other known kinds get a localized label. An unknown kind, or
     * text without a preview, falls back to the unread-messages string with a count of 1.
     */
    static String messageBody(Context context,Map<String,String> data){ var kind=data.getOrDefault("hh_message_type",data.getOrDefault("message_type","")); if(kind.equals("text")&&!data.getOrDefault("message_preview","").isEmpty()) return data.getOrDefault("message_preview",""); return switch(kind){case "image"->context.getString(R.string.ui_push_image);case "video"->context.getString(R.string.ui_push_video);case "audio"->context.getString(R.string.ui_push_audio);case "file"->context.getString(R.string.ui_push_file);case "packet"->context.getString(R.string.ui_push_packet);default->context.getString(R.string.ui_unread_messages,1);}; }
    static void channels(Context base){ var context=I18n.wrap(base); var manager=context.getSystemService(NotificationManager.class); for(var id:new String[]{"push_messages","push_requests","push_calls"}){var name=id.equals("push_calls")?R.string.ui_incoming_call:(id.equals("push_requests")?R.string.ui_friend_requests:R.string.ui_notifications); var c=new NotificationChannel(id,context.getString(name),NotificationManager.IMPORTANCE_HIGH); c.setShowBadge(true); c.enableVibration(true); c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE); manager.createNotificationChannel(c);} }

    /**
     * Ringtone sound, vibration pattern and public lock-screen visibility are set on a separate
     * channel. Android ignores later sound changes to a channel that already exists.
     */
    static void callChannel(Context context){var c=new NotificationChannel("incoming_calls_v2",context.getString(R.string.ui_incoming_call),NotificationManager.IMPORTANCE_HIGH);c.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());c.enableVibration(true);c.setVibrationPattern(new long[]{0,600,500,600});c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);context.getSystemService(NotificationManager.class).createNotificationChannel(c);}
    /**
     * The answer intent uses request code 1 so it does not overwrite the full-screen intent at
     * code 0, since the two differ only in extras. The call id in each data URI keeps
     * PendingIntents for different calls apart. The timeout is at least one second. Android 12+
     * (API 31) uses CallStyle, and older versions get plain Reject/Answer actions. The full-screen
     * intent is attached only below API 34 or when that permission is granted. FLAG_INSISTENT
     * repeats the sound until the user acts.
     */
    static Notification incomingNotice(Context context,String call,String kind,String caller,String session,long expires){callChannel(context);var open=new Intent(context,CallActivity.class).putExtra("call",call).putExtra("kind",kind).putExtra("caller_name",caller).putExtra("incoming",true).putExtra("push_session",digest(session)).setData(Uri.parse("heyhello://call/"+call)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);var full=PendingIntent.getActivity(context,0,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);var answer=PendingIntent.getActivity(context,1,new Intent(open).putExtra("answer_now",true),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);var reject=PendingIntent.getBroadcast(context,0,new Intent(context,CallActionReceiver.class).setData(Uri.parse("heyhello://reject/"+call)).putExtra("call",call).putExtra("push_session",digest(session)),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);var b=new Notification.Builder(context,"incoming_calls_v2").setSmallIcon(R.drawable.ic_chat_filled).setContentTitle(caller).setContentText(context.getString(R.string.ui_incoming_call)).setContentIntent(full).setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC).setOngoing(true).setTimeoutAfter(Math.max(1000,expires-System.currentTimeMillis())).setColor(0xff246bfd);if(Build.VERSION.SDK_INT>=31){b.setStyle(Notification.CallStyle.forIncomingCall(new Person.Builder().setName(caller).setImportant(true).build(),reject,answer).setIsVideo("video".equals(kind)));}else{b.addAction(new Notification.Action.Builder(null,context.getString(R.string.ui_reject),reject).build());b.addAction(new Notification.Action.Builder(null,context.getString(R.string.ui_answer),answer).build());}if(Build.VERSION.SDK_INT<34||context.getSystemService(NotificationManager.class).canUseFullScreenIntent())b.setFullScreenIntent(full,true);var n=b.build();n.flags|=Notification.FLAG_INSISTENT;return n;}
    /**
     * The tag "call:"+id and id 3100 must match the notify call in onMessageReceived.
     */
    static void cancelCall(Context context,String id){context.getSystemService(NotificationManager.class).cancel("call:"+id,UnreadNotifications.ID);}

    /**
     * Checks run in this order: the session digest must match, an event_id must be present, and
     * the message must not have expired (a bad "expires" value is caught and logged). "call-stop"
     * cancels before any later check. For "call" events the server is polled, and nothing is shown
     * unless the status is "ringing". The caller's nickname comes from a second poll on a
     * best-effort basis, with a fixed default name otherwise.
     */
    @Override public void onMessageReceived(RemoteMessage message){ var data=message.getData(); var session=Client.token; var event=data.get("event"); var id=data.get("event_id"); if(session.isEmpty()||!digest(session).equals(data.get("session"))||id==null) return; try{ if(Long.parseLong(data.get("expires"))<System.currentTimeMillis()) return; if("call-stop".equals(event)){cancelCall(this,data.get("call"));return;} if(!session.equals(Client.token)) return; var callerName="HeyHello"; if("call".equals(event)){var status=((JSONObject)Client.apiSession("call-poll",Client.obj("id",data.get("call")),session)).getJSONObject("call").optString("status"); if(!"ringing".equals(status)) return; try{var calls=(JSONArray)Client.apiSession("call-poll",Client.obj(),session);for(int i=0;i<calls.length();i++)if(data.get("call").equals(calls.getJSONObject(i).optString("id")))callerName=calls.getJSONObject(i).optString("nickname","HeyHello");}catch(Exception ignored){}}
 // Only message, request and call events are shown, each at most once per session:event:id key. On
 // Android 13+ (API 33) the POST_NOTIFICATIONS permission is required. A call already open in
 // CallActivity is skipped. Message notices are tagged per chat, and all requests share one tag,
 // so newer notices replace older ones. The seen store is cleared entirely once it holds more than
 // 500 entries, and the key is recorded only after posting.
 if(!Arrays.asList("message","request","call").contains(event)) return; var seen=getSharedPreferences("push_seen",MODE_PRIVATE); var key=digest(session)+":"+event+":"+id; if(seen.contains(key)) return; var context=I18n.wrap(this); channels(context); if(Build.VERSION.SDK_INT>=33&&checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED) return; boolean request="request".equals(event),call="call".equals(event); if(call&&data.get("call").equals(CallActivity.shownCall)) return; if(call){ if(session.equals(Client.token)) { getSystemService(NotificationManager.class).notify("call:"+data.get("call"),UnreadNotifications.ID,incomingNotice(context,data.get("call"),data.get("kind"),callerName,session,Long.parseLong(data.get("expires"))));var e=seen.edit(); if(seen.getAll().size()>500)e.clear(); e.putLong(key,System.currentTimeMillis()).apply(); } return;} var target=call?new Intent(this,CallActivity.class).putExtra("call",data.get("call")).putExtra("kind",data.get("kind")).putExtra("incoming",true):new Intent(this,MainActivity.class).putExtra("destination",request?"contacts":"chats").putExtra("push_chat",data.get("chat")); target.putExtra("push_session",digest(session)).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP).setData(Uri.parse("heyhello://push/"+event+"/"+id)); int flags=PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE; var pending=PendingIntent.getActivity(this,0,target,flags); var text=call?context.getString(R.string.ui_incoming_call):request?context.getString(R.string.ui_pending_friend_requests,1):messageBody(context,data); var b=new Notification.Builder(context,call?"push_calls":request?"push_requests":"push_messages").setSmallIcon(R.drawable.ic_chat_filled).setColor(0xff246bfd).setContentTitle("HeyHello").setContentText(text).setContentIntent(pending).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(call?Notification.CATEGORY_CALL:Notification.CATEGORY_MESSAGE).setNumber(1); if(call){b.setTimeoutAfter(Math.max(1000,Long.parseLong(data.get("expires"))-System.currentTimeMillis())); if(Build.VERSION.SDK_INT<34||getSystemService(NotificationManager.class).canUseFullScreenIntent()) b.setFullScreenIntent(pending,true);} getSystemService(NotificationManager.class).notify(call?"call:"+data.get("call"):request?UnreadNotifications.REQUESTS:"push:"+data.get("chat"),UnreadNotifications.ID,b.build()); var e=seen.edit(); if(seen.getAll().size()>500)e.clear(); e.putLong(key,System.currentTimeMillis()).apply(); }catch(Exception error){Log.w("HeyHelloPush","Unable to display event: "+event,error);} }
}
