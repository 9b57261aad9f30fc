/*
 * Builds the user-facing text for the app's supported languages. It picks the language from a
 * saved preference, falling back to the system locale. It wraps a Context so resources resolve in
 * that language. It turns server status strings and error messages into localized resource
 * strings. The methods are stateless apart from the "language" preference. selected and wrap both
 * reduce tags through normalize, so any result is one of CODES. The error overloads route
 * exceptions and "English / 中文" server messages through two switch lookups.
 */
package im.heyhello;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

/** Locale, names, and user-facing error translation. */
public final class I18n {
    /**
     * Parallel to NAMES by index; displayName relies on both arrays keeping the same order and
     * length.
     */
    public static final String[] CODES = {"zh-CN", "zh-TW", "en", "th", "vi", "ru", "de", "fr", "es", "ja", "ko"};
    public static final String[] NAMES = {"简体中文", "繁體中文", "English", "ไทย", "Tiếng Việt", "Русский", "Deutsch", "Français", "Español", "日本語", "한국어"};

    /**
     * Builds a call summary such as "video call · completed 02:05". The length is appended only
     * for completed calls.
     */
    static String call(Context context, JSONObject call) {
        String status = call.optString("call_status");
        // Any status not listed, including an empty or missing one, is shown as a connection
        // failure.
        int statusText = status.equals("completed") ? R.string.ui_call_completed
                : status.equals("declined") ? R.string.ui_call_declined
                : status.equals("cancelled") ? R.string.ui_call_cancelled
                : status.equals("missed") ? R.string.ui_call_missed : R.string.ui_call_connection_failed;
        long seconds = call.optLong("call_duration");
        // For example, 125 seconds gives "02:05". Minutes are not capped at 59, so 6000 seconds
        // gives "100:00". Locale.ROOT keeps the digits ASCII whatever the locale.
        String length = String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
        return context.getString(call.optString("call_kind").equals("video") ? R.string.ui_video_call
                : R.string.ui_audio_call)
                + " · " + context.getString(statusText)
                + (status.equals("completed") ? " " + length : "");
    }

    private I18n() {}

    /**
     * Maps any locale tag onto one of CODES. Underscores are accepted, so "zh_HK" is read as
     * "zh-HK". For Chinese, an explicit script wins over the region. Otherwise TW, HK and MO go to
     * traditional and everything else goes to simplified. Other languages match on the language
     * part only. For example, "pt-BR" has language "pt", which is not in CODES, so the result is
     * "en".
     */
    public static String normalize(String tag) {
        Locale locale = Locale.forLanguageTag(tag.replace('_', '-'));
        if (locale.getLanguage().equals("zh")) {
            if (locale.getScript().equals("Hant")) return "zh-TW";
            if (locale.getScript().equals("Hans")) return "zh-CN";
            if (locale.getCountry().equals("TW") || locale.getCountry().equals("HK")
                    || locale.getCountry().equals("MO")) return "zh-TW";
            return "zh-CN";
        }
        // The zh entries can never match here because Chinese returned above; only the bare
        // language codes are compared.
        for (String code : CODES) {
            if (code.equals(locale.getLanguage())) return code;
        }
        return "en";
    }

    /**
     * An empty saved value means "follow the system", and the first system locale is used. A saved
     * value is still normalized, so a stale or odd tag still lands on a supported code.
     */
    public static String selected(Context base) {
        String saved = base.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("language", "");
        return normalize(saved.isEmpty()
                ? Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag()
                : saved);
    }

    /**
     * Returns a new context whose configuration has a single locale from selected. The base
     * context and its resources are left untouched.
     */
    public static Context wrap(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(Locale.forLanguageTag(selected(base))));
        return base.createConfigurationContext(configuration);
    }

    public static Locale locale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Unknown codes, including null, fall back to the English name.
     */
    public static String displayName(String code) {
        for (int index = 0; index < CODES.length; index++) {
            if (CODES[index].equals(code)) return NAMES[index];
        }
        return "English";
    }

    /**
     * Any role other than "owner" or "admin" is shown as a plain member.
     */
    public static String role(Context context, String value) {
        return context.getString(value.equals("owner") ? R.string.ui_owner : value.equals("admin") ? R.string.ui_admin : R.string.ui_member);
    }

    /**
     * "refunded" is worded as returned; every other status reads as pending.
     */
    public static String packetStatus(Context context, String value) {
        return context.getString(value.equals("claimed") ? R.string.ui_claimed : value.equals("refunded") ? R.string.ui_returned : R.string.ui_pending);
    }

    public static String ledger(Context context, String value) {
        return context.getString(value.equals("packet-send") ? R.string.ui_packet_sent
                : value.equals("packet-claim") ? R.string.ui_packet_received
                : value.equals("packet-refund") ? R.string.ui_packet_returned : R.string.ui_points_adjustment);
    }

    /**
     * Only the exact second counts for 0, one day, seven days and 30 days get named labels. Any
     * other value, e.g. 3600, is shown as a raw number of seconds.
     */
    public static String duration(Context context, long seconds) {
        if (seconds == 0) return context.getString(R.string.ui_off);
        if (seconds == 86400) return context.getString(R.string.ui_24_hours);
        if (seconds == 604800) return context.getString(R.string.ui_7_days);
        if (seconds == 2592000) return context.getString(R.string.ui_1_month);
        return context.getString(R.string.ui_seconds_1_d, seconds);
    }

    /**
     * The server sends a bilingual prefix; only when it matches exactly is the remainder inserted
     * into the localized template. Otherwise the text is shown unchanged.
     */
    public static String notice(Context context, String value) {
        String prefix = "New login / 新设备登录: ";
        return value.startsWith(prefix)
                ? context.getString(R.string.ui_new_device_login_1_s, value.substring(prefix.length()))
                : value;
    }

    /**
     * Parses "Auto-delete / 自动删除: 86400s" by removing the prefix and every "s", then parsing the
     * number. Here that yields 86400 and the 24-hour label.
     */
    public static String system(Context context, String value) {
        String prefix = "Auto-delete / 自动删除: ";
        if (!value.startsWith(prefix)) return value;
        String duration = value.substring(prefix.length());
        // The off marker is not numeric, so it is matched before parsing and rendered as duration
        // 0.
        if (duration.equals("Off / 关闭")) {
            return context.getString(R.string.ui_auto_delete_1_s, duration(context, 0));
        }
        try {
            return context.getString(R.string.ui_auto_delete_1_s,
                    duration(context, Long.parseLong(duration.replace("s", ""))));
        } catch (NumberFormatException ignored) {
            return value;
        }
    }

    /**
     * Exception type takes priority over message text. Any IOException becomes the connection
     * hint, and a NumberFormatException from local parsing becomes the whole-number hint.
     * Everything else is looked up by its message.
     */
    public static String error(Context context, Throwable error) {
        if (error instanceof IOException) {
            return context.getString(R.string.ui_check_your_connection_and_try_again);
        }
        if (error instanceof NumberFormatException) {
            return context.getString(R.string.ui_enter_a_positive_whole_number);
        }
        return error(context, error.getMessage());
    }

    public static String error(Context context, String message) {
        // Server errors are "English / 中文"; the English part is the lookup key.
        // Unknown errors fall back to the generic retry message.
        String key = message == null ? "" : message.split(" / ", 2)[0];
        // The first switch yields -1 for unknown keys, which hands the lookup to the second switch
        // below. A new key can go in either switch. Keys must match exactly, including the en
        // dashes in the range messages.
        int resource = switch (key) {
            case "Invalid credentials" -> R.string.ui_invalid_account_or_password;
            case "File too large" -> R.string.ui_file_exceeds_the_size_limit;
            case "Speaking prohibited" -> R.string.ui_messaging_is_prohibited;
            case "Storage quota exceeded" -> R.string.ui_storage_quota_exceeded;
            case "Group rule prohibits requests", "Friend requests prohibited" -> R.string.ui_friend_requests_are_prohibited;
            case "Insufficient points" -> R.string.ui_insufficient_points;
            case "Video too long" -> R.string.ui_video_exceeds_the_duration_limit;
            case "Account not found", "User unavailable" -> R.string.ui_account_not_found;
            case "Login prohibited" -> R.string.ui_login_is_prohibited;
            case "Invalid nickname" -> R.string.ui_invalid_nickname;
            case "Already answered" -> R.string.ui_answered_elsewhere;
            case "Too many requests" -> R.string.ui_too_many_requests_try_again_later;
            case "Already exists", "Account already exists", "Duplicate" -> R.string.ui_this_account_already_exists;
            case "Already friends" -> R.string.ui_already_friends;
            case "Invalid length" -> R.string.ui_invalid_text_length;
            case "Group full" -> R.string.ui_group_is_full;
            case "Group creation limit", "Recipient group limit" -> R.string.ui_group_limit_reached;
            case "Permission denied", "Owner required", "Administrator required", "Group administrator required",
                    "Call not allowed", "Cannot answer" -> R.string.ui_permission_denied;
            case "Not your packet" -> R.string.ui_permission_denied;
            case "Only your text can be edited" -> R.string.ui_only_your_text_messages_can_be_edited;
            case "Friendship required", "Friendship required or blocked", "Invite friends only" -> R.string.ui_friendship_required_or_user_blocked;
            case "Invitation required" -> R.string.ui_invitation_code_required;
            case "Owner is protected" -> R.string.ui_cannot_change_the_group_owner_this_way;
            case "Change temporary password first" -> R.string.ui_change_your_temporary_password_first;
            case "Transfer ownership before leaving" -> R.string.ui_transfer_ownership_before_leaving;
            case "Transfer ownership before deleting account" -> R.string.ui_deletion_owner;
            case "Account deletion pending" -> R.string.ui_deletion_pending;
            default -> -1;
        };
        return context.getString(resource != -1 ? resource
                : switch (key) {
                    case "Administrator account cannot be deleted" -> R.string.ui_deletion_admin;
                    case "Account: 5–32 letters or digits" -> R.string.ui_account_5_32_letters_or_digits;
                    case "Password needs 6–64 characters, uppercase and lowercase" ->
                            R.string.ui_password_needs_6_64_characters_with_uppercase_and_lowercase_letters;
                    case "Registration closed" -> R.string.ui_registration_is_closed;
                    case "Incorrect old password" -> R.string.ui_incorrect_current_password;
                    case "Account cleanup incomplete; retry" -> R.string.ui_deletion_cleanup;
                    case "Positive integer required", "Amount overflow" -> R.string.ui_enter_a_positive_whole_number;
                    case "File unavailable", "Message unavailable", "Chat unavailable", "Group unavailable",
                            "Request unavailable" -> R.string.ui_content_unavailable;
                    case "Cannot forward this message" -> R.string.ui_cannot_forward_this_message;
                    case "Packet expired or returned" -> R.string.ui_packet_expired_or_returned;
                    case "Cannot add yourself" -> R.string.ui_you_cannot_add_yourself;
                    case "Invalid invitation" -> R.string.ui_invalid_invitation_code;
                    case "Request pending" -> R.string.ui_request_awaiting_approval;
                    case "Call unavailable" -> R.string.ui_call_ended;
                    case "Please log in" -> R.string.ui_please_sign_in_again;
                    // Reached for null, empty or unrecognized messages, so every input resolves to
                    // some resource string.
                    default -> R.string.ui_please_try_again_later;
                });
    }
}
