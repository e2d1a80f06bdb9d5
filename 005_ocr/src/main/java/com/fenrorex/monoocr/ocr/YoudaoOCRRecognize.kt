/*
 * Sends an image to a remote OCR service on an io thread and converts the reply into the shared
 * OCRRespond form. recognize builds a YouDaoOCRRequest from the image path, language, mode and a
 * stored app id and key, flattens it into form parameters and subscribes. The subscription's
 * Disposable is stored under the request's session until a reply or failure arrives, so cancle can
 * stop it. Replies go to the callback set through callback: onResult for a non-empty result, and
 * onError with the service's code or 9000 otherwise.
 */
package com.fenrorex.monoocr.ocr

import android.content.Context
import android.util.SparseArray

import com.fenrorex.logger.Logger
import com.fenrorex.monoocr.entity.YouDaoOCRRequest
import com.fenrorex.monoocr.entity.YouDaoOcrResult
import com.fenrorex.monoocr.entity.YouDaoWordResult
import com.fenrorex.monoocr.http.HttpAPI
import com.fenrorex.universal.entity.ocr.OCRItemRect
import com.fenrorex.universal.entity.ocr.OCRItemText
import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.entity.ocr.OCRRespond
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer
import com.fenrorex.universal.utils.ConfigUtils

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

/**
 * 有道 OCR 识别
 */
class YoudaoOCRRecognize(context: Context) : IOCRRecognizer {

    /**
     * Only a weak reference is kept, so this object doesn't keep the context alive; it is read at
     * each use and is null once the context has been collected.
     */
    private val mContext = WeakReference(context)

    /**
     * Stays null until callback is called; every use goes through ?., so while it is null, results
     * and errors are silently dropped.
     */
    private var mOCRCallback : IOCRCallback?  = null
    /**
     * Disposables are keyed by session so cancle can stop a request that is still in flight; a
     * second request with the same session replaces the earlier entry. It is locked, as io threads
     * change it too.
     */
    private val mDisposables = SparseArray<Disposable>()

    override fun callback(callback: IOCRCallback?) {
        mOCRCallback = callback
    }
    /**
     * Disposing stops the Observer below from receiving anything more for that session; if no
     * entry exists, get returns null and both steps do nothing.
     */
    override fun cancle(session: Int) {
        synchronized(mDisposables) {
            mDisposables.get(session)?.dispose()
            mDisposables.remove(session)
        }
    }

    /**
     * The reply is delivered on an io thread, never on the caller's thread, so callback
     * implementations must switch threads themselves before touching UI.
     */
    override fun recognize(body: OCRRequest) {
        // 参数依次为 appKey、img、langType、key、detectType
        val request = YouDaoOCRRequest(
            mContext.get()?.let {
                // If the context has been collected or getKey finds nothing, appKey is null here;
                // the key below is read the same way.
                ConfigUtils.getKey(it,5)?.ocr?.appid
            },
            body.imagePath,
            body.config.language,
            mContext.get()?.let {
                ConfigUtils.getKey(it,5)?.ocr?.key
            },
            body.mode.toString()
        )
        // observeOn(Schedulers.io()) means onNext and onError run on an io thread, not the main
        // thread.
        HttpAPI.create().YDPictureRecognize(getRequestParams(request))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(object : Observer<YouDaoOcrResult> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    // Stored before any reply can arrive, so a cancle issued while the request is
                    // in flight finds it.
                    synchronized(mDisposables) { mDisposables.put(body.session, d) }
                }

                override fun onNext(ocrResponse: YouDaoOcrResult) {
                    Logger.d("[Debug] YD OCR response onNext $ocrResponse")
                    // Removed as soon as the reply arrives, so a later cancle for this session
                    // does nothing.
                    synchronized(mDisposables) { mDisposables.remove(body.session) }

                    when (ocrResponse.errorCode.toInt()) {
                        0 -> {
                            val result = ocrResponse.result
                            val respondSize = result.regions.size
                            // A successful reply with no regions is reported with 9000, the same
                            // code used for transport failures in onError.
                            if (respondSize > 0) {
                                val respond = getResult(result)
                                // Copied from the request so the caller can match the result to
                                // the call that produced it.
                                respond.session = body.session
                                mOCRCallback?.onResult(respond)
                            } else {
                                Logger.w("[Warn] YD OCR response body is null")
                                mOCRCallback?.onError(body.session, 9000)
                            }
                        }
                        else -> {
                            Logger.e("[Error] YD OCR response error ${ocrResponse.errorCode}")
                            mOCRCallback?.onError(body.session, ocrResponse.errorCode.toInt())
                        }
                    }
                }

                override fun onError(t: Throwable) {
                    Logger.e("[Error] YD OCR response onError: $t")
                    synchronized(mDisposables) { mDisposables.remove(body.session) }
                    // Network and parsing failures all collapse to 9000; the Throwable itself only
                    // reaches the log.
                    mOCRCallback?.onError(body.session, 9000)
                }
            })
    }

    /**
     * Produces one OCRItemText per line across all regions, in order; a reply with two regions of
     * three lines each yields six items.
     */
    private fun getResult(wordResult: YouDaoWordResult): OCRRespond {
        val ocrResult = OCRRespond()
        val ocrItemTexts : MutableList<OCRItemText> = ArrayList<OCRItemText>()
        val resultRegions = wordResult.regions
        val textBuffer = StringBuilder()
        for (ydWordsRegion in resultRegions) {
            val wordLines = ydWordsRegion.lines
            for (wordLine in wordLines) {
                textBuffer.append(wordLine.text)
                val itemText = OCRItemText()
                itemText.text = textBuffer.toString()
                val rect = OCRItemRect()
                rect.x = getBoundingBoxLeft(wordLine.boundingBox)
                rect.y = getBoundingBoxTop(wordLine.boundingBox)
                rect.width = getBoundingBoxWidth(wordLine.boundingBox)
                rect.height = getBoundingBoxHeight(wordLine.boundingBox)
                itemText.boundingBox = rect
                ocrItemTexts.add(itemText)
                // Clearing after each line keeps every item's text to its own line instead of
                // accumulating earlier lines.
                textBuffer.delete(0, textBuffer.length)
            }
        }
        ocrResult.words = ocrItemTexts
        ocrResult.multiples = 1
        return ocrResult
    }

    private fun getBoundingBoxLeft(boundingBoxText: String): Int {
        // dropLastWhile removes empty trailing fields, so a trailing comma does not add an entry;
        // a non-integer field makes parseInt throw.
        val boundingBoxString = boundingBoxText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return Integer.parseInt(boundingBoxString[0])
    }

    private fun getBoundingBoxTop(boundingBoxText: String): Int {
        val boundingBoxString = boundingBoxText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return Integer.parseInt(boundingBoxString[1])
    }

    private fun getBoundingBoxWidth(boundingBoxText: String): Int {
        val boundingBoxString = boundingBoxText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Width is the third value minus the first, so "10,20,110,20,110,60,10,60" gives 110 - 10
        // = 100.
        return Integer.parseInt(boundingBoxString[2]) - Integer.parseInt(boundingBoxString[0])
    }

    private fun getBoundingBoxHeight(boundingBoxText: String): Int {
        val boundingBoxString = boundingBoxText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Height is the sixth value minus the fourth, so "10,20,110,20,110,60,10,60" gives 60 - 20
        // = 40; a box with fewer than six values throws here.
        return Integer.parseInt(boundingBoxString[5]) - Integer.parseInt(boundingBoxString[3])
    }


    /**
     * Copies the request into form fields keyed by their wire names; imageType, salt, sign,
     * docType, curtime, signType and angle are not constructor arguments and are supplied by
     * YouDaoOCRRequest itself.
     */
    private fun getRequestParams(youDaoOCRRequest: YouDaoOCRRequest): Map<String, String> {
        val params = HashMap<String, String>()
        params["img"] = youDaoOCRRequest.img
        params["langType"] = youDaoOCRRequest.langType
        params["detectType"] = youDaoOCRRequest.detectType
        params["imageType"] = youDaoOCRRequest.imageType
        params["appKey"] = youDaoOCRRequest.appKey
        params["salt"] = youDaoOCRRequest.salt
        params["sign"] = youDaoOCRRequest.sign
        params["docType"] = youDaoOCRRequest.docType
        params["curtime"] = youDaoOCRRequest.curtime
        params["signType"] = youDaoOCRRequest.signType
        params["angle"] = youDaoOCRRequest.angle
        return params
    }

}
