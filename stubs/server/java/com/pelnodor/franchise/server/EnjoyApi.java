/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class EnjoyApi {
    private EnjoyApi() {
    }

    static void register(ShopServer s) {
    }
}
