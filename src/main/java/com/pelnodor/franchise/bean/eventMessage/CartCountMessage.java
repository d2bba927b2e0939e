package com.pelnodor.franchise.bean.eventMessage;

/**
 * 添加至购物车
 */
public class CartCountMessage {
}
