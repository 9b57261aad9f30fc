// Stand-in for the HeyHello server (see StubServer): contacts.
package im.heyhello.server;

import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** search, friend-request, friend-accept, friends, block, blocks, friend-delete, open-chat. */
final class Contacts {
    private final State state;

    Contacts(State state) {
        this.state = state;
    }

    void into(Map<String, StubServer.Handler> handlers) {
        handlers.put("search", this::search);
        handlers.put("friend-request", this::friendRequest);
        handlers.put("friend-accept", this::friendAccept);
        handlers.put("friends", this::friends);
        handlers.put("block", this::block);
        handlers.put("blocks", this::blocks);
        handlers.put("friend-delete", this::friendDelete);
        handlers.put("open-chat", this::openChat);
    }

    /** Exact account, ignoring case. */
    private Object search(StubServer.Request r) throws Exception {
        JSONArray found = new JSONArray();
        State.User user = state.userByAccount(r.p.optString("query").trim());
        if (user != null) found.put(state.user(user));
        return found;
    }

    private Object friendRequest(StubServer.Request r) throws Exception {
        State.User target = state.userByAccount(r.p.optString("account").trim());
        if (target == null) throw new ApiError("Account not found");
        long me = r.user.id;
        if (target.id == me) throw new ApiError("Cannot add yourself");
        if (target.deletionPending) throw new ApiError("User unavailable");
        if (state.friends(me, target.id)) throw new ApiError("Already friends");
        if (target.blocked.contains(me)) throw new ApiError("Friend requests prohibited");
        for (State.Chat chat : state.chats.values())
            if (chat.kind.equals("group") && State.member(chat, me) && State.member(chat, target.id)
                && (chat.members.get(me).noFriend || chat.members.get(target.id).noFriend))
                throw new ApiError("Group rule prohibits requests");
        for (State.FriendRequest request : state.friendRequests) {
            if (!request.status.equals("pending")) continue;
            if (request.from == me && request.to == target.id) throw new ApiError("Request pending");
            if (request.from == target.id && request.to == me) {
                // Both asked: the earlier request is accepted.
                request.status = "accepted";
                state.friendships.add(State.pair(me, target.id));
                return new JSONObject();
            }
        }
        State.FriendRequest request = new State.FriendRequest();
        request.id = state.nextRequest++;
        request.from = me;
        request.to = target.id;
        request.created = state.now();
        state.friendRequests.add(request);
        return new JSONObject();
    }

    private Object friendAccept(StubServer.Request r) throws Exception {
        long id = r.p.optLong("id");
        for (State.FriendRequest request : state.friendRequests)
            if (request.id == id && request.to == r.user.id && request.status.equals("pending")) {
                boolean accept = r.p.optBoolean("accept");
                request.status = accept ? "accepted" : "rejected";
                if (accept) state.friendships.add(State.pair(request.from, request.to));
                return new JSONObject();
            }
        throw new ApiError("Request unavailable");
    }

    /** Friends in the order the friendships began, blocked ones included and flagged. */
    private Object friends(StubServer.Request r) throws Exception {
        JSONArray friends = new JSONArray();
        for (String pair : state.friendships) {
            String[] ids = pair.split("_");
            long a = Long.parseLong(ids[0]), b = Long.parseLong(ids[1]);
            if (a != r.user.id && b != r.user.id) continue;
            long other = a == r.user.id ? b : a;
            JSONObject friend = state.user(state.users.get(other));
            friend.put("blocked", r.user.blocked.contains(other));
            friends.put(friend);
        }
        return friends;
    }

    private Object block(StubServer.Request r) throws Exception {
        long id = r.p.optLong("id");
        if (!state.users.containsKey(id)) throw new ApiError("Account not found");
        if (r.p.optBoolean("value")) r.user.blocked.add(id);
        else r.user.blocked.remove(id);
        return new JSONObject();
    }

    private Object blocks(StubServer.Request r) throws Exception {
        JSONArray blocks = new JSONArray();
        for (long id : r.user.blocked) {
            State.User user = state.users.get(id);
            blocks.put(State.obj("id", user.id, "nickname", user.nickname, "account", user.account));
        }
        return blocks;
    }

    /** Ends the friendship and removes the private chat with its history for both. */
    private Object friendDelete(StubServer.Request r) throws Exception {
        long id = r.p.optLong("id");
        state.friendships.remove(State.pair(r.user.id, id));
        State.Chat chat = state.chats.remove("p" + State.pair(r.user.id, id));
        if (chat != null) for (State.Message message : chat.messages) state.messages.remove(message.id);
        return new JSONObject();
    }

    private Object openChat(StubServer.Request r) throws Exception {
        State.User peer = state.users.get(r.p.optLong("id"));
        if (peer == null || peer.deletionPending) throw new ApiError("User unavailable");
        if (!state.mayTalk(r.user.id, peer.id)) throw new ApiError("Friendship required or blocked");
        State.Chat chat = state.privateChat(r.user.id, peer.id);
        chat.removed.remove(r.user.id);
        return State.obj("chat", chat.id);
    }
}
