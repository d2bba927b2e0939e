/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class FindApi {
    private FindApi() {
    }

    static void register(ShopServer s) {
    }
}
