/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class CartApi {
    private CartApi() {
    }

    static void register(ShopServer s) {
    }
}
