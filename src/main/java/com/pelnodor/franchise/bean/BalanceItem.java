/*
 * One balance movement entry: remark, time, amount, id and a balance value, all as strings.
 */
package com.pelnodor.franchise.bean;

public class BalanceItem {
     //     余额动态
    public String remark;
    public String ctime;
    public String amount;
    public String id;
    public String balance;

}
