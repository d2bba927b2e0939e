/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class AddressApi {
    private AddressApi() {
    }

    static void register(ShopServer s) {
    }
}
