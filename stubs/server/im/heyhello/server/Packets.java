// Stand-in for the HeyHello server (see StubServer): red packets.
package im.heyhello.server;

import java.util.Map;
import org.json.JSONObject;

/**
 * packet-send, packet-details, packet-claim. A packet is a "packet" message in a private chat;
 * the message id is the packet id. Unclaimed packets go back to the sender after
 * State.PACKET_MS (State.sweep).
 */
final class Packets {
    private final State state;

    Packets(State state) {
        this.state = state;
    }

    void into(Map<String, StubServer.Handler> handlers) {
        handlers.put("packet-send", this::send);
        handlers.put("packet-details", this::details);
        handlers.put("packet-claim", this::claim);
    }

    private Object send(StubServer.Request r) throws Exception {
        long me = r.user.id;
        State.Chat chat = state.chatOf(r.p.optString("chat"), me);
        if (!chat.kind.equals("private")) throw new ApiError("Chat unavailable");
        String key = me + ":" + r.p.optString("id");
        String done = state.sent.get(key);
        if (done != null) return State.obj("id", done);
        Chats.mayPost(state, chat, me);
        Object amount = r.p.opt("amount");
        if (!(amount instanceof Integer || amount instanceof Long) || ((Number) amount).longValue() <= 0)
            throw new ApiError("Positive integer required");
        long points = ((Number) amount).longValue();
        if (points > r.user.balance) throw new ApiError("Insufficient points");
        state.entry(r.user, "packet-send", -points, "");
        State.Message message = state.add(chat, me, "packet", "");
        State.Packet packet = new State.Packet();
        packet.id = message.id;
        packet.chat = chat.id;
        packet.sender = me;
        packet.receiver = chat.a == me ? chat.b : chat.a;
        packet.amount = points;
        packet.created = message.time;
        packet.expires = message.time + State.PACKET_MS;
        state.packets.put(packet.id, packet);
        state.sent.put(key, message.id);
        return State.obj("id", message.id);
    }

    private State.Packet packet(StubServer.Request r) throws ApiError {
        State.Packet packet = state.packets.get(state.messageOf(r.p.optString("id"), r.user.id).id);
        if (packet == null) throw new ApiError("Message unavailable");
        return packet;
    }

    private Object details(StubServer.Request r) throws Exception {
        State.Packet packet = packet(r);
        return State.obj("id", packet.id, "amount", packet.amount, "status", packet.status,
            "sender", packet.sender, "sender_account", state.users.get(packet.sender).account,
            "receiver", packet.receiver, "receiver_account", state.users.get(packet.receiver).account,
            "created", packet.created, "expires", packet.expires);
    }

    private Object claim(StubServer.Request r) throws Exception {
        State.Packet packet = packet(r);
        if (packet.receiver != r.user.id) throw new ApiError("Not your packet");
        if (!packet.status.equals("pending")) throw new ApiError("Packet expired or returned");
        packet.status = "claimed";
        state.entry(r.user, "packet-claim", packet.amount, "");
        return new JSONObject();
    }
}
