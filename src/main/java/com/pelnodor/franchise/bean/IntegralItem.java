/*
 * Integral ledger entry with amount, remark, balance and creation time, all strings.
 */
package com.pelnodor.franchise.bean;

public class IntegralItem {
   //积分
   public String amount;
   public String remark;
   public String balance;
   public String create_time;
}
