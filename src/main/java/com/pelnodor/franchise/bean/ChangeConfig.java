/*
 * Exchange settings: rate, service charge and minimum as floats, plus a remark string.
 */
package com.pelnodor.franchise.bean;

public class ChangeConfig {
    public float exchange_rate;
    public float server_charge;
    public String remark;
    public float min_number;
}
