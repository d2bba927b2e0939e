/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class OrderApi {
    private OrderApi() {
    }

    static void register(ShopServer s) {
    }
}
