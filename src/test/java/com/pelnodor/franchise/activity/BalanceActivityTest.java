/*
 * Drives the balance screens against the test server through three paths: from the balance to its
 * log and one entry's detail, from a withdrawal to the withdrawal records and one record's detail,
 * and through the withdrawal screen's refusals. Each test logs in first and then starts every
 * screen itself. Where one screen opens the next, the test takes the intent Robolectric recorded
 * for it and starts the next screen from that, so the extras are the same. The balance helper
 * reads the stored figure straight from the server, so a test can check what a withdrawal did, or
 * did not do, to it apart from what any screen shows.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.data;
import static com.pelnodor.franchise.ViewTaps.root;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.tapRow;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.texts;
import static com.pelnodor.franchise.ViewTaps.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;

/** The balance, its log, withdrawals and their records. */
public class BalanceActivityTest extends ShopScreenBase {

    /**
     * Posts uid 1 to the commission endpoint and returns its user_finance field as text, e.g.
     * "1280.50" before any withdrawal.
     */
    private String balance() throws Exception {
        return data(post("/index.php/Api/FranchiseFinance/commission", "uid=1")).getAsJsonObject()
                .get("user_finance").getAsString();
    }

    @Test
    public void balanceAndItsLogPageByPage() throws Exception {
        logIn();
        BalanceActivity balance = start(BalanceActivity.class);
        assertEquals("¥1280.50", text(root(balance), R.id.mBalanceTv));
        tap(root(balance), "明细");
        // Robolectric only records the intent, and the log screen is started from it below so that
        // it gets the same extras.
        Intent next = shadowOf(balance).getNextStartedActivity();

        BalanceDetailActivity log = start(BalanceDetailActivity.class, next);
        RecyclerView list = log.findViewById(R.id.mRecyclerView);
        // 11 items are the first page's ten rows plus the load-more footer.
        until(() -> list.getAdapter().getItemCount() == 11);
        nextPage(list, 15);

        tapRow(list, 0);
        assertEquals(View.VISIBLE, log.findViewById(R.id.mDetailView).getVisibility());
        // the detail shows the row's own date (the log's times are in seconds)
        assertEquals(texts(list.findViewHolderForAdapterPosition(0).itemView, R.id.item_date).get(0),
                text(root(log), R.id.mDateTv));
        // The remainder after the newest entry is the current balance, without the currency sign
        // that the balance screen puts in front of it.
        assertEquals("1280.50", text(root(log), R.id.mRemainTv));
    }

    @Test
    public void withdrawalLowersTheBalanceAndShowsInTheRecords() throws Exception {
        logIn();
        GetMoneyActivity getMoney = start(GetMoneyActivity.class);
        until(() -> text(root(getMoney), R.id.mAccountTv).equals("王小明(*3456)"));
        ((EditText) getMoney.findViewById(R.id.mMoneyEtv)).setText("100");
        tap(root(getMoney), "申请提现");
        until(getMoney::isFinishing);
        assertEquals("提现申请提交成功", toast());
        // 1280.50 minus the 100 withdrawn gives 1180.50, so the 0.60 fee shown in the detail below
        // is not taken from the balance as well.
        assertEquals("1180.50", balance());

        WithdrawRecordActivity records = start(WithdrawRecordActivity.class);
        RecyclerView list = records.findViewById(R.id.mRecyclerView);
        // Both the count label and a child besides the footer must be there before rows are read;
        // the new withdrawal is the first row.
        until(() -> text(root(records), R.id.mCountTv).equals("共13笔") && list.getChildCount() > 1);
        assertEquals("100.00元", texts(root(records), R.id.amount_tv).get(0));
        assertEquals("提现中", texts(root(records), R.id.state_tv).get(0));
        tapRow(list, 0);

        WithdrawDetailActivity detail = start(WithdrawDetailActivity.class, shadowOf(records).getNextStartedActivity());
        assertEquals("100.00元", text(root(detail), R.id.mAmountTv));
        assertEquals("0.60元", text(root(detail), R.id.mServiceTv));
        assertEquals("6222021202000123456", text(root(detail), R.id.mAccountTv));
        assertEquals("提现中", text(root(detail), R.id.mStateTv));
    }

    @Test
    public void withdrawalNeedsAnAmountWithinTheBalanceAndAnAccount() throws Exception {
        logIn();
        GetMoneyActivity getMoney = start(GetMoneyActivity.class);
        until(() -> text(root(getMoney), R.id.mAccountTv).equals("王小明(*3456)"));
        tap(root(getMoney), "申请提现");
        // An empty amount is refused before any request is made, so the toast is read at once,
        // without waiting.
        assertEquals("请输入提现金额", toast());

        ((EditText) getMoney.findViewById(R.id.mMoneyEtv)).setText("2000");
        tap(root(getMoney), "申请提现");
        // 2000 is more than 1280.50; the test waits for this toast, unlike the empty case, and the
        // next line shows the server balance was left as it was.
        until(() -> "提现金额超过可提现余额".equals(toast()));
        assertEquals("1280.50", balance());

        // Deletes account 3 at the server, so a screen started afterwards shows the add-account
        // view instead of an account.
        post("/index.php/Api/FranchiseWithdraw/delete_alipay_account", "user_id=1&id=3");
        GetMoneyActivity noCard = start(GetMoneyActivity.class);
        until(() -> noCard.findViewById(R.id.mAddView).getVisibility() == View.VISIBLE);
        ((EditText) noCard.findViewById(R.id.mMoneyEtv)).setText("10");
        tap(root(noCard), "申请提现");
        assertEquals("请选择收款账号", toast());
        // The refusal leaves the screen open.
        assertTrue(!noCard.isFinishing());
    }
}
