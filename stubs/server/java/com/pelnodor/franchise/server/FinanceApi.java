/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class FinanceApi {
    private FinanceApi() {
    }

    static void register(ShopServer s) {
    }
}
