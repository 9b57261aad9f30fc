// Stand-in for the HeyHello server (see StubServer): its in-memory state.
package im.heyhello.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything the stub server knows, kept in memory only. Every request runs while holding the
 * lock of this object, so the fields need no further synchronisation. The JSON shapes shared by
 * several methods (user, chat row, message) are built here.
 */
final class State {
    static final long RING_MS = 60_000;
    static final long PACKET_MS = 24 * 3600_000L;
    static final String AUTO_OPTIONS = "86400,604800,2592000";

    static final class User {
        long id;
        String account, password, nickname, avatar = "", invite, lang = "";
        long balance;
        boolean forcePassword, deletionPending;
        /** Users this user blocked. */
        final Set<Long> blocked = new LinkedHashSet<>();
    }

    static final class Session {
        String token, device, ip, push = "";
        long id, user, created, lastSeen;
    }

    static final class Member {
        String role = "member";
        boolean muted, noFriend;
    }

    static final class Chat {
        String id, kind;
        long created, expiry;
        /** Private chats: the two user ids. */
        long a, b;
        /** Groups. */
        String title = "", avatar = "";
        boolean approval, dissolved;
        final LinkedHashMap<Long, Member> members = new LinkedHashMap<>();
        /** In time (and sequence) order. */
        final List<Message> messages = new ArrayList<>();
        /** Per user: read through this time. */
        final Map<Long, Long> read = new HashMap<>();
        /** Per user: messages with a sequence up to this one are cleared. */
        final Map<Long, Long> cleared = new HashMap<>();
        /** Users who removed the conversation; it returns with the next message. */
        final Set<Long> removed = new HashSet<>();
    }

    static final class Message {
        String id, chat, type, text = "", file = "", reply = "", root = "";
        String callStatus = "", callKind = "";
        long seq, time, sender, callDuration;
        Long edited;
        JSONObject voice;
        final Set<Long> hiddenFor = new HashSet<>();
    }

    static final class FriendRequest {
        long id, from, to, created;
        String status = "pending";
    }

    static final class JoinRequest {
        long id, user, inviter, created;
        String chat, status = "pending";
    }

    static final class Notice {
        long id, user, created;
        String text;
    }

    static final class Entry {
        long id, user, created, delta, balance;
        String kind, reason;
    }

    static final class Packet {
        String id, chat, status = "pending";
        long sender, receiver, amount, created, expires;
    }

    static final class Signal {
        long id, from;
        String payload;
    }

    static final class Call {
        String id, kind, offer, answer = "", status = "ringing", callerSession, answerSession = "";
        long caller, callee, created, answered, connected;
        final List<Signal> signals = new ArrayList<>();
    }

    static final class Report {
        long id, reporter, user, created;
        String message, reason, detail, status = "pending", action = "";
    }

    static final class StoredFile {
        String id, mime, name;
        byte[] bytes;
    }

    final long initialBalance;
    private final SecureRandom random = new SecureRandom();
    private long lastTime;
    long nextUser = 1, nextSession = 1, nextGroup = 1, nextMessage = 1, nextCall = 1, nextSignal = 1,
        nextRequest = 1, nextJoin = 1, nextNotice = 1, nextEntry = 1, nextReport = 1;

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Chat> chats = new LinkedHashMap<>();
    final Map<String, Message> messages = new HashMap<>();
    /** "sender:client id" of send and packet-send to the message id. */
    final Map<String, String> sent = new HashMap<>();
    /** "low_high" user id pairs, in the order the friendships began. */
    final Set<String> friendships = new LinkedHashSet<>();
    final List<FriendRequest> friendRequests = new ArrayList<>();
    final Map<Long, JoinRequest> joinRequests = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final List<Entry> ledger = new ArrayList<>();
    final Map<String, Packet> packets = new LinkedHashMap<>();
    final Map<String, Call> calls = new LinkedHashMap<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, StoredFile> files = new HashMap<>();

    State(long initialBalance) {
        this.initialBalance = initialBalance;
    }

    /** Milliseconds, never going backwards, so message times follow their sequence. */
    long now() {
        lastTime = Math.max(lastTime, System.currentTimeMillis());
        return lastTime;
    }

    /** Random URL-safe text of the given length. */
    String randomText(int length, String alphabet) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return text.toString();
    }

    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject value = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        return value;
    }

    // ---- users

    User createUser(String account, String password, boolean forcePassword) {
        User user = new User();
        user.id = nextUser++;
        user.account = account;
        user.password = password;
        user.nickname = account;
        user.forcePassword = forcePassword;
        do user.invite = randomText(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        while (userByInvite(user.invite) != null);
        users.put(user.id, user);
        if (initialBalance != 0) entry(user, "adjustment", initialBalance, "");
        return user;
    }

    User userByAccount(String account) {
        for (User user : users.values()) if (user.account.equalsIgnoreCase(account)) return user;
        return null;
    }

    User userByInvite(String invite) {
        for (User user : users.values()) if (user.invite.equalsIgnoreCase(invite)) return user;
        return null;
    }

    /** Books a ledger entry and changes the balance by delta. */
    void entry(User user, String kind, long delta, String reason) {
        user.balance += delta;
        Entry entry = new Entry();
        entry.id = nextEntry++;
        entry.user = user.id;
        entry.created = now();
        entry.kind = kind;
        entry.delta = delta;
        entry.balance = user.balance;
        entry.reason = reason;
        ledger.add(entry);
    }

    void notice(long user, String text) {
        Notice notice = new Notice();
        notice.id = nextNotice++;
        notice.user = user;
        notice.created = now();
        notice.text = text;
        notices.add(notice);
    }

    /** A new session (one per sign-in and device) plus its "New login" notice. */
    Session signIn(User user, String device, String ip) {
        Session session = new Session();
        session.id = nextSession++;
        session.token = randomText(48, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");
        session.user = user.id;
        session.device = device;
        session.ip = ip;
        session.created = session.lastSeen = now();
        sessions.put(session.token, session);
        notice(user.id, "New login / 新设备登录: " + device);
        return session;
    }

    /** The user's notices, oldest first. */
    JSONArray notices(long user) throws JSONException {
        JSONArray list = new JSONArray();
        for (Notice notice : notices)
            if (notice.user == user) list.put(obj("id", notice.id, "created", notice.created, "text", notice.text));
        return list;
    }

    JSONObject user(User user) throws JSONException {
        return obj("id", user.id, "nickname", user.nickname, "account", user.account, "avatar", user.avatar);
    }

    // ---- friends

    static String pair(long a, long b) {
        return Math.min(a, b) + "_" + Math.max(a, b);
    }

    boolean friends(long a, long b) {
        return friendships.contains(pair(a, b));
    }

    /** Friends, and neither blocked the other. */
    boolean mayTalk(long a, long b) {
        User x = users.get(a), y = users.get(b);
        return friends(a, b) && !x.blocked.contains(b) && !y.blocked.contains(a);
    }

    // ---- chats

    Chat privateChat(long a, long b) {
        String id = "p" + pair(a, b);
        Chat chat = chats.get(id);
        if (chat == null) {
            chat = new Chat();
            chat.id = id;
            chat.kind = "private";
            chat.a = Math.min(a, b);
            chat.b = Math.max(a, b);
            chat.created = now();
            chat.removed.add(a);
            chat.removed.add(b);
            chats.put(id, chat);
        }
        return chat;
    }

    static boolean member(Chat chat, long user) {
        if (chat.kind.equals("private")) return chat.a == user || chat.b == user;
        return !chat.dissolved && chat.members.containsKey(user);
    }

    /** The chat if the user belongs to it, else "Chat unavailable". */
    Chat chatOf(String id, long user) throws ApiError {
        Chat chat = chats.get(id);
        if (chat == null || !member(chat, user)) throw new ApiError("Chat unavailable");
        return chat;
    }

    static boolean visible(Chat chat, Message message, long user) {
        return !message.hiddenFor.contains(user) && message.seq > chat.cleared.getOrDefault(user, 0L);
    }

    /** The message if its chat is the user's and the user still sees it, else "Message unavailable". */
    Message messageOf(String id, long user) throws ApiError {
        Message message = messages.get(id);
        Chat chat = message == null ? null : chats.get(message.chat);
        if (chat == null || !member(chat, user) || !visible(chat, message, user))
            throw new ApiError("Message unavailable");
        return message;
    }

    /** Appends a message; a removed conversation comes back for everyone. */
    Message add(Chat chat, long sender, String type, String text) {
        Message message = new Message();
        message.seq = nextMessage++;
        message.id = String.format("m%012d", message.seq);
        message.chat = chat.id;
        message.sender = sender;
        message.type = type;
        message.text = text;
        message.time = now();
        chat.messages.add(message);
        chat.removed.clear();
        messages.put(message.id, message);
        return message;
    }

    void remove(Chat chat, Message message) {
        chat.messages.remove(message);
        messages.remove(message.id);
    }

    JSONObject message(Chat chat, Message message) throws JSONException {
        JSONObject value = obj("id", message.id, "time", message.time, "sender", message.sender,
            "type", message.type, "text", message.text, "file", message.file);
        if (chat.kind.equals("group") && message.sender > 0) {
            User sender = users.get(message.sender);
            value.put("nickname", sender.nickname);
            value.put("sender_avatar", sender.avatar);
        }
        value.put("reply", message.reply);
        value.put("root", message.root);
        if (message.edited != null) value.put("edited", (long) message.edited);
        if (message.voice != null) value.put("voice", message.voice);
        if (message.type.equals("call")) {
            value.put("call_status", message.callStatus);
            value.put("call_kind", message.callKind);
            value.put("call_duration", message.callDuration);
        }
        return value;
    }

    /** The chat row of api.md 3.2 as the user sees it. */
    JSONObject row(Chat chat, long user) throws JSONException {
        JSONObject row = obj("id", chat.id, "kind", chat.kind);
        if (chat.kind.equals("private")) {
            User peer = users.get(chat.a == user ? chat.b : chat.a);
            row.put("title", peer.nickname);
            row.put("display_title", peer.nickname);
            row.put("display_avatar", peer.avatar);
            row.put("role", "member");
            row.put("account", peer.account);
        } else {
            row.put("title", chat.title);
            row.put("display_title", chat.title);
            row.put("display_avatar", chat.avatar);
            row.put("role", chat.members.get(user).role);
        }
        Message last = null;
        long unread = 0, read = chat.read.getOrDefault(user, 0L);
        for (Message message : chat.messages) {
            if (!visible(chat, message, user)) continue;
            last = message;
            if (message.sender != user && message.sender != 0 && message.time > read) unread++;
        }
        if (last == null) row.put("last_message_time", chat.created);
        else {
            row.put("last_message_type", last.type);
            row.put("last_message", last.text);
            row.put("last_message_time", last.time);
        }
        row.put("unread_count", unread);
        if (last != null && last.type.equals("call")) {
            row.put("call_status", last.callStatus);
            row.put("call_kind", last.callKind);
            row.put("call_duration", last.callDuration);
        }
        return row;
    }

    JSONArray rows(long user) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Chat chat : chats.values())
            if (member(chat, user) && !chat.removed.contains(user)) rows.put(row(chat, user));
        return rows;
    }

    // ---- timers

    /**
     * Applies what time has done since the last request: expired red packets go back to their
     * senders, calls ringing longer than RING_MS become missed, and messages older than a chat's
     * auto-delete timer disappear.
     */
    void sweep() {
        long now = now();
        for (Packet packet : packets.values())
            if (packet.status.equals("pending") && packet.expires <= now) {
                packet.status = "refunded";
                entry(users.get(packet.sender), "packet-refund", packet.amount, "");
            }
        for (Call call : calls.values())
            if (call.status.equals("ringing") && call.created + RING_MS <= now) finish(call, "missed", 0);
        for (Chat chat : chats.values())
            if (chat.expiry > 0)
                while (!chat.messages.isEmpty() && chat.messages.get(0).time < now - chat.expiry * 1000)
                    remove(chat, chat.messages.get(0));
    }

    /** Ends a call and leaves its call message in the private chat. */
    void finish(Call call, String result, long duration) {
        call.status = result.equals("missed") ? "missed" : "ended";
        Message message = add(privateChat(call.caller, call.callee), call.caller, "call", "");
        message.callStatus = result;
        message.callKind = call.kind;
        message.callDuration = duration;
    }
}
