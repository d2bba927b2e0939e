/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class UserApi {
    private UserApi() {
    }

    static void register(ShopServer s) {
    }
}
