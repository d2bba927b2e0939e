/*
 * Drives the payout account list and its add and edit screens against the shop server as the
 * seeded user. Each step checks what the screens toast and show and what the server's account list
 * then holds. Add screens are opened through the list's add dialog: the for-result intent is only
 * peeked when the child starts and is popped later in back. So each add must be followed by its
 * back before the next for-result intent is read. The seeded user starts with three accounts.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.confirm;
import static com.pelnodor.franchise.ViewTaps.data;
import static com.pelnodor.franchise.ViewTaps.root;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.tapRow;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.texts;
import static com.pelnodor.franchise.ViewTaps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.bean.AlipayAccount;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The payout accounts (Alipay and bank card) added, picked, edited and deleted. */
public class AlipayAccountActivityTest extends ShopScreenBase {

    /**
     * The JSON text of the data array, used for substring checks on account numbers.
     */
    private String accounts() throws Exception {
        return data(post("/index.php/Api/FranchiseWithdraw/get_alipay_account_list", "user_id=1")).toString();
    }

    /**
     * Returns the server's id of the account with that exact number, or null when none matches.
     */
    private String idOf(String account) throws Exception {
        for (com.google.gson.JsonElement a : data(post("/index.php/Api/FranchiseWithdraw/get_alipay_account_list", "user_id=1")).getAsJsonArray()) {
            if (a.getAsJsonObject().get("alipay_account").getAsString().equals(account)) return a.getAsJsonObject().get("id").getAsString();
        }
        return null;
    }

    /**
     * Sets the field's text directly; this class uses it in place of the ViewTaps helper of the
     * same name, which it does not import.
     */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Taps an entry of the add dialog; answers the add screen the list screen started, started. */
    private <T extends Activity> T add(AlipayAccountActivity list, String entry, Class<T> type) {
        // Taps the list's add text, then the entry in the dialog that appears, which starts the
        // add screen for a result.
        tap(root(list), "添加");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), entry);
        // peek leaves the intent queued, so back can pop it and pair the result with the right
        // request.
        return start(type, shadowOf(list).peekNextStartedActivityForResult().intent);
    }

    /** Hands the finished add screen's result back to the list screen. */
    private static void back(AlipayAccountActivity list, Activity added) {
        // Pops the intent that add only peeked, so the next read of the queue sees the following
        // request.
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(started.intent, shadowOf(added).getResultCode(), shadowOf(added).getResultIntent());
    }

    @Test
    public void alipayAccountAddedDeletedAndPicked() throws Exception {
        logIn();
        AlipayAccountActivity list = start(AlipayAccountActivity.class);
        RecyclerView rows = list.findViewById(R.id.mRecyclerView);
        // The seed's three accounts are shown before anything is added.
        until(() -> texts(root(list), R.id.account_tv).size() == 3);

        AddAccountActivity add = add(list, "支付宝账户", AddAccountActivity.class);
        tap(root(add), "保存");
        // The name is checked before the account number; each failed save only toasts and keeps
        // the screen open.
        assertEquals("请输入姓名", toast());
        type(add, R.id.mNameEtv, "李四");
        tap(root(add), "保存");
        assertEquals("请输入支付宝账号", toast());
        type(add, R.id.mAccountEtv, "lisi@example.com");
        tap(root(add), "保存");
        until(add::isFinishing);
        // The add screen reports RESULT_OK, and back passes it on so the list reloads.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        back(list, add);
        until(() -> texts(root(list), R.id.account_tv).contains("lisi@example.com"));
        assertTrue(accounts().contains("lisi@example.com"));

        // a long press asks before it deletes
        rows.findViewHolderForAdapterPosition(3).itemView.performLongClick();
        // Taps the positive button of the confirm dialog the long press opened.
        confirm();
        // After the delete, the list is back to the three seeded accounts.
        until(() -> texts(root(list), R.id.account_tv).size() == 3);
        assertEquals("删除成功", toast());
        assertFalse(accounts().contains("lisi@example.com"));

        // picking an account hands it back to the withdrawal screen
        tapRow(rows, 2);
        // Picking a row finishes the list and returns the account in the "account" extra; row 2
        // holds the seeded card with type 1.
        assertTrue(list.isFinishing());
        AlipayAccount picked = shadowOf(list).getResultIntent().getParcelableExtra("account");
        assertEquals("6222021202000123456", picked.alipay_account);
        assertEquals("1", picked.type);
    }

    @Test
    public void firstBankCardBecomesTheDefaultAndAccountsAreEdited() throws Exception {
        logIn();
        // Account id 3 is removed on the server before the screen opens, so the list starts with
        // two accounts.
        post("/index.php/Api/FranchiseWithdraw/delete_alipay_account", "user_id=1&id=3");
        AlipayAccountActivity list = start(AlipayAccountActivity.class);
        until(() -> texts(root(list), R.id.account_tv).size() == 2);

        AddCardActivity card = add(list, "银行卡账户", AddCardActivity.class);
        type(card, R.id.mNameEtv, "李四");
        tap(root(card), "保存");
        assertEquals("请输入银行卡号", toast());
        type(card, R.id.mAccountEtv, "6222000011112222");
        type(card, R.id.mAccountNameEtv, "建设银行");
        tap(root(card), "保存");
        until(card::isFinishing);
        back(list, card);
        until(() -> texts(root(list), R.id.account_tv).contains("6222000011112222"));

        GetMoneyActivity getMoney = start(GetMoneyActivity.class);
        // The withdrawal screen shows the new card as the name plus its last four digits:
        // 6222000011112222 gives 李四(*2222).
        until(() -> text(root(getMoney), R.id.mAccountTv).equals("李四(*2222)"));

        // a row's edit opens the edit screen of its kind with the account
        RecyclerView rows = list.findViewById(R.id.mRecyclerView);
        // The row is found by the account's place among the account texts, which assumes the
        // laid-out texts follow adapter order.
        tap(rows.findViewHolderForAdapterPosition(texts(root(list), R.id.account_tv).indexOf("6222000011112222")).itemView, "编辑");
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        // The edit intent carries the account's server id as the "id" extra.
        assertEquals(idOf("6222000011112222"), intent.getStringExtra("id"));
        EditCardActivity editCard = start(EditCardActivity.class, intent);
        assertEquals("建设银行", text(root(editCard), R.id.mAccountNameEtv));
        // An empty card number fails the check and shows a toast; the next save with a number goes
        // through.
        type(editCard, R.id.mAccountEtv, "");
        tap(root(editCard), "保存");
        assertEquals("银行卡账号不能为空", toast());
        type(editCard, R.id.mAccountEtv, "6222000099998888");
        tap(root(editCard), "保存");
        until(editCard::isFinishing);
        assertEquals("修改成功", toast());
        assertTrue(accounts().contains("6222000099998888"));

        // The seeded Alipay account, found by its number, opens the Alipay edit screen.
        tap(rows.findViewHolderForAdapterPosition(texts(root(list), R.id.account_tv).indexOf("13800138000")).itemView, "编辑");
        EditAlipayAccountActivity editAlipay = start(EditAlipayAccountActivity.class, shadowOf(list).getNextStartedActivityForResult().intent);
        type(editAlipay, R.id.mNameEtv, "");
        tap(root(editAlipay), "保存");
        assertEquals("姓名不能为空", toast());
        type(editAlipay, R.id.mNameEtv, "王明");
        type(editAlipay, R.id.mAccountEtv, "13900139000");
        tap(root(editAlipay), "保存");
        until(editAlipay::isFinishing);
        // The edit screen reports RESULT_OK, and the server then holds the new number.
        assertEquals(Activity.RESULT_OK, shadowOf(editAlipay).getResultCode());
        assertTrue(accounts().contains("13900139000"));

        // a row's default makes that account its kind's default
        tap(rows.findViewHolderForAdapterPosition(0).itemView, "设为默认");
        // The default request is asynchronous, so the test polls until the success toast appears.
        until(() -> "设置成功".equals(toast()));
        // Every server record with the first row's account number must then have isdef 1.
        String first = texts(root(list), R.id.account_tv).get(0);
        for (com.google.gson.JsonElement a : data(post("/index.php/Api/FranchiseWithdraw/get_alipay_account_list", "user_id=1")).getAsJsonArray()) {
            if (a.getAsJsonObject().get("alipay_account").getAsString().equals(first)) assertEquals("1", a.getAsJsonObject().get("isdef").getAsString());
        }
    }
}
