/*
 * The app's HTTP client for the HeyHello server. Every API method is POST <server>/api/<method>
 * with the parameters as a JSON body and "Authorization: Bearer <token>" when a session exists;
 * HTTP 200 carries the result (a JSON object or array), any other status {"error": "English /
 * 中文"}, which becomes an Exception with that text (I18n.error localises it). A 401 for the current
 * session signs it out here, so error() returns to sign-in. Files go up through /api/upload and
 * come back from /api/files/<id>. The session token and the server address live in the "prefs"
 * preferences under "token" and "server".
 */
package im.heyhello;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class Client {
    static final String DEFAULT_SERVER = "http://localhost:8080";
    /** The current session, "" when signed out. Read from several threads. */
    static volatile String token = "";
    private static volatile String server = DEFAULT_SERVER;
    /** Application context from restore(), used to clear a session the server rejected. */
    private static volatile Context app;

    /** Loads the saved session and server address; runs at process start and in MainActivity. */
    static void restore(Context context) {
        Context application = context.getApplicationContext();
        app = application != null ? application : context;
        SharedPreferences preferences = prefs(app);
        server = preferences.getString("server", DEFAULT_SERVER);
        token = preferences.getString("token", "");
    }

    /** Stores the session in memory and in the preferences; "" signs out. */
    static synchronized void save(Context context, String value) {
        token = value;
        prefs(context).edit().putString("token", value).apply();
    }

    /** A JSON object from key/value pairs: obj("chat", id, "through", time). */
    static JSONObject obj(Object... pairs) {
        JSONObject value = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return value;
    }

    /** Calls method with the current session; returns a JSONObject or a JSONArray. */
    static Object api(String method, JSONObject params) throws Exception {
        return apiSession(method, params, token);
    }

    /** Like api() with an explicit session; a 401 clears it only if it is still the current one. */
    static Object apiSession(String method, JSONObject params, String session) throws Exception {
        HttpURLConnection connection = open("/api/" + method, session);
        byte[] body = params.toString().getBytes(StandardCharsets.UTF_8);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // No streaming mode: the JDK connection (Robolectric) drops the body of a 401 when streaming.
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body);
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
        return result(connection, session);
    }

    /** The signed-in user at startup: "me" with no parameters. */
    static Object startupMe() throws Exception {
        return api("me", obj());
    }

    /** A GET of server path with the current session; the caller reads the status and body. */
    static HttpURLConnection connection(String path) throws IOException {
        return open(path, token);
    }

    /**
     * Sends the content's bytes to /api/upload with its MIME type and URL-encoded display name;
     * returns {"id", "mime", "name"}.
     */
    static JSONObject upload(Context context, Uri uri) throws Exception {
        String session = token;
        String mime = PhotoFiles.mime(context, uri);
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri,
            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        // A URI without a provider (a file URI, for one) has no display name: its path gives it.
        if (name == null) name = uri.getLastPathSegment();
        if (name == null) name = "file";
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("File unavailable");
            HttpURLConnection connection = open("/api/upload", session);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", mime);
            connection.setRequestProperty("X-File-Name", URLEncoder.encode(name, "UTF-8"));
            connection.setChunkedStreamingMode(0);
            try (OutputStream output = connection.getOutputStream()) {
                PhotoFiles.transfer(input, output);
            } catch (IOException error) {
                connection.disconnect();
                throw error;
            }
            return (JSONObject) result(connection, session);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static HttpURLConnection open(String path, String session) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (!session.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + session);
        return connection;
    }

    /** Reads the answer: the parsed body on 200, else an Exception with the server's error text. */
    private static Object result(HttpURLConnection connection, String session) throws Exception {
        try {
            int status = connection.getResponseCode();
            InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (input != null) try (input) {
                PhotoFiles.transfer(input, bytes);
            }
            String text = bytes.toString("UTF-8");
            if (status == 200) return new JSONTokener(text).nextValue();
            if (status == 401) signedOut(session);
            String message = "";
            try {
                message = new JSONObject(text).optString("error");
            } catch (JSONException ignored) {
                // Not the server's error envelope; the status is reported instead.
            }
            throw new Exception(message.isEmpty() ? "HTTP " + status : message);
        } finally {
            connection.disconnect();
        }
    }

    /** The server no longer knows session: if it is the current one, sign out (memory and preferences). */
    private static synchronized void signedOut(String session) {
        if (session.isEmpty() || !session.equals(token)) return;
        if (app != null) save(app, "");
        else token = "";
    }
}
