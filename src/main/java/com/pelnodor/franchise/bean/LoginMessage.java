/*
 * Carries one login-state flag, fixed by the constructor; a null Boolean argument throws on
 * unboxing.
 */
package com.pelnodor.franchise.bean;

public class LoginMessage {

    public boolean isLogined;

    public LoginMessage(Boolean isLogined) {
        this.isLogined = isLogined;
    }
}
