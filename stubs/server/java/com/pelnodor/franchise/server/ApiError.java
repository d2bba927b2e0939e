/* Part of the shop server stand-in (see ShopServer): a call that fails, with its error_code and message. */
package com.pelnodor.franchise.server;

public class ApiError extends Exception {
    final int code;
    final Object data;

    public ApiError(int code, String message) {
        this(code, message, null);
    }

    public ApiError(int code, String message, Object data) {
        super(message);
        this.code = code;
        this.data = data;
    }
}
