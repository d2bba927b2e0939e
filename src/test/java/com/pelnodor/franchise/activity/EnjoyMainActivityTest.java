/*
 * Drives the partner-store screens end to end in one test. It uses the category tabs of the main
 * list, the map screen opened from it, the city picker answered by result, the store dialog, and
 * the good detail that dialog starts. Each next activity is built from the intent the previous one
 * fired. A second test opens the store screen with and without a store id, and the good detail
 * with an id that has no data. It checks which of the loading and error views is left showing.
 */
package com.pelnodor.franchise.activity;

import static com.pelnodor.franchise.ViewTaps.root;
import static com.pelnodor.franchise.ViewTaps.tap;
import static com.pelnodor.franchise.ViewTaps.tapRow;
import static com.pelnodor.franchise.ViewTaps.text;
import static com.pelnodor.franchise.ViewTaps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Partner stores by category and city, a store's goods, a good's detail; the map stand-in; the city picker. */
public class EnjoyMainActivityTest extends ShopScreenBase {

    /** Taps row n of the list in the dialog shown last. */
    private static void tapDialogRow(int n) {
        // Reads the list from whichever dialog was shown last, so a call made before the next
        // dialog opens taps the previous one.
        tapRow((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), n);
    }

    @Test
    public void storesByCategoryAndCityTheirGoodsAndAGoodsDetail() throws Exception {
        logIn();
        EnjoyMainActivity main = start(EnjoyMainActivity.class);
        // The first tab is ready only when a known tea is listed and the tab bar is shown; tapping
        // a tab before that could hit nothing.
        until(() -> texts(root(main), R.id.good_name).contains("特级西湖龙井") && root(main).findViewById(R.id.mTabLayout).isShown());
        tap(root(main), "茶点");
        until(() -> texts(root(main), R.id.good_name).contains("绿豆糕"));
        // The snacks tab must replace the list rather than append to it, so the tea from the first
        // tab must be gone.
        assertFalse(texts(root(main), R.id.good_name).contains("特级西湖龙井"));

        main.findViewById(R.id.mMapImg).performClick();
        // The map screen is built from the intent the main screen fired when its map icon was
        // clicked.
        MapActivity map = start(MapActivity.class, shadowOf(main).getNextStartedActivity());
        assertNotNull(map.findViewById(R.id.mMapView));          // the map stand-in draws nothing
        assertEquals(View.GONE, map.findViewById(R.id.mResultView).getVisibility());   // and no fix comes

        map.findViewById(R.id.mCityTv).performClick();
        // The picker is started for a result, so the request intent is kept to hand the result
        // back further down.
        ShadowActivity.IntentForResult pick = shadowOf(map).getNextStartedActivityForResult();
        CityActivity city = start(CityActivity.class, pick.intent);
        until(() -> texts(root(city), R.id.tvCity).size() == 5);
        assertEquals("未设置", text(root(city), R.id.tvCurrent));
        tap(root(city), "南京市");
        assertTrue(city.isFinishing());
        // Choosing a city finishes the picker with the city's code as the cityId extra; the map
        // screen only sees it once the result is fed back on the next line.
        assertEquals("320100", shadowOf(city).getResultIntent().getStringExtra("cityId"));
        shadowOf(map).receiveResult(pick.intent, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        // With a city set, the map screen searches, reports one result and shows the chosen city's
        // name.
        until(() -> text(root(map), R.id.mResultTv).equals("共找到1个结果"));
        assertEquals("南京市", text(root(map), R.id.mCityTv));

        map.findViewById(R.id.mResultView).performClick();
        tapDialogRow(0);
        // The store dialog can be showing before its goods arrive, so the wait checks both that it
        // shows and that a store name is listed.
        until(() -> ShadowDialog.getLatestDialog().isShowing()
                && !texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.enjoy_name).isEmpty());
        View store = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("秦淮茶楼", texts(store, R.id.enjoy_name).get(0));
        // The first good's name is kept; tapping row 1 must open the detail of that good, started
        // from the map screen.
        String good = texts(store, R.id.name_tv).get(0);
        tapDialogRow(1);

        Intent detailIntent = shadowOf(map).getNextStartedActivity();
        EnjoyGoodDetailActivity detail = start(EnjoyGoodDetailActivity.class, detailIntent);
        until(() -> texts(root(detail), R.id.name_tv).contains(good) && texts(root(detail), R.id.address_tv).size() > 0);
        List<String> stores = texts(root(detail), R.id.name_tv);
        // The detail lists the stores that carry the good, and the store the test came through
        // must be among them; the list goes into the failure message.
        assertTrue(stores.toString(), stores.contains("秦淮茶楼"));
    }

    @Test
    public void aStoresGoodsLoadAndUnknownOnesShowTheErrorView() throws Exception {
        logIn();
        EnjoymentActivity enjoyment = start(EnjoymentActivity.class, new Intent(app, EnjoymentActivity.class).putExtra("enjoy_id", "5"));
        // Store id 5 loads, so once loading ends the error view stays hidden.
        until(() -> enjoyment.findViewById(R.id.mLoadingView).getVisibility() == View.GONE);
        assertEquals(View.GONE, enjoyment.findViewById(R.id.mErrorView).getVisibility());

        // Without the enjoy_id extra the store screen ends on its error view.
        EnjoymentActivity noStore = start(EnjoymentActivity.class);
        until(() -> noStore.findViewById(R.id.mErrorView).getVisibility() == View.VISIBLE);

        // Good id 3 gives the detail nothing to show, so the error view appears and the loading
        // view is hidden.
        Activity noGood = start(EnjoyGoodDetailActivity.class, new Intent(app, EnjoyGoodDetailActivity.class).putExtra("good_id", "3"));
        until(() -> noGood.findViewById(R.id.mErrorView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, noGood.findViewById(R.id.mLoadingView).getVisibility());
    }
}
