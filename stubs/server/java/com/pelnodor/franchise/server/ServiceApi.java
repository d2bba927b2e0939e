/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class ServiceApi {
    private ServiceApi() {
    }

    static void register(ShopServer s) {
    }
}
