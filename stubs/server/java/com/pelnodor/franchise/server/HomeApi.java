/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class HomeApi {
    private HomeApi() {
    }

    static void register(ShopServer s) {
    }
}
