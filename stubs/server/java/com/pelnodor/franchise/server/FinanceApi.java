/*
 * Part of the shop server stand-in (see ShopServer): points (config, log, exchange, points goods), the balance log,
 * commissions and monthly settlements, withdrawals and payout accounts. Balances live on the user row; every change
 * of one writes a log row.
 */
package com.pelnodor.franchise.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class FinanceApi {
    /** The user row's balance and points fields. */
    static final String BALANCE = "money";
    static final String POINTS = "points";
    static final String[] TYPE_NAMES = {"", "推荐奖金", "间接推荐奖金", "区域总监奖金", "城市中心奖金"};

    private FinanceApi() {
    }

    static void register(ShopServer s) {
        s.on("FranchiseFinance", "integral_config", r -> config(r));
        s.on("FranchiseFinance", "exchange_integral", FinanceApi::exchange);
        s.on("FranchiseFinance", "integral_log", r -> {
            long type = r.num("type", 0);
            return r.page(newest(r.store.where("integral_log", row -> mine(r, row)
                    && (type == 0 || (type == 1) == (Store.dec(row, "amount") < 0)))));
        });
        s.on("FranchiseGood", "get_integral_class", r -> integralClasses(r));
        s.on("FranchiseGood", "get_integral_good_list", r -> r.page(integralGoods(r)));
        s.on("FranchiseFinance", "finance_log", r -> r.page(newest(r.store.where("finance_log", row -> mine(r, row)))));
        s.on("FranchiseFinance", "commission", r -> commissionData(r));
        s.on("FranchiseFinance", "commission_detail", r -> commissionData(r));
        s.on("FranchiseFinance", "settlement", r -> r.page(settlements(r)));
        s.on("franchise_order", "get_settlement_detail", r -> r.page(settlementDetail(r)));
        s.on("franchise_order", "get_settlement_goods", r -> settlementGoods(r));
        s.on("franchise_order", "get_commission_log", r -> r.page(commissionLog(r)));
        s.on("franchise_order", "get_commission_count", r -> commissionCount(r));
        s.on("franchise_order", "get_commission_detail", r -> commissionDetail(r));
        s.on("FranchiseWithdraw", "get_alipay_account_list", r -> r.store.where("payout_accounts", a -> mine(r, a)));
        s.on("FranchiseWithdraw", "get_default_alipay_account", r -> {
            Map<String, JsonObject> d = new LinkedHashMap<>();
            d.put("alipay_account", defaultAccount(r, "0"));
            d.put("band_account", defaultAccount(r, "1"));
            return d;
        });
        s.on("FranchiseWithdraw", "add_alipay_acccount", FinanceApi::addAccount);
        s.on("FranchiseWithdraw", "edit_alipay_account", r -> {
            JsonObject a = account(r);
            a.addProperty("alipay_name", r.need("name", "请输入姓名"));
            a.addProperty("alipay_account", r.need("account", "请输入账号"));
            if (r.params.containsKey("account_name")) a.addProperty("account_name", r.str("account_name"));
            if (r.params.containsKey("mobile")) a.addProperty("mobile", r.str("mobile"));
            return null;
        });
        s.on("FranchiseWithdraw", "delete_alipay_account", r -> {
            r.store.delete("payout_accounts", account(r));
            return null;
        });
        s.on("FranchiseWithdraw", "set_default_account", r -> {
            JsonObject a = account(r);
            for (JsonObject other : r.store.where("payout_accounts", o -> mine(r, o))) {
                if (Store.str(other, "type").equals(Store.str(a, "type"))) other.addProperty("isdef", other == a ? "1" : "0");
            }
            return null;
        });
        s.on("FranchiseWithdraw", "request_withdraw", FinanceApi::withdraw);
        s.on("FranchiseWithdraw", "get_withdraw_list", r -> r.page(newest(r.store.where("withdrawals", w -> mine(r, w)))));
        s.on("FranchiseWithdraw", "get_withdraw_total", r -> {
            // All withdrawals are counted; the total leaves out the failed ones (and is null when nothing is left).
            List<JsonObject> rows = r.store.where("withdrawals", w -> mine(r, w));
            Map<String, String> d = new LinkedHashMap<>();
            d.put("number", String.valueOf(rows.size()));
            rows.removeIf(w -> Store.str(w, "status").equals("2"));
            d.put("total", rows.isEmpty() ? null : sum(rows));
            return d;
        });
    }

    // ---- shared helpers (also used by TeamApi)

    static String money(double v) {
        return String.format("%.2f", v);
    }

    /** The row belongs to the calling user (uid or user_id). */
    static boolean mine(Req r, JsonObject row) {
        String id = r.has("uid") ? r.str("uid") : r.str("user_id");
        return Store.str(row, "user_id").equals(id);
    }

    /** Rows newest first (by id, which grows with time). */
    static List<JsonObject> newest(List<JsonObject> rows) {
        rows.sort(Comparator.comparingLong((JsonObject row) -> Store.num(row, "id")).reversed());
        return rows;
    }

    /** Adds amount (may be negative) to the user's balance and logs it. */
    static void addBalance(Req r, JsonObject user, double amount, String remark) {
        double after = Store.dec(user, BALANCE) + amount;
        user.addProperty(BALANCE, money(after));
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("user_id", Store.str(user, "id"));
        log.put("amount", money(amount));
        log.put("balance", money(after));
        log.put("remark", remark);
        log.put("ctime", String.valueOf(System.currentTimeMillis() / 1000));
        r.store.insert("finance_log", Store.row(log));
    }

    /** Adds points (may be negative) to the user's points and logs them. */
    static void addPoints(Req r, JsonObject user, long points, String remark) {
        long after = Store.num(user, POINTS) + points;
        user.addProperty(POINTS, after);
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("user_id", Store.str(user, "id"));
        log.put("amount", (points > 0 ? "+" : "") + points);
        log.put("balance", String.valueOf(after));
        log.put("remark", remark);
        log.put("create_time", UserApi.now());
        r.store.insert("integral_log", Store.row(log));
    }

    /** The date part (yyyy-MM-dd) of a time field lies within start..end ("" leaves a side open). */
    static boolean inDates(String time, String start, String end) {
        String day = time.length() >= 10 ? time.substring(0, 10) : time;
        return (start.isEmpty() || day.compareTo(start) >= 0) && (end.isEmpty() || day.compareTo(end) <= 0);
    }

    // ---- points

    private static BigDecimal decimal(JsonObject row, String field) {
        return BigDecimal.valueOf(Store.dec(row, field));
    }

    private static JsonObject config(Req r) {
        return r.store.rows("finance_config").get(0);
    }

    private static Object exchange(Req r) throws ApiError {
        JsonObject user = r.user();
        JsonObject config = config(r);
        long number = r.num("number", 0);
        if (number <= 0) throw new ApiError(1, "请输入兑换积分数");
        if (number < Store.dec(config, "min_number")) throw new ApiError(1, "最小兑换积分数为" + Store.str(config, "min_number"));
        if (number > Store.num(user, POINTS)) throw new ApiError(1, "积分不足");
        // in decimals: a double product (e.g. 120 * 0.01 * 0.95) may fall a hair below the cent it is
        BigDecimal amount = BigDecimal.valueOf(number).multiply(decimal(config, "exchange_rate"))
                .multiply(BigDecimal.ONE.subtract(decimal(config, "server_charge"))).setScale(2, RoundingMode.FLOOR);
        addPoints(r, user, -number, "积分兑换余额");
        addBalance(r, user, amount.doubleValue(), "积分兑换");
        return null;
    }

    /** The points goods' two-level classes. */
    private static JsonArray integralClasses(Req r) {
        JsonArray out = new JsonArray();
        for (JsonObject main : integralClass(r, "0")) {
            JsonObject cate = new JsonObject();
            cate.addProperty("id", Store.str(main, "id"));
            cate.addProperty("name", Store.str(main, "name"));
            JsonArray detail = new JsonArray();
            for (JsonObject child : integralClass(r, Store.str(main, "id"))) {
                JsonObject c = new JsonObject();
                c.addProperty("id", Store.str(child, "id"));
                c.addProperty("name", Store.str(child, "name"));
                detail.add(c);
            }
            cate.add("detail", detail);
            out.add(cate);
        }
        return out;
    }

    private static List<JsonObject> integralClass(Req r, String pid) {
        return r.store.where("integral_classes", c -> Store.str(c, "pid").equals(pid));
    }

    /** The points goods (integral_goods: a good and its child class) of the chosen main and child class ("0": all), as GoodItem rows. */
    private static List<JsonObject> integralGoods(Req r) {
        String main = r.has("main_class_id") ? r.str("main_class_id") : "0";
        String child = r.has("child_class_id") ? r.str("child_class_id") : "0";
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject entry : r.store.rows("integral_goods")) {
            JsonObject cls = r.store.byId("integral_classes", Store.str(entry, "class_id"));
            JsonObject good = r.store.byId("goods", Store.str(entry, "good_id"));
            if (cls == null || good == null || !(main.equals("0") || Store.str(cls, "pid").equals(main))
                    || !(child.equals("0") || Store.str(cls, "id").equals(child))) continue;
            out.add(GoodsApi.item(r.store, good));
        }
        return out;
    }

    // ---- commissions and settlements

    /** The user's commissions that were not cancelled. */
    private static List<JsonObject> paid(Req r, Predicate<JsonObject> test) {
        return r.store.where("commissions", c -> mine(r, c) && Store.str(c, "status").equals("1") && test.test(c));
    }

    static String sum(List<JsonObject> rows) {
        double total = 0;
        for (JsonObject row : rows) total += Store.dec(row, "amount");
        return money(total);
    }

    /** The paid commissions dated from..to (yyyy-MM-dd, inclusive; "" leaves a side open), of one type when type > 0. */
    static List<JsonObject> paidBetween(Req r, String from, String to, int type) {
        return paid(r, c -> inDates(Store.str(c, "create_time"), from, to)
                && (type == 0 || Store.num(c, "type") == type));
    }

    private static Map<String, String> commissionData(Req r) throws ApiError {
        JsonObject user = r.user();
        LocalDate today = LocalDate.now();
        LocalDate month = today.withDayOfMonth(1);
        Map<String, String> d = new LinkedHashMap<>();
        String day = today.toString(), before = today.minusDays(1).toString();
        List<JsonObject> t = paidBetween(r, day, day, 0);
        List<JsonObject> y = paidBetween(r, before, before, 0);
        List<JsonObject> w = paidBetween(r, today.minusDays(6).toString(), day, 0);
        d.put("today_commission", sum(t));
        d.put("today_number", String.valueOf(t.size()));
        d.put("yesterday_commission", sum(y));
        d.put("yesterday_number", String.valueOf(y.size()));
        d.put("sevenday_commission", sum(w));
        d.put("sevenday_number", String.valueOf(w.size()));
        d.put("this_month_commission", sum(paidBetween(r, month.toString(), day, 0)));
        d.put("last_month_commission", sum(paidBetween(r, month.minusMonths(1).toString(), month.minusDays(1).toString(), 0)));
        d.put("user_finance", money(Store.dec(user, BALANCE)));
        d.put("settlement_total", sum(paid(r, c -> !Store.str(c, "settlement_id").isEmpty())));
        return d;
    }

    private static List<JsonObject> settlements(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject s : newest(r.store.where("settlements", row -> mine(r, row)))) {
            JsonObject item = s.deepCopy();
            item.addProperty("count", sum(paid(r, c -> Store.str(c, "settlement_id").equals(Store.str(s, "id")))));
            out.add(item);
        }
        return out;
    }

    private static List<JsonObject> settlementDetail(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : paid(r, c -> Store.str(c, "settlement_id").equals(r.str("id")))) {
            long number = 0;
            for (JsonObject line : lines(r, c)) number += Store.num(line, "good_number");
            JsonObject item = new JsonObject();
            item.addProperty("amount", Store.str(c, "amount"));
            item.addProperty("order_sn", Store.str(c, "order_sn"));
            item.addProperty("add_time", Store.str(c, "create_time"));
            item.addProperty("goods_total", String.valueOf(number));
            item.addProperty("goods_amount", Store.str(c, "total_amount"));
            out.add(item);
        }
        return out;
    }

    /** The commission's goods lines, with the good's name, cover, spec and price. */
    private static List<JsonObject> lines(Req r, JsonObject commission) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : r.store.where("commission_lines", l -> Store.str(l, "commission_id").equals(Store.str(commission, "id")))) {
            JsonObject line = l.deepCopy();
            JsonObject good = r.store.byId("goods", Store.str(l, "good_id"));
            JsonObject sku = r.store.byId("skus", Store.str(l, "good_attr_id"));
            line.addProperty("good_name", good == null ? "" : Store.str(good, "name"));
            line.addProperty("cover", good == null ? "" : Store.str(good, "cover"));
            line.addProperty("good_spec_name", sku == null ? "" : Store.str(sku, "spec"));
            line.addProperty("sale_price", sku == null ? "" : Store.str(sku, "sale_price"));
            out.add(line);
        }
        return out;
    }

    private static List<JsonObject> settlementGoods(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : r.store.where("commissions", c -> mine(r, c) && Store.str(c, "order_sn").equals(r.str("no")))) {
            out.addAll(lines(r, c));
        }
        return out;
    }

    /** The user's commissions under the filters of the commission screen, newest first. */
    private static List<JsonObject> filtered(Req r) {
        String no = r.str("no");
        long status = r.num("status", 0);
        long settlement = r.num("settlement", 0);
        long type = r.num("type", 0);
        return newest(r.store.where("commissions", c -> mine(r, c)
                && Store.str(c, "order_sn").contains(no)
                && inDates(Store.str(c, "create_time"), r.str("start_date"), r.str("end_date"))
                && (status == 0 || Store.num(c, "status") == status)
                && (settlement == 0 || (settlement == 1) != Store.str(c, "settlement_id").isEmpty())
                && (!r.has("buy_uid") || Store.str(c, "buy_uid").equals(r.str("buy_uid")))
                && (type == 0 || Store.num(c, "type") == type)));
    }

    /** A commission as a TeamOrderItem; experience_name is the buyer's shop (or the buyer's nickname). */
    static JsonObject teamOrder(Req r, JsonObject c) {
        JsonObject item = new JsonObject();
        item.addProperty("id", Store.str(c, "id"));
        List<JsonObject> shops = r.store.where("shops", s -> Store.str(s, "user_id").equals(Store.str(c, "buy_uid")));
        JsonObject buyer = r.store.byId("users", Store.str(c, "buy_uid"));
        item.addProperty("experience_name", !shops.isEmpty() ? Store.str(shops.get(0), "name")
                : buyer != null ? Store.str(buyer, "nickname") : "");
        item.addProperty("order_number", Store.str(c, "order_sn"));
        item.addProperty("total_amount", Store.str(c, "total_amount"));
        item.addProperty("amount", Store.str(c, "amount"));
        item.addProperty("create_time", Store.str(c, "create_time"));
        item.addProperty("order_status_name", Store.str(c, "status").equals("1") ? "已付款" : "已取消");
        item.addProperty("settlement_name", Store.str(c, "settlement_id").isEmpty() ? "待结算" : "已结算");
        return item;
    }

    private static List<JsonObject> commissionLog(Req r) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : filtered(r)) out.add(teamOrder(r, c));
        return out;
    }

    private static Map<String, String> commissionCount(Req r) {
        List<JsonObject> rows = filtered(r);
        rows.removeIf(c -> !Store.str(c, "status").equals("1"));
        Map<String, String> d = new LinkedHashMap<>();
        d.put("total_amount", sum(rows));
        rows.removeIf(c -> !Store.str(c, "settlement_id").isEmpty());
        d.put("wait_amount", sum(rows));
        return d;
    }

    private static List<JsonObject> commissionDetail(Req r) throws ApiError {
        JsonObject c = r.store.byId("commissions", r.str("id"));
        if (c == null || !mine(r, c)) throw new ApiError(1, "记录不存在");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject line : lines(r, c)) {
            JsonObject item = line.deepCopy();
            item.addProperty("commission_category_name", TYPE_NAMES[(int) Store.num(c, "type")]);
            out.add(item);
        }
        return out;
    }

    // ---- payout accounts and withdrawals

    /** The user's account named by "id"; error_code 1 when there is none. */
    private static JsonObject account(Req r) throws ApiError {
        JsonObject a = r.store.byId("payout_accounts", r.str("id"));
        if (a == null || !mine(r, a)) throw new ApiError(1, "账户不存在");
        return a;
    }

    /** The user's default account of the type ("0" Alipay, "1" bank card): the one marked, else the first; or null. */
    private static JsonObject defaultAccount(Req r, String type) {
        List<JsonObject> rows = r.store.where("payout_accounts", a -> mine(r, a) && Store.str(a, "type").equals(type));
        for (JsonObject a : rows) if (Store.str(a, "isdef").equals("1")) return a;
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object addAccount(Req r) throws ApiError {
        JsonObject user = r.user();
        String type = r.str("type").equals("1") ? "1" : "0";
        Map<String, String> a = new LinkedHashMap<>();
        a.put("user_id", Store.str(user, "id"));
        a.put("type", type);
        a.put("alipay_name", r.need("name", "请输入姓名"));
        a.put("alipay_account", r.need("account", "请输入账号"));
        a.put("account_name", r.str("account_name"));
        a.put("mobile", r.str("mobile"));
        a.put("isdef", defaultAccount(r, type) == null ? "1" : "0");
        r.store.insert("payout_accounts", Store.row(a));
        return null;
    }

    /** Takes the amount off the balance at once and records a pending withdrawal (status 0). */
    private static Object withdraw(Req r) throws ApiError {
        JsonObject user = r.user();
        JsonObject config = config(r);
        double amount;
        try {
            amount = Double.parseDouble(r.str("amount").trim());
        } catch (NumberFormatException e) {
            throw new ApiError(1, "请输入正确的提现金额");
        }
        if (!(amount > 0)) throw new ApiError(1, "请输入正确的提现金额");
        if (amount < Store.dec(config, "withdraw_min")) throw new ApiError(1, "最低提现金额为" + Store.str(config, "withdraw_min") + "元");
        if (amount > Store.dec(user, BALANCE)) throw new ApiError(1, "提现金额超过可提现余额");
        String account = r.need("account", "请选择收款账号");
        double charge = BigDecimal.valueOf(amount).multiply(decimal(config, "withdraw_charge_rate"))
                .setScale(2, RoundingMode.CEILING).doubleValue();
        addBalance(r, user, -amount, "提现申请");
        Map<String, String> w = new LinkedHashMap<>();
        w.put("user_id", Store.str(user, "id"));
        w.put("partner_trade_no", "W" + UserApi.now().replaceAll("[^0-9]", "") + Store.str(user, "id"));
        w.put("type", r.str("type").equals("1") ? "1" : "0");
        w.put("account", account);
        w.put("name", r.str("name"));
        w.put("account_name", r.str("account_name"));
        w.put("mobile", r.str("mobile"));
        w.put("amount", money(amount));
        w.put("service_charge", money(charge));
        w.put("paid_amount", money(amount - charge));
        w.put("status", "0");
        w.put("remark", "审核中");
        w.put("create_time", UserApi.now());
        r.store.insert("withdrawals", Store.row(w));
        return null;
    }
}
