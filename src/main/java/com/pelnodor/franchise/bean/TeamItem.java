/*
 * Holds one team member's icon, nickname and two datetime strings.
 */
package com.pelnodor.franchise.bean;

public class TeamItem {
    public String icon;
    public String nickname;
    public String access_datetime;
    public String register_datetime;


}
