/*
 * Carries a goodId and an imgUrl, both public strings set by the sender.
 */
package com.pelnodor.franchise.bean.eventMessage;

/**
 * 通过event bus下载图片
 */
public class SavePicMessage {

	public String goodId;
	public String imgUrl;
}
