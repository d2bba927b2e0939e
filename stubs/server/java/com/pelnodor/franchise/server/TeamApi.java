/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class TeamApi {
    private TeamApi() {
    }

    static void register(ShopServer s) {
    }
}
