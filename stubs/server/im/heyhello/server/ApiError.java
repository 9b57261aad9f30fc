// Stand-in for the HeyHello server (see StubServer): the error answers of the stub server.
package im.heyhello.server;

import java.util.Map;

/**
 * An API failure. The message is "English / 中文"; the English part is one of the keys of api.md
 * section 5, which the app matches exactly. StubServer sends it as {"error": message} with the
 * status: 401 for "Please log in", 404 for "Not found" and "File unavailable", 400 otherwise.
 */
final class ApiError extends Exception {
    private static final Map<String, String> CHINESE = Map.ofEntries(
        Map.entry("Please log in", "请登录"),
        Map.entry("Change temporary password first", "请先修改临时密码"),
        Map.entry("Invalid credentials", "账号或密码错误"),
        Map.entry("Account deletion pending", "账号正在注销"),
        Map.entry("Account: 5–32 letters or digits", "账号：5–32 位字母或数字"),
        Map.entry("Password needs 6–64 characters, uppercase and lowercase", "密码需 6–64 位，包含大写和小写字母"),
        Map.entry("Account already exists", "账号已存在"),
        Map.entry("Invalid invitation", "邀请码无效"),
        Map.entry("Incorrect old password", "旧密码错误"),
        Map.entry("Invalid nickname", "昵称无效"),
        Map.entry("Invalid length", "长度无效"),
        Map.entry("Transfer ownership before deleting account", "注销账号前请先转让群主"),
        Map.entry("Account not found", "账号不存在"),
        Map.entry("User unavailable", "用户不可用"),
        Map.entry("Cannot add yourself", "不能添加自己"),
        Map.entry("Already friends", "已经是好友"),
        Map.entry("Request pending", "请求待处理"),
        Map.entry("Friend requests prohibited", "禁止好友请求"),
        Map.entry("Group rule prohibits requests", "群规则禁止加好友"),
        Map.entry("Request unavailable", "请求不可用"),
        Map.entry("Friendship required or blocked", "需要好友关系或已被拉黑"),
        Map.entry("Chat unavailable", "会话不可用"),
        Map.entry("Message unavailable", "消息不可用"),
        Map.entry("File unavailable", "文件不可用"),
        Map.entry("Cannot forward this message", "此消息无法转发"),
        Map.entry("Only your text can be edited", "只能编辑自己的文字消息"),
        Map.entry("Speaking prohibited", "已被禁言"),
        Map.entry("Permission denied", "没有权限"),
        Map.entry("Positive integer required", "请输入正整数"),
        Map.entry("Insufficient points", "积分不足"),
        Map.entry("Not your packet", "不是你的红包"),
        Map.entry("Packet expired or returned", "红包已过期或已退回"),
        Map.entry("Invite friends only", "只能邀请好友"),
        Map.entry("Group unavailable", "群组不可用"),
        Map.entry("Owner required", "需要群主权限"),
        Map.entry("Group administrator required", "需要群管理员权限"),
        Map.entry("Owner is protected", "群主受保护"),
        Map.entry("Transfer ownership before leaving", "退出前请先转让群主"),
        Map.entry("Call not allowed", "不允许通话"),
        Map.entry("Cannot answer", "无法接听"),
        Map.entry("Already answered", "已在其他设备接听"),
        Map.entry("Call unavailable", "通话不可用"),
        Map.entry("Invalid request", "请求无效"),
        Map.entry("Not found", "未找到"),
        Map.entry("Server error", "服务器错误"));

    final int status;

    /** english must be a key of the table above. */
    ApiError(String english) {
        super(english + " / " + CHINESE.get(english));
        status = switch (english) {
            case "Please log in" -> 401;
            case "Not found", "File unavailable" -> 404;
            case "Server error" -> 500;
            default -> 400;
        };
    }
}
