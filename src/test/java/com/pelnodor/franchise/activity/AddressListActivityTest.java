/*
 * Drives the address screens against the in-process shop server with the seeded user logged in,
 * and checks each change by asking the server for user 1's addresses directly. A child screen is
 * started from the intent the list queued, and its result is handed back through back before the
 * list's reaction is checked. The seed gives the list three rows, so adding one makes four and
 * deleting one leaves two.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.inRow;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.tapText;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.toast;
import static com.pelnodor.franchise.ViewTaps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.ViewTaps;
import com.pelnodor.franchise.bean.AddressItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The address list from "my" tab; addresses added with their region, edited, made default, deleted. */
public class AddressListActivityTest extends ShopScreenBase {

    /**
     * Opens the list with extra type 1 and waits until row 2 is bound with its edit view, which
     * means the three seeded rows have loaded and been laid out.
     */
    private AddressListActivity list() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddressListActivity.class).putExtra("type", 1);
        AddressListActivity a = start(AddressListActivity.class, intent);
        until(() -> inRow(a.findViewById(R.id.recycler_view), 2, R.id.edit_view) != null);
        return a;
    }

    /**
     * Asks the server again on every call, so it always reflects the latest change; the form sends
     * user_id=1.
     */
    private JsonArray addresses() throws Exception {
        return new JsonParser().parse(post("/index.php/Api/FranchiseGood/user_address", "user_id=1"))
                .getAsJsonObject().getAsJsonArray("data");
    }

    /**
     * Returns null when no address has that id, so a caller that reads a field from the result
     * fails the test.
     */
    private JsonObject address(String id) throws Exception {
        for (int i = 0; i < addresses().size(); i++) {
            JsonObject a = addresses().get(i).getAsJsonObject();
            if (a.get("id").getAsString().equals(id)) return a;
        }
        return null;
    }

    /**
     * Counts the adapter's items, so it includes rows that are not laid out.
     */
    private static int count(AddressListActivity a) {
        return ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
    }

    /**
     * Gives "" while row n is not bound, so the until checks on it keep polling instead of
     * failing.
     */
    private static String rowText(AddressListActivity a, int n) {
        return ViewTaps.rowText(a.findViewById(R.id.recycler_view), n, R.id.address);
    }

    /** Hands the child's result back to the list, as the system does when the child finishes. */
    private static void back(Activity from, Activity child, Intent started) {
        // Delivers the child's result code and intent to the list's result handling; started must
        // be the intent the list itself launched.
        shadowOf(from).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    @Test
    public void addsAnAddressWithItsRegionAsTheDefault() throws Exception {
        // Logging in first stores the session and token that the screens read when they call the
        // server.
        logIn();
        AddressListActivity list = list();
        tap(list, R.id.add_address);
        // Pops the intent the add button queued and starts the add screen from it.
        Intent started = shadowOf(list).getNextStartedActivity();
        AddAddressActivity add = start(AddAddressActivity.class, started);
        type(add, R.id.name_edit, "赵六");
        type(add, R.id.mobile_edit, "13700001234");
        type(add, R.id.detail_address, "龙井路1号");
        // The tap is repeated on each 20 ms poll until some dialog has been shown.
        until(() -> {
            tap(add, R.id.mRegionTv);
            return ShadowDialog.getLatestDialog() != null;
        });
        // Each level is picked on the most recent dialog, from the top level down; the text below
        // joins the four names with spaces.
        for (String place : new String[]{"浙江省", "杭州市", "西湖区", "灵隐街道"}) {
            tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), place);
        }
        assertEquals("浙江省 杭州市 西湖区 灵隐街道", text(add, R.id.mRegionTv));
        tap(add, R.id.default_address);
        tap(add, R.id.add_address);
        // Finishing means the add request came back; the success toast is checked next.
        until(add::isFinishing);
        assertEquals("添加成功", toast());
        back(list, add, started);
        // Three seeded rows plus the new one give 4.
        until(() -> count(list) == 4);

        // The server stores the last level's code as street and the names without spaces as area;
        // state 1 marks the default, and address 1 drops to 0, so one default is left.
        JsonObject made = address("5");
        assertEquals("赵六", made.get("consignee").getAsString());
        assertEquals("330106002", made.get("street").getAsString());
        assertEquals("浙江省杭州市西湖区灵隐街道", made.get("area").getAsString());
        assertEquals("1", made.get("state").getAsString());
        assertEquals("0", address("1").get("state").getAsString());
    }

    @Test
    public void editsMakesDefaultAndDeletes() throws Exception {
        logIn();
        AddressListActivity list = list();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        // Row 1's edit opens the edit screen with the address as the parcelable "info", which is
        // address 2.
        inRow(rows, 1, R.id.edit_view).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals("2", ((AddressItem) started.getParcelableExtra("info")).id);
        EditAddressActivity edit = start(EditAddressActivity.class, started);
        assertEquals("人民路200号", text(edit, R.id.detail_address));
        type(edit, R.id.detail_address, "人民路202号");
        tap(edit, R.id.default_address);
        tap(edit, R.id.add_address);
        until(edit::isFinishing);
        assertEquals("修改成功", toast());
        back(list, edit, started);
        // The list sets its own result to RESULT_OK once it has received the edit.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Waits for the refreshed row, since the list reloads after the result.
        until(() -> rowText(list, 1).endsWith("人民路202号"));
        // Making address 2 the default moves state 1 from address 1 to address 2.
        assertEquals("1", address("2").get("state").getAsString());
        assertEquals("0", address("1").get("state").getAsString());

        inRow(rows, 1, R.id.edit_view).performClick();
        started = shadowOf(list).getNextStartedActivity();
        EditAddressActivity delete = start(EditAddressActivity.class, started);
        // The delete entry is text in the title bar; its confirm dialog's positive button sends
        // the request.
        tapText(delete.findViewById(R.id.title_view), "删除");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(delete::isFinishing);
        assertEquals("删除成功", toast());
        // The three seeded addresses less the deleted one leave 2, and the edited road name is
        // gone with it.
        assertEquals(2, addresses().size());
        assertFalse(addresses().toString().contains("人民路"));
    }

    @Test
    public void checksTheFormBeforeSending() throws Exception {
        logIn();
        // Started on its own without the list, since only the form checks are tested at first.
        AddAddressActivity add = start(AddAddressActivity.class);
        // With every field empty, the first check reports the missing address text.
        tap(add, R.id.add_address);
        assertEquals("请填写收货地址", toast());
        type(add, R.id.name_edit, "赵六");
        type(add, R.id.mobile_edit, "13700001234");
        type(add, R.id.detail_address, "龙井路1号");
        // With the text fields filled but no region picked, the region check reports next.
        tap(add, R.id.add_address);
        assertEquals("请选择收货地址", toast());

        // the server refuses a bad phone number (error_code 1): the screen says so and stays
        AddressListActivity list = list();
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        inRow(rows, 0, R.id.edit_view).performClick();
        EditAddressActivity edit = start(EditAddressActivity.class, shadowOf(list).getNextStartedActivity());
        type(edit, R.id.mobile_edit, "12345");
        tap(edit, R.id.add_address);
        // The refusal arrives asynchronously, so the test polls until the screen shows the app's
        // unknown_error string.
        until(() -> app.getString(R.string.unknown_error).equals(toast()));
        assertFalse(edit.isFinishing());
        // The seeded phone number of address 1 is unchanged on the server.
        assertEquals("13800138000", address("1").get("tel").getAsString());
    }
}
