/*
 * An access token as fetched, with its expires_in and the time it was fetched.
 */
package com.fenrorex.monoocr.ocr.baidu

data class BaiduTokenBean(
    var access_token: String,
    var expires_in: Long,
    var startTime: Long
)
