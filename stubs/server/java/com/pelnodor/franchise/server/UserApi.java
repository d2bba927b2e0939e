/*
 * Part of the shop server stand-in (see ShopServer): login, register and SMS codes, the profile, the version and
 * the upload. The SMS gateway is the console; WeChat and Alipay sign-in can't be verified here, so they sign no one in.
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

final class UserApi {
    private static final Random RANDOM = new Random();

    private UserApi() {
    }

    static void register(ShopServer s) {
        s.on("FranchiseUser", "login", UserApi::login);
        s.on("FranchiseUser", "auto_login", r -> {
            List<JsonObject> found = r.store.where("users", u -> r.has("login_token") && Store.str(u, "token").equals(r.str("login_token")));
            if (found.isEmpty()) throw new ApiError(1, "登录已失效，请重新登录");
            return loginInfo(r, found.get(0), false);
        });
        s.on("FranchiseUser", "weixinLogin", r -> {
            throw new ApiError(1, "微信登录服务暂不可用，请使用手机号登录");
        });
        s.on("Zhifubao", "aliLogin_b", r -> {
            throw new ApiError(1, "支付宝登录服务暂不可用，请使用手机号登录");
        });
        s.on("Zhifubao", "alipay_auth_sign_b", r -> "apiname=com.alipay.account.auth&app_name=mc&auth_type=AUTHACCOUNT"
                + "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&product_id=APP_FAST_LOGIN&scope=kuaijie"
                + "&target_id=" + UUID.randomUUID().toString().replace("-", ""));
        s.on("zhifubao", "bind_alipay", r -> {
            throw new ApiError(1, "支付宝授权无法验证，绑定失败");
        });
        s.on("FranchiseUser", "bind_weixin", r -> {
            JsonObject user = r.user();
            String unionid = r.need("unionid", "微信授权失败");
            if (!r.store.where("users", u -> unionid.equals(Store.str(u, "unionid")) && u != user).isEmpty()) {
                throw new ApiError(1, "该微信已绑定其他账号");
            }
            user.addProperty("unionid", unionid);
            return "绑定成功";
        });
        s.on("FranchiseUser", "user_bind_phone", UserApi::bindPhone);
        s.on("User", "send_sms_code", UserApi::sendCode);
        s.on("User", "register", r -> {
            String mobile = r.need("mobile", "请输入手机号");
            if (byMobile(r, mobile) != null) throw new ApiError(1, "该手机号已注册");
            String password = r.need("password", "请输入密码");
            checkCode(r, mobile, "0");
            newUser(r, mobile, password);
            return "注册成功";
        });
        s.on("User", "upd_password", r -> {
            JsonObject user = byMobile(r, r.need("mobile", "请输入手机号"));
            if (user == null) throw new ApiError(1, "该手机号未注册");
            String password = r.need("password", "请输入新密码");
            checkCode(r, r.str("mobile"), "1");
            user.addProperty("password", password);
            user.remove("token");
            return "密码已重置";
        });
        s.on("User", "change_password", r -> {
            JsonObject user = r.user();
            if (!Store.str(user, "password").equals(r.str("password_old"))) throw new ApiError(1, "原密码错误");
            user.addProperty("password", r.need("password_new", "请输入新密码"));
            return "修改成功";
        });
        s.on("User", "set_nickname", r -> {
            JsonObject user = r.user();
            user.addProperty("nickname", r.need("nickname", "请输入昵称"));
            return "修改成功";
        });
        s.on("FranchiseUser", "set_avatar", r -> {
            JsonObject user = r.user();
            user.addProperty("icon", r.need("img_path", "请先上传头像"));
            return "修改成功";
        });
        s.on("FranchiseUser", "get_finance_data", r -> finance(r.store, r.user()));
        s.on("franchise_user", "del_info", r -> {
            JsonObject user = r.user();
            r.store.delete("users", user);
            return "账户已注销";
        });
        // No server session is kept: the app's login lives in its token.
        s.on("tool", "clear_session", r -> null);
        s.on("System", "get_version2", r -> {
            JsonObject v = r.store.byId("config", "version").deepCopy();
            v.remove("id");
            return v;
        });
        s.on("upload", "layui_app_image", r -> {
            List<String> fields = new ArrayList<>(r.files.keySet());
            fields.sort((a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
            JsonArray urls = new JsonArray();
            for (String f : fields) urls.add(r.files.get(f));
            if (urls.size() == 0) throw new ApiError(1, "请选择图片");
            return urls;
        });
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static Object login(Req r) throws ApiError {
        JsonObject user = byMobile(r, r.need("mobile", "请输入手机号"));
        if (user == null) throw new ApiError(1, "该手机号未注册");
        if (!Store.str(user, "password").equals(r.str("password"))) throw new ApiError(1, "账号或密码错误");
        return loginInfo(r, user, true);
    }

    private static JsonObject byMobile(Req r, String mobile) {
        List<JsonObject> found = r.store.where("users", u -> Store.str(u, "mobile").equals(mobile));
        return found.isEmpty() ? null : found.get(0);
    }

    private static JsonObject newUser(Req r, String mobile, String password) {
        JsonObject u = new JsonObject();
        u.addProperty("mobile", mobile);
        u.addProperty("username", mobile);
        u.addProperty("password", password);
        u.addProperty("nickname", "用户" + mobile.substring(Math.max(0, mobile.length() - 4)));
        u.addProperty("type", 1);
        u.addProperty("role_name", "会员");
        u.addProperty(FinanceApi.BALANCE, "0.00");
        u.addProperty("points", 0);
        u.addProperty("register_time", now());
        r.store.insert("users", u);
        return u;
    }

    private static Object sendCode(Req r) throws ApiError {
        String mobile = r.need("mobile", "请输入手机号");
        if (!mobile.matches("1\\d{10}")) throw new ApiError(1, "手机号码格式不正确");
        String type = r.has("type") ? r.str("type") : "0";
        if (type.equals("0") && byMobile(r, mobile) != null) throw new ApiError(1, "该手机号已注册");
        if (type.equals("1") && byMobile(r, mobile) == null) throw new ApiError(1, "该手机号未注册");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        JsonObject row = new JsonObject();
        row.addProperty("mobile", mobile);
        row.addProperty("type", type);
        row.addProperty("code", code);
        r.store.insert("sms_codes", row);
        System.out.println("SMS code for " + mobile + ": " + code);
        return "验证码已发送";
    }

    /** The code must be the newest one sent to the mobile for this purpose; it is used up. */
    private static void checkCode(Req r, String mobile, String type) throws ApiError {
        List<JsonObject> sent = r.store.where("sms_codes", c -> Store.str(c, "mobile").equals(mobile) && Store.str(c, "type").equals(type));
        if (sent.isEmpty() || !Store.str(sent.get(sent.size() - 1), "code").equals(r.str("code"))) {
            throw new ApiError(1, "验证码错误");
        }
        for (JsonObject c : sent) r.store.delete("sms_codes", c);
    }

    /** After a WeChat (mode 0) or Alipay (mode 1) sign-in: the phone's account, made if new, gets the outside id. */
    private static Object bindPhone(Req r) throws ApiError {
        String mobile = r.need("phone", "请输入手机号");
        String password = r.need("password", "请输入密码");
        JsonObject user = byMobile(r, mobile);
        if (user != null && !Store.str(user, "password").equals(password)) throw new ApiError(1, "该手机号已注册，密码错误");
        checkCode(r, mobile, "4");
        if (user == null) {
            user = newUser(r, mobile, password);
            if (r.has("nickname")) user.addProperty("nickname", r.str("nickname"));
            if (r.has("icon")) user.addProperty("icon", r.str("icon"));
        }
        if (r.str("mode").equals("1")) user.addProperty("alipayid", r.str("alipayid"));
        else user.addProperty("unionid", r.str("unionid"));
        return loginInfo(r, user, true);
    }

    /** The LoginInfo of the user; a login hands out a new token, which auto_login takes. */
    static JsonObject loginInfo(Req r, JsonObject user, boolean newToken) {
        if (newToken || !user.has("token")) user.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        user.addProperty("access_time", now());
        JsonObject splash = r.store.byId("config", "splash");
        JsonObject info = new JsonObject();
        for (String f : new String[]{"id", "username", "nickname", "alipayid", "points", "name", "icon", "code", "unionid"}) {
            info.addProperty(f, Store.str(user, f));
        }
        info.addProperty("money", Store.str(user, FinanceApi.BALANCE));
        info.addProperty("auth_token2", Store.str(user, "token"));
        info.addProperty("splash_image", splash == null ? "" : Store.str(splash, "image"));
        info.addProperty("splash_link", splash == null ? "" : Store.str(splash, "link"));
        info.addProperty("type", Store.num(user, "type"));
        info.add("power_info", finance(r.store, user));
        return info;
    }

    /** The user's UserFinance: profile, balances and counts derived from orders, coupons and withdrawals. */
    static JsonObject finance(Store store, JsonObject user) {
        String id = Store.str(user, "id");
        JsonObject f = new JsonObject();
        for (String k : new String[]{"icon", "nickname", "username", "role_name", "points", "level_medal", "level_medal_vip"}) {
            f.addProperty(k, Store.str(user, k));
        }
        f.addProperty("franchise_balance", Store.str(user, FinanceApi.BALANCE));
        f.addProperty("coupon", String.valueOf(store.where("coupons", c -> Store.str(c, "user_id").equals(id)
                && CouponApi.state(c).equals("0")).size()));
        String[] waits = {"wait_pay", "wait_ship", "wait_receipt"};
        for (int i = 0; i < waits.length; i++) {
            String status = String.valueOf(i);
            f.addProperty(waits[i], String.valueOf(store.where("orders", o -> Store.str(o, "user_id").equals(id)
                    && Store.str(o, "status").equals(status)).size()));
        }
        f.addProperty("wait_comment", String.valueOf(store.where("orders", o -> Store.str(o, "user_id").equals(id)
                && Store.str(o, "status").equals("3") && !Store.str(o, "evaluation_state").equals("1")).size()));
        f.addProperty("signed", Store.str(user, "signed").isEmpty() ? "0" : Store.str(user, "signed"));
        JsonObject apply = store.byId("config", "apply");
        f.addProperty("apply_image", apply == null ? "" : Store.str(apply, "image"));
        f.addProperty("apply_url", apply == null ? "" : Store.str(apply, "url"));
        for (String k : new String[]{"is_agent", "is_business", "is_salesman", "is_salesman_super", "sample_times"}) {
            f.addProperty(k, Store.num(user, k));
        }
        double pending = 0, paid = 0;
        for (JsonObject w : store.where("withdrawals", w -> Store.str(w, "user_id").equals(id))) {
            if (Store.str(w, "status").equals("0")) pending += Store.dec(w, "amount");
            if (Store.str(w, "status").equals("1")) paid += Store.dec(w, "amount");
        }
        f.addProperty("franchise_freeze_balance", String.format("%.2f", pending));
        f.addProperty("franchise_total_withdraw", String.format("%.2f", paid));
        return f;
    }
}
