/*
 * Holds an image and a QR code value, both as nullable strings.
 */
package com.pelnodor.franchise.bean

class PostInfo {
    var image: String? = null
    var qrcode: String? = null
}
