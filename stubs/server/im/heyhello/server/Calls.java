// Stand-in for the HeyHello server (see StubServer): call signalling.
package im.heyhello.server;

import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * call-ice, call-start, call-poll, call-answer, call-signal, call-connected, call-end. A call
 * rings until answered, ended or State.RING_MS pass (then missed, see State.sweep); finished calls
 * stay pollable with status "ended" or "missed" and leave a "call" message in the private chat.
 */
final class Calls {
    private final State state;

    Calls(State state) {
        this.state = state;
    }

    void into(Map<String, StubServer.Handler> handlers) {
        handlers.put("call-ice", this::ice);
        handlers.put("call-start", this::start);
        handlers.put("call-poll", this::poll);
        handlers.put("call-answer", this::answer);
        handlers.put("call-signal", this::signal);
        handlers.put("call-connected", this::connected);
        handlers.put("call-end", this::end);
    }

    private static boolean live(State.Call call) {
        return call.status.equals("ringing") || call.status.equals("active");
    }

    /** The call if the user is its caller or callee, else "Call unavailable". */
    private State.Call call(StubServer.Request r) throws ApiError {
        State.Call call = state.calls.get(r.p.optString("id"));
        if (call == null || call.caller != r.user.id && call.callee != r.user.id) throw new ApiError("Call unavailable");
        return call;
    }

    private Object ice(StubServer.Request r) throws Exception {
        JSONObject stun = State.obj("urls", new JSONArray().put("stun:localhost:3478"));
        return State.obj("iceServers", new JSONArray().put(stun));
    }

    private Object start(StubServer.Request r) throws Exception {
        long peer = r.p.optLong("id");
        if (peer == r.user.id) throw new ApiError("Call not allowed");
        State.User callee = state.users.get(peer);
        if (callee == null || callee.deletionPending) throw new ApiError("User unavailable");
        if (!state.mayTalk(r.user.id, peer)) throw new ApiError("Friendship required or blocked");
        State.Call call = new State.Call();
        call.id = "c" + state.nextCall++;
        call.kind = r.p.optString("kind").equals("video") ? "video" : "audio";
        call.offer = r.p.optString("offer");
        call.caller = r.user.id;
        call.callee = peer;
        call.created = state.now();
        call.callerSession = r.session.token;
        state.calls.put(call.id, call);
        return State.obj("id", call.id);
    }

    /** {} lists the user's ringing and active calls; {id[, after]} gives one call with the peer's signals. */
    private Object poll(StubServer.Request r) throws Exception {
        long me = r.user.id;
        if (!r.p.has("id")) {
            JSONArray list = new JSONArray();
            for (State.Call call : state.calls.values())
                if ((call.caller == me || call.callee == me) && live(call))
                    list.put(State.obj("id", call.id, "caller", call.caller, "callee", call.callee,
                        "status", call.status, "nickname", state.users.get(call.caller).nickname, "kind", call.kind));
            return list;
        }
        State.Call call = state.calls.get(r.p.optString("id"));
        if (call == null || call.caller != me && call.callee != me)
            // An unknown call reads as ended, so a call screen waiting on it closes.
            return State.obj("call", State.obj("id", r.p.optString("id"), "status", "ended", "kind", "audio",
                "caller", 0L, "callee", 0L, "offer", "", "answer", ""), "answered_here", false, "signals", new JSONArray());
        long after = r.p.optLong("after");
        JSONArray signals = new JSONArray();
        for (State.Signal signal : call.signals)
            if (signal.from != me && signal.id > after) signals.put(State.obj("id", signal.id, "payload", signal.payload));
        boolean here = r.session.token.equals(me == call.caller ? call.callerSession : call.answerSession);
        return State.obj("call", State.obj("id", call.id, "status", call.status, "kind", call.kind,
            "caller", call.caller, "callee", call.callee, "offer", call.offer, "answer", call.answer),
            "answered_here", here, "signals", signals);
    }

    private Object answer(StubServer.Request r) throws Exception {
        State.Call call = call(r);
        if (call.callee != r.user.id) throw new ApiError("Cannot answer");
        if (call.status.equals("active")) throw new ApiError("Already answered");
        if (!live(call)) throw new ApiError("Call unavailable");
        call.status = "active";
        call.answer = r.p.optString("answer");
        call.answerSession = r.session.token;
        call.answered = state.now();
        return new JSONObject();
    }

    private Object signal(StubServer.Request r) throws Exception {
        State.Call call = call(r);
        if (!live(call)) throw new ApiError("Call unavailable");
        State.Signal signal = new State.Signal();
        signal.id = state.nextSignal++;
        signal.from = r.user.id;
        signal.payload = r.p.optString("payload");
        call.signals.add(signal);
        return new JSONObject();
    }

    /** The first report starts the duration of a completed call. */
    private Object connected(StubServer.Request r) throws Exception {
        State.Call call = call(r);
        if (!live(call)) throw new ApiError("Call unavailable");
        if (call.connected == 0) call.connected = state.now();
        return new JSONObject();
    }

    /**
     * Failed if the reason says so; a ringing call ended by the callee is declined, by the caller
     * cancelled; an active call is completed with its duration in seconds.
     */
    private Object end(StubServer.Request r) throws Exception {
        State.Call call = call(r);
        if (!live(call)) return new JSONObject();
        long now = state.now();
        if (r.p.optString("reason").equals("failed")) state.finish(call, "failed", 0);
        else if (call.status.equals("ringing"))
            state.finish(call, r.user.id == call.callee ? "declined" : "cancelled", 0);
        else state.finish(call, "completed", (now - (call.connected > 0 ? call.connected : call.answered)) / 1000);
        return new JSONObject();
    }
}
