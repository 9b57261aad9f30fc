// Stand-in for the HeyHello server (see StubServer): groups.
package im.heyhello.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * group-create, group, group-invite, group-approve, group-manage, group-leave, group-avatar.
 * Group chat ids are "g<n>"; roles are owner, admin and member.
 */
final class Groups {
    private final State state;

    Groups(State state) {
        this.state = state;
    }

    void into(Map<String, StubServer.Handler> handlers) {
        handlers.put("group-create", this::create);
        handlers.put("group", this::group);
        handlers.put("group-invite", this::invite);
        handlers.put("group-approve", this::approve);
        handlers.put("group-manage", this::manage);
        handlers.put("group-leave", this::leave);
        handlers.put("group-avatar", this::avatar);
    }

    /** The live group if the user is a member, else "Group unavailable". */
    private State.Chat group(String id, long user) throws ApiError {
        State.Chat chat = state.chats.get(id);
        if (chat == null || !chat.kind.equals("group") || !State.member(chat, user))
            throw new ApiError("Group unavailable");
        return chat;
    }

    private static boolean manager(State.Chat chat, long user) {
        return !chat.members.get(user).role.equals("member");
    }

    /** The user ids of "members", each of which must be a friend of the user. */
    private List<Long> friends(StubServer.Request r) throws ApiError {
        List<Long> ids = new ArrayList<>();
        JSONArray members = r.p.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            long id = members.optLong(i);
            if (!state.users.containsKey(id) || !state.friends(r.user.id, id)) throw new ApiError("Invite friends only");
            ids.add(id);
        }
        return ids;
    }

    private Object create(StubServer.Request r) throws Exception {
        String title = r.p.optString("title").trim();
        if (title.isEmpty() || title.length() > 64) throw new ApiError("Invalid length");
        List<Long> members = friends(r);
        State.Chat chat = new State.Chat();
        chat.id = "g" + state.nextGroup++;
        chat.kind = "group";
        chat.title = title;
        chat.created = state.now();
        chat.members.put(r.user.id, new State.Member());
        chat.members.get(r.user.id).role = "owner";
        for (long id : members) chat.members.putIfAbsent(id, new State.Member());
        state.chats.put(chat.id, chat);
        return State.obj("chat", chat.id);
    }

    private Object group(StubServer.Request r) throws Exception {
        State.Chat chat = group(r.p.optString("chat"), r.user.id);
        JSONObject info = State.obj("id", chat.id, "kind", "group", "title", chat.title, "display_title", chat.title,
            "avatar", chat.avatar, "approval", chat.approval, "role", chat.members.get(r.user.id).role);
        JSONArray members = new JSONArray();
        for (Map.Entry<Long, State.Member> entry : chat.members.entrySet()) {
            State.User user = state.users.get(entry.getKey());
            State.Member member = entry.getValue();
            members.put(State.obj("user_id", user.id, "nickname", user.nickname, "account", user.account,
                "role", member.role, "avatar", user.avatar, "muted", member.muted, "no_friend", member.noFriend));
        }
        JSONArray requests = new JSONArray();
        if (manager(chat, r.user.id))
            for (State.JoinRequest request : state.joinRequests.values())
                if (request.chat.equals(chat.id) && request.status.equals("pending")) {
                    State.User user = state.users.get(request.user);
                    requests.put(State.obj("id", request.id, "nickname", user.nickname, "account", user.account));
                }
        return State.obj("chat", info, "members", members, "requests", requests);
    }

    /** With approval on, a plain member's invitation becomes a join request for the managers. */
    private Object invite(StubServer.Request r) throws Exception {
        State.Chat chat = group(r.p.optString("chat"), r.user.id);
        List<Long> members = friends(r);
        boolean direct = !chat.approval || manager(chat, r.user.id);
        for (long id : members) {
            if (chat.members.containsKey(id)) continue;
            if (direct) {
                chat.members.put(id, new State.Member());
                continue;
            }
            boolean pending = false;
            for (State.JoinRequest request : state.joinRequests.values())
                pending |= request.chat.equals(chat.id) && request.user == id && request.status.equals("pending");
            if (pending) continue;
            State.JoinRequest request = new State.JoinRequest();
            request.id = state.nextJoin++;
            request.chat = chat.id;
            request.user = id;
            request.inviter = r.user.id;
            request.created = state.now();
            state.joinRequests.put(request.id, request);
        }
        return new JSONObject();
    }

    private Object approve(StubServer.Request r) throws Exception {
        State.JoinRequest request = state.joinRequests.get(r.p.optLong("id"));
        if (request == null || !request.status.equals("pending")) throw new ApiError("Request unavailable");
        State.Chat chat = group(request.chat, r.user.id);
        if (!manager(chat, r.user.id)) throw new ApiError("Group administrator required");
        boolean accept = r.p.optBoolean("accept");
        request.status = accept ? "accepted" : "rejected";
        if (accept) chat.members.putIfAbsent(request.user, new State.Member());
        return new JSONObject();
    }

    private Object manage(StubServer.Request r) throws Exception {
        long me = r.user.id;
        State.Chat chat = group(r.p.optString("chat"), me);
        String op = r.p.optString("op");
        boolean value = r.p.optBoolean("value");
        boolean owner = chat.members.get(me).role.equals("owner");
        switch (op) {
            case "approval" -> {
                if (!manager(chat, me)) throw new ApiError("Group administrator required");
                chat.approval = value;
                return new JSONObject();
            }
            case "dissolve" -> {
                if (!owner) throw new ApiError("Owner required");
                chat.dissolved = true;
                return new JSONObject();
            }
            case "mute", "no_friend", "kick", "role", "transfer" -> {
            }
            default -> throw new ApiError("Invalid request");
        }
        if (op.equals("role") || op.equals("transfer")) {
            if (!owner) throw new ApiError("Owner required");
        } else if (!manager(chat, me)) throw new ApiError("Group administrator required");
        long id = r.p.optLong("id");
        State.Member target = chat.members.get(id);
        if (target == null) throw new ApiError("User unavailable");
        if (target.role.equals("owner")) throw new ApiError("Owner is protected");
        switch (op) {
            case "mute" -> target.muted = value;
            case "no_friend" -> target.noFriend = value;
            case "role" -> target.role = value ? "admin" : "member";
            case "kick" -> chat.members.remove(id);
            default -> {
                target.role = "owner";
                chat.members.get(me).role = "admin";
            }
        }
        return new JSONObject();
    }

    private Object leave(StubServer.Request r) throws Exception {
        State.Chat chat = group(r.p.optString("chat"), r.user.id);
        if (chat.members.get(r.user.id).role.equals("owner")) throw new ApiError("Transfer ownership before leaving");
        chat.members.remove(r.user.id);
        return new JSONObject();
    }

    private Object avatar(StubServer.Request r) throws Exception {
        State.Chat chat = group(r.p.optString("chat"), r.user.id);
        if (!manager(chat, r.user.id)) throw new ApiError("Group administrator required");
        String file = r.p.optString("file");
        if (!state.files.containsKey(file)) throw new ApiError("File unavailable");
        chat.avatar = file;
        return State.obj("avatar", file);
    }
}
