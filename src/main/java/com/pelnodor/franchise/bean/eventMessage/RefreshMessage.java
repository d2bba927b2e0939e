package com.pelnodor.franchise.bean.eventMessage;

/**
 * 通过event bus刷新分销界面
 */
public class RefreshMessage {
}
