// Stand-in for the HeyHello server: a small in-memory server that follows shared/api.md
// (part "Decided" and sections 2-5) so the app can be run and tested without the real one.
package im.heyhello.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server: binds 127.0.0.1 and answers
 * <ul>
 * <li>{@code POST /api/<method>}: body = the parameters as JSON, header
 *     {@code Authorization: Bearer <token>}; 200 with the result, or another status with
 *     {@code {"error": "English / 中文"}} (401 for "Please log in");</li>
 * <li>{@code POST /api/upload} (body = the bytes, {@code Content-Type}, URL-encoded
 *     {@code X-File-Name}) and {@code GET /api/files/<id>};</li>
 * <li>{@code GET /legal/privacy} and {@code GET /legal/terms}.</li>
 * </ul>
 * Options (command line, or the arguments of {@link #start(String...)}):
 * {@code --port N} (default 8080; 0 picks a free port), {@code --balance N} (points each new
 * account starts with, booked as a ledger adjustment; default 1000) and
 * {@code --temp-account name:Password} (repeatable: an account flagged force_password).
 */
public final class StubServer {
    /** The work behind one API method, run while holding the state's lock. */
    interface Handler {
        Object run(Request request) throws Exception;
    }

    /** One API call: the caller's session and user (null for register and login), parameters and address. */
    static final class Request {
        final State.Session session;
        final State.User user;
        final JSONObject p;
        final String ip;

        Request(State.Session session, State.User user, JSONObject p, String ip) {
            this.session = session;
            this.user = user;
            this.p = p;
            this.ip = ip;
        }
    }

    private static final Set<String> OPEN = Set.of("register", "login");
    private static final Set<String> FORCED = Set.of("me", "password", "logout");

    private final State state;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor;

    private StubServer(int port, State state) throws IOException {
        this.state = state;
        new Accounts(state).into(handlers);
        new Contacts(state).into(handlers);
        new Chats(state).into(handlers);
        new Packets(state).into(handlers);
        new Groups(state).into(handlers);
        new Calls(state).into(handlers);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Starts a server with the command-line options, e.g.
     * {@code start("--port", "0", "--balance", "500", "--temp-account", "tempuser:Password1")}.
     */
    public static StubServer start(String... args) throws IOException {
        int port = 8080;
        long balance = 1000;
        List<String> temporary = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--balance" -> balance = Long.parseLong(args[i + 1]);
                case "--temp-account" -> temporary.add(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        State state = new State(balance);
        for (String account : temporary) {
            int colon = account.indexOf(':');
            state.createUser(account.substring(0, colon), account.substring(colon + 1), true);
        }
        return new StubServer(port, state);
    }

    /** The port the server listens on (useful after --port 0). */
    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args);
        System.out.println("HeyHello stub server on http://localhost:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            try {
                if (method.equals("GET") && path.startsWith("/legal/")) legal(exchange, path.substring(7));
                else if (method.equals("GET") && path.startsWith("/api/files/")) file(exchange, path.substring(11));
                else if (method.equals("POST") && path.equals("/api/upload")) upload(exchange);
                else if (method.equals("POST") && path.startsWith("/api/")) api(exchange, path.substring(5));
                else throw new ApiError("Not found");
            } catch (ApiError error) {
                fail(exchange, error);
            } catch (JSONException error) {
                fail(exchange, new ApiError("Invalid request"));
            } catch (IOException error) {
                throw error;
            } catch (Exception error) {
                error.printStackTrace();
                fail(exchange, new ApiError("Server error"));
            }
        }
    }

    private static void fail(HttpExchange exchange, ApiError error) throws IOException {
        send(exchange, error.status, "application/json; charset=utf-8",
            ("{\"error\":" + JSONObject.quote(error.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void api(HttpExchange exchange, String name) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject params = body.isBlank() ? new JSONObject() : new JSONObject(body);
        Handler handler = handlers.get(name);
        if (handler == null) throw new ApiError("Not found");
        Object result;
        synchronized (state) {
            state.sweep();
            State.Session session = null;
            State.User user = null;
            if (!OPEN.contains(name)) {
                session = session(exchange);
                user = state.users.get(session.user);
                if (user.forcePassword && !FORCED.contains(name)) throw new ApiError("Change temporary password first");
            }
            result = handler.run(new Request(session, user, params,
                exchange.getRemoteAddress().getAddress().getHostAddress()));
        }
        send(exchange, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The session named by the Authorization header, else "Please log in". Caller holds the lock. */
    private State.Session session(HttpExchange exchange) throws ApiError {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        State.Session session = header != null && header.startsWith("Bearer ")
            ? state.sessions.get(header.substring(7)) : null;
        if (session == null) throw new ApiError("Please log in");
        session.lastSeen = state.now();
        return session;
    }

    private void upload(HttpExchange exchange) throws IOException, ApiError, JSONException {
        byte[] bytes;
        try (InputStream input = exchange.getRequestBody()) {
            bytes = input.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String name = exchange.getRequestHeaders().getFirst("X-File-Name");
        JSONObject result;
        synchronized (state) {
            State.Session session = session(exchange);
            if (state.users.get(session.user).forcePassword) throw new ApiError("Change temporary password first");
            State.StoredFile file = new State.StoredFile();
            do file.id = state.randomText(24, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
            while (state.files.containsKey(file.id));
            file.mime = type == null || type.isEmpty() ? "application/octet-stream" : type;
            file.name = name == null || name.isEmpty() ? "file" : URLDecoder.decode(name, StandardCharsets.UTF_8);
            file.bytes = bytes;
            state.files.put(file.id, file);
            result = State.obj("id", file.id, "mime", file.mime, "name", file.name);
        }
        send(exchange, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange, String id) throws IOException, ApiError {
        State.StoredFile file;
        synchronized (state) {
            session(exchange);
            file = state.files.get(id);
        }
        if (file == null) throw new ApiError("File unavailable");
        send(exchange, 200, file.mime, file.bytes);
    }

    private void legal(HttpExchange exchange, String page) throws IOException, ApiError {
        String text = switch (page) {
            case "privacy" -> """
                HeyHello privacy policy (draft)

                HeyHello keeps your account name, nickname, avatar, contacts, messages and the \
                files you send so that the service can deliver them. Messages under an auto-delete \
                timer are removed when it runs out. We do not sell your data. You can delete your \
                account in Account security; its data is then removed.
                """;
            case "terms" -> """
                HeyHello terms of service (draft)

                Use HeyHello lawfully and respect other people. Do not send spam, harassment, \
                fraud, sexual or violent content. Reported content may be removed and accounts \
                may be restricted. Points and red packets have no cash value.
                """;
            default -> throw new ApiError("Not found");
        };
        send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
