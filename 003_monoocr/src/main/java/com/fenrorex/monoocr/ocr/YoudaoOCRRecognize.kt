/*
 * Sends an image to a remote OCR HTTP service and turns the reply into the app's OCRRespond.
 * recognize reads the app id and key from ConfigUtils, builds a YouDaoOCRRequest, flattens it into
 * form parameters and subscribes on io threads. The subscription's Disposable is stored under the
 * request's session so cancle can dispose it; onNext and onError remove it again. Results and
 * failures reach the caller only through the IOCRCallback given to callback, so it must be set
 * before a reply arrives. Each returned line becomes one text item whose rectangle is parsed from
 * a comma-separated coordinate list.
 */
package com.fenrorex.monoocr.ocr

import android.content.Context
import android.util.SparseArray

import com.fenrorex.logger.Logger
import com.fenrorex.monoocr.entity.YouDaoOCRRequest
import com.fenrorex.monoocr.entity.YouDaoOcrLines
import com.fenrorex.monoocr.entity.YouDaoOcrRegion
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
import java.security.InvalidParameterException

/**
 * @class  : YoudaoOCRRecognize
 * @describe : 有道 OCR 识别
 */
class YoudaoOCRRecognize(context: Context) : IOCRRecognizer {
    /**
     * Only a WeakReference is kept, so this object doesn't keep the context alive; it is read at
     * each use.
     */
    private val mContext = WeakReference(context)
    private var mOCRCallback: IOCRCallback? = null
    /**
     * Maps each session id to its in-flight subscription; it is touched from the caller's thread
     * and from io threads, always under its own lock.
     */
    private val mDisposables = SparseArray<Disposable>()

    override fun callback(callback: IOCRCallback?) {
        this.mOCRCallback = callback
    }

    /**
     * Disposing stops this session's reply from being handled; an unknown or already finished
     * session is simply ignored.
     */
    override fun cancle(session: Int) {
        // Locked, as io threads change the map too.
        synchronized(mDisposables) {
            mDisposables[session]?.dispose()
            mDisposables.remove(session)
        }
    }

    override fun recognize(body: OCRRequest) {
        // Both values come from ConfigUtils.getKey with 5; if the context has been collected
        // either is null and the check below throws.
        val appKey: String? = mContext.get()?.let { ConfigUtils.getKey(it, 5) }?.ocr?.appid
        val key = mContext.get()?.let { ConfigUtils.getKey(it, 5) }?.ocr?.key
        val detectType = body.mode.toString()
        // appKey?.isEmpty() != false is true for null as well as empty, so a missing key, secret
        // or image path throws on the caller's thread before any request starts.
        if (appKey?.isEmpty() != false || key?.isEmpty() != false || body.imagePath.isNullOrEmpty()) {
            throw InvalidParameterException("Invalid ocr YD recognizer params appKey = $appKey" +
                    ",key = $key,imgPath = ${body.imagePath}")
        }
        val ocrRequestParams = YouDaoOCRRequest(appKey, body.imagePath, "auto", key, detectType)
        HttpAPI.create().ydPictureRecognize(getRequestParams(ocrRequestParams))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(object : Observer<YouDaoOcrResult> {
                    override fun onNext(t: YouDaoOcrResult) {
                        Logger.d("[Debug] YD OCR response onNext $t")
                        // Removed first, so a later cancle for this session finds nothing to
                        // dispose.
                        synchronized(mDisposables) { mDisposables.remove(body.session) }
                        // Code 0 means success; any other code is passed to onError unchanged.
                        when (t.errorCode.toInt()) {
                            0 -> {
                                val wordResult: YouDaoWordResult = t.result
                                val size = wordResult.regions.size
                                // A success with no regions is reported as 9000, the same code
                                // onError uses for transport failures.
                                if (size > 0) {
                                    val result = getResult(wordResult)
                                    result.session = body.session
                                    mOCRCallback?.onResult(result)
                                } else {
                                    Logger.w("[Warn] YD OCR response body is null")
                                    mOCRCallback?.onError(body.session,9000)
                                }
                            }
                            else -> {
                                Logger.e("[Error] YD OCR response error ${t.errorCode}")
                                mOCRCallback?.onError(body.session,t.errorCode.toInt())
                            }
                        }
                    }

                    override fun onSubscribe(d: Disposable) {
                        // onSubscribe runs before any result, so the Disposable is stored before
                        // onNext or onError can remove it.
                        synchronized(mDisposables) { mDisposables.put(body.session, d) }
                    }

                    override fun onError(e: Throwable) {
                        Logger.e("[Error] YD OCR response onError: $e")
                        synchronized(mDisposables) { mDisposables.remove(body.session) }
                        mOCRCallback?.onError(body.session,9000)
                    }

                    override fun onComplete() {
                    }
                })
    }

    /**
     * Walks every region and each of its lines in order, making one item per line; lineText is
     * cleared after each line, so each item holds only its own line's text.
     */
    private fun getResult(wordResult: YouDaoWordResult): OCRRespond {
        val result = OCRRespond()
        val wordsItemList = arrayListOf<OCRItemText>()
        val regions: List<YouDaoOcrRegion> = wordResult.regions
        val lineText = StringBuilder()
        for (region: YouDaoOcrRegion in regions) {
            val lines: List<YouDaoOcrLines> = region.lines
            for(item: YouDaoOcrLines in lines) {
                lineText.append(item.text)
                val wordItem = OCRItemText()
                val boundingBox = OCRItemRect()
                wordItem.text = lineText.toString()
                boundingBox.x = getBoundingBoxLeft(item.boundingBox)
                boundingBox.y = getBoundingBoxTop(item.boundingBox)
                boundingBox.width = getBoundingBoxWidth(item.boundingBox)
                boundingBox.height = getBoundingBoxHeight(item.boundingBox)
                wordItem.boundingBox = boundingBox
                wordsItemList.add(wordItem)
                lineText.delete(0, lineText.length)
            }
        }
        result.words = wordsItemList
        result.multiples = 1
        return result
    }

    private fun getBoundingBoxLeft(boundingBoxText: String): Int {
        // dropLastWhile drops empty pieces left by a trailing comma; a list that is too short
        // throws when it is indexed.
        val boundingBox = boundingBoxText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return boundingBox[0].toInt()
    }

    private fun getBoundingBoxTop(boundingBoxText: String): Int {
        val boundingBox = boundingBoxText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return boundingBox[1].toInt()
    }

    private fun getBoundingBoxWidth(boundingBoxText: String): Int {
        val boundingBox = boundingBoxText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Width is index 2 minus index 0; for example, "10,20,110,20,110,60,10,60" gives 110 - 10
        // = 100.
        return boundingBox[2].toInt() - boundingBox[0].toInt()
    }

    private fun getBoundingBoxHeight(boundingBoxText: String): Int {
        val boundingBox = boundingBoxText.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Height is index 5 minus index 3; the same example gives 60 - 20 = 40.
        return boundingBox[5].toInt() - boundingBox[3].toInt()
    }
    /**
     * Copies each request field into a string map under the names the HTTP call sends; salt, sign
     * and curtime are taken from the request object as they stand, and nothing is computed here.
     */
    private fun getRequestParams(request: YouDaoOCRRequest): Map<String, String> {
        val params = HashMap<String, String>()
        params["img"] = request.img
        params["langType"] = request.langType
        params["detectType"] = request.detectType
        params["imageType"] = request.imageType
        params["appKey"] = request.appKey
        params["salt"] = request.salt
        params["sign"] = request.sign
        params["docType"] = request.docType
        params["curtime"] = request.curtime
        params["signType"] = request.signType
        params["angle"] = request.angle
        return params
    }

}
