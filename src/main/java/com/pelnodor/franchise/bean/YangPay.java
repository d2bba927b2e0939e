/*
 * Declares no fields or methods, so instances carry no data.
 */
package com.pelnodor.franchise.bean;

public class YangPay {
}
