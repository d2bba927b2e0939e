/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class GoodsApi {
    private GoodsApi() {
    }

    static void register(ShopServer s) {
    }
}
