package com.pelnodor.franchise.bean.eventMessage;

/**
 * 我的页面 -- 消息数量
 */
public class MessageCount {
}
