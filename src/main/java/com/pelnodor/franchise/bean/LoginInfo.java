/*
 * Holds the login response: account identity, balance and points as strings, splash image and
 * link, finance details nested in power_info, and an int type.
 */
package com.pelnodor.franchise.bean;

/**
 * 登录信息
 */
public class LoginInfo {
    public String id;
    public String username;
    public String nickname;
    public String alipayid;
    public String money;
    public String auth_token2;
    public String points;
    public String splash_image;
    public String splash_link;
    public UserFinance power_info;
    public String name;
    public String icon;
    public String code;
    public String unionid;
    public String experience_level;
    public int type;
}
