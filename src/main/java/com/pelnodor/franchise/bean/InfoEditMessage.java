/*
 * Empty type without fields, so instances differ only by their class.
 */
package com.pelnodor.franchise.bean;

public class InfoEditMessage {
}
