/*
 * Holds two AlipayAccount values, band_account and alipay_account.
 */
package com.pelnodor.franchise.bean;

public class WithdrawData {
    public AlipayAccount band_account;
    public AlipayAccount alipay_account;
}
