/*
 * Wraps an OcrRecognize built from the application context, and passes callback registration,
 * cancellation and recognition calls on to it unchanged.
 */
package com.fenrorex.monoocr.ocr.baidu

import android.content.Context

import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer

class BaiduOcrRecognize(context: Context): IOCRRecognizer {
    private var mOcrInstance: IOCRRecognizer? = null
    private var mContext: Context? = null

    init {
        // The application context is kept rather than the one passed in, so this object does not
        // hold onto a shorter-lived context.
        this.mContext = context.applicationContext
        mOcrInstance = OcrRecognize(this.mContext!!)
    }

    override fun callback(callback: IOCRCallback?) {
        mOcrInstance?.callback(callback)
    }

    override fun cancle(session: Int) {
        mOcrInstance?.cancle(session)
    }

    override fun recognize(body: OCRRequest) {
        mOcrInstance?.recognize(body)
    }
}
