package com.pelnodor.franchise.bean;

/**
 * Every figure, including order counts, arrives as a string. Parse it before comparing or summing.
 */
public class CommissionData {
    public String yesterday_commission; //昨日佣金
    public String today_commission;     //今日佣金
    public String sevenday_commission;  //近七天佣金
    public String today_number;         //今日赚得单数
    public String yesterday_number;     //昨日赚得单数
    public String sevenday_number;      //近七天赚得单数
    public String this_month_commission;//本月佣金
    public String last_month_commission;//上月佣金

    public String user_finance;         //余额
    public String settlement_total;     //总计结算佣金
}
