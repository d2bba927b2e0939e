/* Part of the shop server stand-in (see ShopServer). */
package com.pelnodor.franchise.server;

final class CommentApi {
    private CommentApi() {
    }

    static void register(ShopServer s) {
    }
}
