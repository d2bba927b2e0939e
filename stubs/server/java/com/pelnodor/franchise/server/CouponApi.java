/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class CouponApi {
    private CouponApi() {
    }

    static void register(ShopServer s) {
    }
}
