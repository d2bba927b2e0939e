/*
 * Franchisee record: group name, region as province, city and district names, detailed address,
 * contact, registration and validity datetimes, the managing username, and the recommender's icon,
 * nickname and phone. Every field is a String, so callers must parse dates and ids themselves.
 */
package com.pelnodor.franchise.bean;

public class FranchiseItem {
    public String id;
    public String pid;
    public String create_time;
    public String name;     //加盟商集团名称
    public String province_name; //省
    public String city_name;    //市
    public String district_name;//划
    public String address;  //详细地址
    public String link_man; //联系人
    public String link_phone;//联系电话
    public String register_datetime;    //注册时间
    public String valid_datetime;       //注册有效期
    public String username;     //加盟商管理账号用户名
    public String recommend_icon;   //推荐人头像
    public String recommend_nickname; //推荐人昵称
    public String recommend_username; //推荐人电话
    public String access_datetime;
    public String icon;
    public String nickname;
}
