/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class MessageApi {
    private MessageApi() {
    }

    static void register(ShopServer s) {
    }
}
