package com.pelnodor.franchise.bean;

/**
 * @Description 刷新账户信息
 */
public class RefreshFinanceMessage {
}
