// Stand-in for the HeyHello server (see StubServer): chats and messages.
package im.heyhello.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** attention, chats, messages, send, read, readers, delete, edit, clear, expiry. */
final class Chats {
    static final int PAGE = 100;
    static final int MAX_TEXT = 4000;

    private final State state;

    Chats(State state) {
        this.state = state;
    }

    void into(Map<String, StubServer.Handler> handlers) {
        handlers.put("attention", this::attention);
        handlers.put("chats", r -> state.rows(r.user.id));
        handlers.put("messages", this::messages);
        handlers.put("send", this::send);
        handlers.put("read", this::read);
        handlers.put("readers", this::readers);
        handlers.put("delete", this::delete);
        handlers.put("edit", this::edit);
        handlers.put("clear", this::clear);
        handlers.put("expiry", this::expiry);
    }

    /** Whether the user may post in the chat: friends in private chats, not muted in groups. */
    static void mayPost(State state, State.Chat chat, long user) throws ApiError {
        if (chat.kind.equals("private")) {
            if (!state.mayTalk(chat.a, chat.b)) throw new ApiError("Friendship required or blocked");
        } else if (chat.members.get(user).muted) throw new ApiError("Speaking prohibited");
    }

    private Object attention(StubServer.Request r) throws Exception {
        JSONArray requests = new JSONArray();
        for (State.FriendRequest request : state.friendRequests)
            if (request.to == r.user.id && request.status.equals("pending")) {
                State.User from = state.users.get(request.from);
                requests.put(State.obj("id", request.id, "nickname", from.nickname, "account", from.account,
                    "avatar", from.avatar));
            }
        return State.obj("chats", state.rows(r.user.id), "requests", requests, "notices", state.notices(r.user.id));
    }

    /** The newest page, or the page just before (before, before_id); oldest first. */
    private Object messages(StubServer.Request r) throws Exception {
        long me = r.user.id;
        State.Chat chat = state.chatOf(r.p.optString("chat"), me);
        boolean older = r.p.has("before");
        long before = r.p.optLong("before");
        String beforeId = r.p.optString("before_id");
        List<State.Message> list = new ArrayList<>();
        for (State.Message message : chat.messages)
            if (State.visible(chat, message, me) && (!older || message.time < before
                || message.time == before && message.id.compareTo(beforeId) < 0))
                list.add(message);
        JSONArray page = new JSONArray();
        for (State.Message message : list.subList(Math.max(0, list.size() - PAGE), list.size()))
            page.put(state.message(chat, message));
        return page;
    }

    private Object send(StubServer.Request r) throws Exception {
        long me = r.user.id;
        State.Chat chat = state.chatOf(r.p.optString("chat"), me);
        String key = me + ":" + r.p.optString("id");
        String done = state.sent.get(key);
        if (done != null) return State.obj("id", done);
        mayPost(state, chat, me);
        State.Message message;
        String forward = r.p.optString("forward");
        if (!forward.isEmpty()) {
            State.Message original = state.messageOf(forward, me);
            if (!List.of("text", "image", "video", "audio", "file").contains(original.type))
                throw new ApiError("Cannot forward this message");
            message = state.add(chat, me, original.type, original.text);
            message.file = original.file;
            message.voice = original.voice;
            message.root = original.root.isEmpty() ? original.id : original.root;
        } else {
            String type = r.p.optString("type", "text"), reply = r.p.optString("reply"), text = "";
            String file = r.p.optString("file");
            if (!reply.isEmpty() && !state.messageOf(reply, me).chat.equals(chat.id))
                throw new ApiError("Message unavailable");
            switch (type) {
                case "text" -> {
                    text = r.p.optString("text");
                    if (text.trim().isEmpty() || text.length() > MAX_TEXT) throw new ApiError("Invalid length");
                }
                case "image", "video", "audio", "file" -> {
                    State.StoredFile stored = state.files.get(file);
                    if (stored == null) throw new ApiError("File unavailable");
                    if (type.equals("file") || type.equals("video")) text = stored.name;
                }
                default -> throw new ApiError("Invalid request");
            }
            message = state.add(chat, me, type, text);
            message.reply = reply;
            if (!type.equals("text")) message.file = file;
            if (type.equals("audio")) message.voice = r.p.optJSONObject("voice");
        }
        state.sent.put(key, message.id);
        return State.obj("id", message.id);
    }

    private Object read(StubServer.Request r) throws Exception {
        State.Chat chat = state.chatOf(r.p.optString("chat"), r.user.id);
        chat.read.merge(r.user.id, r.p.optLong("through"), Math::max);
        return new JSONObject();
    }

    /** Chat members other than the sender who read through the message's time. */
    private Object readers(StubServer.Request r) throws Exception {
        State.Message message = state.messageOf(r.p.optString("id"), r.user.id);
        State.Chat chat = state.chats.get(message.chat);
        List<Long> members = chat.kind.equals("private") ? List.of(chat.a, chat.b) : new ArrayList<>(chat.members.keySet());
        JSONArray readers = new JSONArray();
        for (long id : members)
            if (id != message.sender && chat.read.getOrDefault(id, 0L) >= message.time) {
                State.User user = state.users.get(id);
                readers.put(State.obj("nickname", user.nickname, "account", user.account));
            }
        return readers;
    }

    private Object delete(StubServer.Request r) throws Exception {
        long me = r.user.id;
        State.Message message = state.messageOf(r.p.optString("id"), me);
        State.Chat chat = state.chats.get(message.chat);
        if (!r.p.optBoolean("all")) {
            message.hiddenFor.add(me);
            return new JSONObject();
        }
        if (message.sender != me && !(chat.kind.equals("group") && !chat.members.get(me).role.equals("member")))
            throw new ApiError("Permission denied");
        message.type = "deleted";
        message.text = message.file = message.reply = message.root = message.callStatus = message.callKind = "";
        message.callDuration = 0;
        message.edited = null;
        message.voice = null;
        return new JSONObject();
    }

    private Object edit(StubServer.Request r) throws Exception {
        State.Message message = state.messageOf(r.p.optString("id"), r.user.id);
        if (message.sender != r.user.id || !message.type.equals("text"))
            throw new ApiError("Only your text can be edited");
        String text = r.p.optString("text");
        if (text.trim().isEmpty() || text.length() > MAX_TEXT) throw new ApiError("Invalid length");
        message.text = text;
        message.edited = state.now();
        return new JSONObject();
    }

    /** Clears the user's own history; remove also takes the conversation off the user's list. */
    private Object clear(StubServer.Request r) throws Exception {
        State.Chat chat = state.chatOf(r.p.optString("chat"), r.user.id);
        chat.cleared.put(r.user.id, state.nextMessage - 1);
        if (r.p.optBoolean("remove")) chat.removed.add(r.user.id);
        return new JSONObject();
    }

    private Object expiry(StubServer.Request r) throws Exception {
        State.Chat chat = state.chatOf(r.p.optString("chat"), r.user.id);
        if (chat.kind.equals("group") && chat.members.get(r.user.id).role.equals("member"))
            throw new ApiError("Group administrator required");
        long seconds = r.p.optLong("seconds");
        if (seconds < 0) throw new ApiError("Positive integer required");
        chat.expiry = seconds;
        state.add(chat, 0, "system", "Auto-delete / 自动删除: " + (seconds == 0 ? "Off / 关闭" : seconds + "s"));
        return new JSONObject();
    }
}
