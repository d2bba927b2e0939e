/*
 * Posts forms straight to the shop server's endpoints and reads the JSON replies, checking its
 * money and team rules. Withdrawals and points exchanges are checked against the balance and
 * points that get_finance_data reports before and after each step. The account test adds an
 * account, makes it the default, reads it back and then deletes it. shops compares the list and
 * count endpoints for one set of filters. Each test reads its starting figures first, so only the
 * differences it causes are asserted.
 */
package com.pelnodor.franchise.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The money and team rules of the shop server stand-in: withdrawals, points exchange, payout accounts, shop filters. */
public class FinanceRulesTest extends ServerCalls {
    /**
     * The balance is read fresh on each call, so before-and-after comparisons see the server's
     * current state.
     */
    private double balance() throws Exception {
        return post("FranchiseUser/get_finance_data", "user_id", "1").getAsJsonObject("data").get("franchise_balance").getAsDouble();
    }

    /**
     * Returns "code:message", so a success with an empty message reads "0:". The account fields
     * are fixed for every call.
     */
    private String withdraw(String amount) throws Exception {
        JsonObject r = post("FranchiseWithdraw/request_withdraw", "user_id", "1", "amount", amount, "type", "0",
                "account", "13800138000", "name", "王小明", "account_name", "", "mobile", "");
        return r.get("error_code").getAsInt() + ":" + r.get("error_message").getAsString();
    }

    @Test
    public void withdrawalOverTheBalanceIsRefusedAndOneWithinItIsRecorded() throws Exception {
        double before = balance();
        String count = post("FranchiseWithdraw/get_withdraw_total", "uid", "1").getAsJsonObject("data").get("number").getAsString();

        // A request of one more than the balance is refused with error code 1 and leaves the
        // balance unchanged.
        assertTrue(withdraw(String.valueOf(before + 1)).startsWith("1:"));
        assertEquals(before, balance(), 0.001);

        assertEquals("0:", withdraw("95"));
        assertEquals(before - 95, balance(), 0.001);
        // The newest withdrawal comes first in the list, so index 0 is the one just made.
        JsonObject newest = post("FranchiseWithdraw/get_withdraw_list", "user_id", "1", "page", "1", "limit", "10")
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("95.00", newest.get("amount").getAsString());
        assertEquals("0.57", newest.get("service_charge").getAsString()); // 0.6%, to the cent (not a float's 0.58)
        assertEquals("0", newest.get("status").getAsString());
        assertEquals(Integer.parseInt(count) + 1,
                post("FranchiseWithdraw/get_withdraw_total", "uid", "1").getAsJsonObject("data").get("number").getAsInt());
        // The finance log records the withdrawal as a negative amount, again newest first.
        assertEquals("-95.00", post("FranchiseFinance/finance_log", "uid", "1", "page", "1", "limit", "10")
                .getAsJsonArray("data").get(0).getAsJsonObject().get("amount").getAsString());
    }

    @Test
    public void pointsExchangeTakesPointsAndGivesBalance() throws Exception {
        double before = balance();
        int points = post("FranchiseUser/get_finance_data", "user_id", "1").getAsJsonObject("data").get("points").getAsInt();

        // Both 50 points and one more than the user holds are refused with code 1. The later check
        // of points minus 120 shows that neither refusal took any points.
        assertEquals(1, post("FranchiseFinance/exchange_integral", "uid", "1", "number", "50").get("error_code").getAsInt());
        assertEquals(1, post("FranchiseFinance/exchange_integral", "uid", "1", "number", String.valueOf(points + 1))
                .get("error_code").getAsInt());
        assertEquals(0, post("FranchiseFinance/exchange_integral", "uid", "1", "number", "120").get("error_code").getAsInt());

        JsonObject data = post("FranchiseUser/get_finance_data", "user_id", "1").getAsJsonObject("data");
        assertEquals(points - 120, data.get("points").getAsInt());
        assertEquals(before + 1.14, balance(), 0.001); // 120 points at 0.01, less 5% (not a float's 1.13)
        JsonObject spent = post("FranchiseFinance/integral_log", "uid", "1", "page", "1", "limit", "10", "type", "1")
                .getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("-120", spent.get("amount").getAsString());
    }

    @Test
    public void payoutAccountAddedBecomesTheDefaultWhenChosen() throws Exception {
        // The new account is taken to be the last in the list, and its id is used for the steps
        // that follow.
        post("FranchiseWithdraw/add_alipay_acccount", "user_id", "1", "name", "王小明", "account", "new@example.com");
        JsonArray accounts = post("FranchiseWithdraw/get_alipay_account_list", "user_id", "1").getAsJsonArray("data");
        String id = accounts.get(accounts.size() - 1).getAsJsonObject().get("id").getAsString();

        post("FranchiseWithdraw/set_default_account", "user_id", "1", "id", id);
        JsonObject alipay = post("FranchiseWithdraw/get_default_alipay_account", "user_id", "1").getAsJsonObject("data")
                .getAsJsonObject("alipay_account");
        assertEquals("new@example.com", alipay.get("alipay_account").getAsString());

        post("FranchiseWithdraw/delete_alipay_account", "user_id", "1", "id", id);
        // After the delete, the list is back to the size it had before the add.
        assertEquals(accounts.size() - 1, post("FranchiseWithdraw/get_alipay_account_list", "user_id", "1").getAsJsonArray("data").size());
    }

    private int shops(String... filter) throws Exception {
        // The form is eight fixed fields (uid, page 1, limit 1000, empty name) followed by the
        // filter's name-value pairs. The high limit lets one page hold every shop, so the list
        // size can equal the count.
        String[] form = new String[filter.length + 8];
        System.arraycopy(new String[]{"uid", "1", "page", "1", "limit", "1000", "name", ""}, 0, form, 0, 8);
        System.arraycopy(filter, 0, form, 8, filter.length);
        int listed = post("franchise_user/get_recommend_shop_lists", form).getAsJsonArray("data").size();
        assertEquals(listed, post("franchise_user/get_recommend_shop_count", form).getAsJsonObject("data").get("count").getAsInt());
        return listed;
    }

    @Test
    public void teamFiltersChangeWhatIsListed() throws Exception {
        int all = shops("type", "0");
        assertTrue(all > 1);
        // Types 1, 2 and 3 together must list exactly the shops that type 0 lists.
        assertEquals(all, shops("type", "1") + shops("type", "2") + shops("type", "3"));
        assertTrue(shops("type", "0", "province", "330000", "city", "330100", "district", "330106") < all);
        // A start date in the far future leaves no shop in range, so both endpoints report 0.
        assertEquals(0, shops("type", "0", "start_date", "2999-01-01", "end_date", ""));
    }
}
