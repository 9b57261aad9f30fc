// Stand-in for the HeyHello server (see StubServer): accounts, sessions, points and reports.
package im.heyhello.server;

import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** register, login, me, password, profile, logout, devices, kick-device, account-delete-request, ledger, avatar, push-register, report, reports, notices. */
final class Accounts {
    private final State state;

    Accounts(State state) {
        this.state = state;
    }

    void into(Map<String, StubServer.Handler> handlers) {
        handlers.put("register", this::register);
        handlers.put("login", this::login);
        handlers.put("me", this::me);
        handlers.put("password", this::password);
        handlers.put("profile", this::profile);
        handlers.put("logout", this::logout);
        handlers.put("devices", this::devices);
        handlers.put("kick-device", this::kickDevice);
        handlers.put("account-delete-request", this::deleteRequest);
        handlers.put("ledger", this::ledger);
        handlers.put("avatar", this::avatar);
        handlers.put("push-register", this::pushRegister);
        handlers.put("notices", this::notices);
        handlers.put("report", this::report);
        handlers.put("reports", this::reports);
    }

    static void checkPassword(String password) throws ApiError {
        if (password.length() < 6 || password.length() > 64 || !password.matches(".*[A-Z].*")
            || !password.matches(".*[a-z].*"))
            throw new ApiError("Password needs 6–64 characters, uppercase and lowercase");
    }

    private Object register(StubServer.Request r) throws Exception {
        String account = r.p.optString("account"), password = r.p.optString("password"),
            invite = r.p.optString("invite").trim();
        if (!account.matches("[A-Za-z0-9]{5,32}")) throw new ApiError("Account: 5–32 letters or digits");
        checkPassword(password);
        if (state.userByAccount(account) != null) throw new ApiError("Account already exists");
        if (!invite.isEmpty() && state.userByInvite(invite) == null) throw new ApiError("Invalid invitation");
        State.User user = state.createUser(account, password, false);
        State.Session session = state.signIn(user, r.p.optString("device"), r.ip);
        return State.obj("token", session.token, "user", state.user(user));
    }

    private Object login(StubServer.Request r) throws Exception {
        State.User user = state.userByAccount(r.p.optString("account"));
        if (user == null || !user.password.equals(r.p.optString("password")))
            throw new ApiError("Invalid credentials");
        if (user.deletionPending) throw new ApiError("Account deletion pending");
        State.Session session = state.signIn(user, r.p.optString("device"), r.ip);
        return State.obj("token", session.token, "user", state.user(user));
    }

    private Object me(StubServer.Request r) throws Exception {
        JSONObject user = state.user(r.user);
        user.put("invite", r.user.invite);
        user.put("balance", r.user.balance);
        user.put("force_password", r.user.forcePassword);
        JSONArray config = new JSONArray().put(State.obj("name", "auto_options", "value", State.AUTO_OPTIONS));
        return State.obj("user", user, "config", config);
    }

    private Object password(StubServer.Request r) throws Exception {
        if (!r.user.password.equals(r.p.optString("old"))) throw new ApiError("Incorrect old password");
        String password = r.p.optString("password");
        checkPassword(password);
        r.user.password = password;
        r.user.forcePassword = false;
        return new JSONObject();
    }

    private Object profile(StubServer.Request r) throws Exception {
        String nickname = r.p.optString("nickname").trim();
        if (nickname.isEmpty() || nickname.length() > 32) throw new ApiError("Invalid nickname");
        r.user.nickname = nickname;
        r.user.lang = r.p.optString("lang");
        return new JSONObject();
    }

    private Object logout(StubServer.Request r) {
        state.sessions.remove(r.session.token);
        return new JSONObject();
    }

    private Object devices(StubServer.Request r) throws Exception {
        JSONArray devices = new JSONArray();
        for (State.Session session : state.sessions.values())
            if (session.user == r.user.id)
                devices.put(State.obj("id", String.valueOf(session.id), "device", session.device,
                    "current", session == r.session, "ip", session.ip, "last_seen", session.lastSeen,
                    "created", session.created));
        return devices;
    }

    private Object kickDevice(StubServer.Request r) {
        String id = r.p.optString("id");
        state.sessions.values().removeIf(session -> session.user == r.user.id && String.valueOf(session.id).equals(id));
        return new JSONObject();
    }

    private Object deleteRequest(StubServer.Request r) throws Exception {
        if (!r.user.password.equals(r.p.optString("password"))) throw new ApiError("Invalid credentials");
        for (State.Chat chat : state.chats.values())
            if (State.member(chat, r.user.id) && chat.kind.equals("group")
                && chat.members.get(r.user.id).role.equals("owner"))
                throw new ApiError("Transfer ownership before deleting account");
        r.user.deletionPending = true;
        state.sessions.values().removeIf(session -> session.user == r.user.id);
        return new JSONObject();
    }

    private Object ledger(StubServer.Request r) throws Exception {
        long before = r.p.optLong("before", Long.MAX_VALUE);
        JSONArray page = new JSONArray();
        for (int i = state.ledger.size() - 1; i >= 0 && page.length() < 100; i--) {
            State.Entry entry = state.ledger.get(i);
            if (entry.user == r.user.id && entry.id < before)
                page.put(State.obj("id", entry.id, "kind", entry.kind, "created", entry.created,
                    "delta", entry.delta, "balance", entry.balance, "reason", entry.reason));
        }
        return page;
    }

    private Object avatar(StubServer.Request r) throws Exception {
        String file = r.p.optString("file");
        if (!state.files.containsKey(file)) throw new ApiError("File unavailable");
        r.user.avatar = file;
        return State.obj("avatar", file);
    }

    private Object pushRegister(StubServer.Request r) {
        r.session.push = r.p.optString("token");
        return new JSONObject();
    }

    private Object notices(StubServer.Request r) throws Exception {
        return state.notices(r.user.id);
    }

    private Object report(StubServer.Request r) throws Exception {
        long user = r.p.optLong("user");
        String message = r.p.optString("message");
        if (!state.users.containsKey(user)) throw new ApiError("Account not found");
        if (!message.isEmpty()) state.messageOf(message, r.user.id);
        State.Report report = new State.Report();
        report.id = state.nextReport++;
        report.reporter = r.user.id;
        report.user = user;
        report.message = message;
        report.reason = r.p.optString("reason");
        report.detail = r.p.optString("detail");
        report.created = state.now();
        state.reports.add(report);
        return new JSONObject();
    }

    private Object reports(StubServer.Request r) throws Exception {
        JSONArray reports = new JSONArray();
        for (int i = state.reports.size() - 1; i >= 0; i--) {
            State.Report report = state.reports.get(i);
            if (report.reporter != r.user.id) continue;
            State.User user = state.users.get(report.user);
            reports.put(State.obj("id", report.id, "created", report.created, "reason", report.reason,
                "detail", report.detail, "nickname", user.nickname, "account", user.account,
                "status", report.status, "action", report.action));
        }
        return reports;
    }
}
