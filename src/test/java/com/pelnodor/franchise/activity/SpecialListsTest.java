/*
 * Drives the shop's brand, new-goods, label, utensil, old-tea, exhibit, sample and experience
 * screens under Robolectric, checking that each shows the server's goods and that tapping a good
 * or brand starts the expected screen with the expected id. Each test starts a screen, waits for a
 * given text, taps it through the tap helper and inspects the Intent that was started. Some tests
 * then start that Intent's screen to go one level deeper. Paging checks go through nextPage with
 * the row count expected after the next page loads.
 */
package com.pelnodor.franchise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelnodor.franchise.R;
import com.pelnodor.franchise.ShopScreenBase;
import com.pelnodor.franchise.ViewTaps;

import org.junit.Before;
import org.junit.Test;

/** The brand screens and the special lists, each showing the server's goods and opening the next screen. */
public class SpecialListsTest extends ShopScreenBase {

    /**
     * Runs before each test, so every screen here is opened as a signed-in user.
     */
    @Before
    public void login() throws Exception {
        logIn();
    }

    /**
     * Searching from the decor view covers the whole activity window, title bar included, but not
     * views in separate dialog or popup windows.
     */
    private static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Waits for the text, taps it and answers the screen it opened. */
    private static Intent tap(Activity a, String text) throws Exception {
        // Waiting first keeps the tap from failing while the rows are not shown yet; byText
        // answers null until the text appears.
        until(() -> ViewTaps.byText(screen(a), text) != null);
        ViewTaps.tap(screen(a), text);
        // getNextStartedActivity takes the oldest started Intent off the shadow's queue, so two
        // taps in a row each get their own Intent; the assert fails the test when the tap started
        // nothing.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private static Intent with(Class<?> type, String... extras) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        // Extras come as key, value pairs: ("label_id", "1", "title", "名品展播") puts two extras; an
        // odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    @Test
    public void brandsShowTheirBannerAndHotBrandsAndOpenABrandsGoods() throws Exception {
        BrandActivity brands = start(BrandActivity.class);
        Intent next = tap(brands, "狮峰");
        // The brand tap opens the category screen with the brand's id as a string extra, here "2"
        // for 狮峰.
        assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("id"));
        // two banners, padded at both ends for the endless loop
        assertEquals(4, ((ViewPager) brands.findViewById(R.id.viewpager)).getAdapter().getCount());

        // Starting the category screen from the very Intent the tap produced checks that its
        // extras are enough to load that brand's goods.
        CategoryActivity brand = start(CategoryActivity.class, next);
        Intent good = tap(brand, "精选西湖龙井 250g/罐");
        assertEquals(GoodDetailActivity.class.getName(), good.getComponent().getClassName());
        assertEquals("6", good.getStringExtra("good_id"));
    }

    @Test
    public void aNewBrandListsItsGoods() throws Exception {
        // NewerActivity opens it for a brand of its header
        Intent brand = tap(start(NewerActivity.class), "宜兴紫砂坊");
        // The brand list gets the Intent NewerActivity built for a header brand, so it loads that
        // brand's goods, among them good id 22.
        BrandListActivity list = start(BrandListActivity.class, brand);
        Intent good = tap(list, "段泥仿古壶 标准款");
        assertEquals("22", good.getStringExtra("good_id"));
    }

    @Test
    public void newerShowsNewGoodsAndOpensOne() throws Exception {
        NewerActivity newer = start(NewerActivity.class);
        Intent good = tap(newer, "一级西湖龙井 250g/罐");
        assertEquals(GoodDetailActivity.class.getName(), good.getComponent().getClassName());
        assertEquals("2", good.getStringExtra("good_id"));
        // the header, a page of 100 and the recommended goods below
        RecyclerView goods = newer.findViewById(R.id.mRecyclerView);
        // 102 rows is one header, the page of 100 and one recommended row; nextPage then expects
        // 104 after the following page.
        until(() -> goods.getAdapter().getItemCount() == 102);
        nextPage(goods, 104);
    }

    @Test
    public void labelListsItsGoods() throws Exception {
        // LabelActivity reads its label and title from extras, so the test builds the Intent
        // itself rather than tapping a list.
        LabelActivity label = start(LabelActivity.class, with(LabelActivity.class, "label_id", "1", "title", "名品展播"));
        assertEquals("4", tap(label, "明前西湖龙井 250g/罐").getStringExtra("good_id"));
    }

    @Test
    public void utensilAndLaochayigouShowATabPerCategory() throws Exception {
        UtensilActivity utensil = start(UtensilActivity.class);
        assertEquals("25", tap(utensil, "青花品茗杯 标准款").getStringExtra("good_id"));
        LaochayigouActivity old = start(LaochayigouActivity.class);
        // the first tab, old tea
        assertEquals("16", tap(old, "正山小种 特级 250g/罐").getStringExtra("good_id"));
        // The old-tea screen has a single category, so its pager holds one page.
        assertEquals(1, ((ViewPager) old.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void exhibitListsItsGoods() throws Exception {
        ExhibitActivity exhibit = start(ExhibitActivity.class);
        assertEquals("1", tap(exhibit, "特级西湖龙井 250g/罐").getStringExtra("good_id"));
    }

    @Test
    public void yangFiltersBySampleClass() throws Exception {
        YangActivity yang = start(YangActivity.class);
        // Waiting for a good of the first class before switching makes sure its later
        // disappearance comes from the filter, not from a screen still loading.
        until(() -> ViewTaps.byText(screen(yang), "特级西湖龙井 250g/罐") != null);
        ViewTaps.tap(screen(yang), "茶点小样");
        // Only once that good is gone does the list show the 茶点小样 class, where good id 29 is
        // found.
        until(() -> ViewTaps.byText(screen(yang), "特级西湖龙井 250g/罐") == null);
        assertEquals("29", tap(yang, "桂花糕 250g/罐").getStringExtra("good_id"));
        // the user's sample times, which open the page that tells of them
        assertNotNull(ViewTaps.byText(screen(yang), "3"));
        // The click starts a screen whose url extra is the protocol page with code
        // sample_introduce.
        yang.findViewById(R.id.sample_times_view).performClick();
        assertEquals("https://mall.shop.example/wap/index/protocol.html?code=sample_introduce",
                shadowOf(yang).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void experienceOpensARecommendedGoodWithItsSpec() throws Exception {
        ExperienceActivity experience = start(ExperienceActivity.class);
        // The search is limited to recommend_container so a same-named good elsewhere on the
        // screen is not tapped.
        until(() -> ViewTaps.byText(experience.findViewById(R.id.recommend_container), "特级西湖龙井") != null);
        ViewTaps.tap(experience.findViewById(R.id.recommend_container), "特级西湖龙井");
        Intent good = shadowOf(experience).getNextStartedActivity();
        assertEquals("1", good.getStringExtra("good_id"));
        // The recommended good is opened with attr_id set and good_attr_id absent.
        assertNotNull(good.getStringExtra("attr_id"));
        assertNull(good.getStringExtra("good_attr_id"));
        assertEquals(4, ((ViewPager) experience.findViewById(R.id.viewpager)).getAdapter().getCount());
        // the goods below: a page of 15, then the 16th (and the footer row)
        RecyclerView goods = experience.findViewById(R.id.mRecyclerView);
        // 16 rows is the first page of 15 goods plus the footer row; after nextPage the count
        // expected is 17.
        until(() -> goods.getAdapter().getItemCount() == 16);
        nextPage(goods, 17);
    }
}
