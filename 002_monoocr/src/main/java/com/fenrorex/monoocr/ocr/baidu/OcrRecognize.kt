/*
 * Sends an image file to Baidu's OCR service and reports the recognised lines, or an error code,
 * through an IOCRCallback. recognize first looks for a cached access token in preferences. If
 * there is none, or it is judged expired, it fetches a new token, caches it with its fetch time,
 * and then moves on to the recognition request. Each pending request's Disposable is kept under
 * its session id so cancle can stop it, and the entry is removed on result or error. The network
 * work and all callbacks run on RxJava io threads.
 */
package com.fenrorex.monoocr.ocr.baidu

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.ArrayMap
import android.util.SparseArray

import androidx.annotation.RequiresApi

import com.fenrorex.logger.Logger
import com.fenrorex.monoocr.http.HttpAPI
import com.fenrorex.monoocr.utils.Base64Util
import com.fenrorex.monoocr.utils.FileUtil
import com.fenrorex.universal.entity.ocr.OCRItemText
import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.entity.ocr.OCRRespond
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer
import com.fenrorex.universal.utils.PrefsUtil
import com.google.gson.Gson

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.SocketTimeoutException

class OcrRecognize(private val context: Context) : IOCRRecognizer {
    /**
     * If this is null, results and errors are dropped without notice.
     */
    private var mCallBack: IOCRCallback? = null
    /**
     * Set when a recognition request subscribes, so onNext can log the milliseconds taken.
     */
    private var startTime: Long = 0L
    /**
     * These codes are reported for a failed file read and for an oversized encoded image,
     * alongside 9000, 1006 and 1008 used below.
     */
    private val FILE_NOT_FOUND = 880001
    private val IMAGE_TOO_BIG = 880002
    private val TAG = "baiduocr"
    /**
     * Maps a session id to the Disposable of that session's current request. Both caller threads
     * and io threads touch it, so every access locks it.
     */
    private var mDisposables: SparseArray<Disposable>? = null
    private var mContext: Context? = null
    private var mGson: Gson? = null

    init {
        mContext = context.applicationContext
        mGson = Gson()
        mDisposables = SparseArray()
    }

    override fun callback(callback: IOCRCallback?) {
        this.mCallBack = callback
    }

    /**
     * Does nothing for a session with no pending request; otherwise disposes it and drops the
     * entry so no callback follows. The map is locked, as io threads change it too.
     */
    override fun cancle(session: Int) {
        synchronized(mDisposables!!) {
            if (mDisposables?.get(session) != null) {
                mDisposables?.get(session)?.dispose()
                mDisposables?.remove(session)
            }
        }
    }

    /**
     * KitKat is needed because performRecognize builds its parameters in android.util.ArrayMap.
     */
    @RequiresApi(value = Build.VERSION_CODES.KITKAT)
    override fun recognize(body: OCRRequest) {
        // An empty string means there is no usable cached token, so one is fetched first and
        // recognition continues from that fetch's onNext.
        var tokenCache = getToken()
        if (tokenCache.isEmpty()) {
            performToken(body)
        } else {
            performRecognize(tokenCache, body)
        }
    }

    private fun performToken(body: OCRRequest) {
        val apiKey = "YOUR_BAIDU_API_KEY"
        val secretKey = "YOUR_BAIDU_SECRET_KEY"
        val params = "&client_id=$apiKey&client_secret=$secretKey"
        HttpAPI.create().baiduToken(params)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(object : Observer<BaiduTokenBean> {
                override fun onSubscribe(d: Disposable) {
                    // The token fetch is stored under the session so cancle can stop it. When
                    // performRecognize subscribes, it puts its own Disposable under the same key
                    // and replaces this one.
                    synchronized(mDisposables!!) { mDisposables?.put(body.session, d) }
                }

                override fun onComplete() {
                }

                @RequiresApi(value = Build.VERSION_CODES.KITKAT)
                override fun onNext(result: BaiduTokenBean) {
                    val tokenStr = result.access_token
                    if (tokenStr.isEmpty()) {
                        // Handed to onError, reported as code 9000, rather than cache an empty
                        // token; thrown here it would bypass onError.
                        onError(RuntimeException("get token is null"))
                        return
                    }
                    result.startTime = System.currentTimeMillis()// 当前时间毫秒
                    // The token is stored as JSON together with startTime, so getToken can check
                    // its age on later calls.
                    PrefsUtil.setPrefs(mContext!!, "baiduocr_token_key", mGson?.toJson(result) ?: "")
                    performRecognize(tokenStr, body)
                }

                // Every token failure is reported as 9000, including the empty-token case above.
                override fun onError(e: Throwable) {
                    Logger.i(TAG + ",error info:" + e.toString())
                    mCallBack?.onError(body.session, 9000)
                }
            })
    }


    @RequiresApi(value = Build.VERSION_CODES.KITKAT)
    private fun performRecognize(token: String, body: OCRRequest) {
        var imgData: ByteArray? = null
        try {
            // Any exception while reading is reported as FILE_NOT_FOUND, not only a missing file.
            imgData = FileUtil.readFileByBytes(body.imagePath)
        } catch (e: Exception) {
            mCallBack?.onError(body.session, FILE_NOT_FOUND)
            return
        }

        val imgParam = Base64Util.encode(imgData)
        val params = ArrayMap<String, String>()
        params.put("language_type", "auto_detect")
        params.put("image", imgParam)
        params.put("paragraph", "true")
        params.put("probability", "true")
        params.put("detect_direction", "true")

        // The limit applies to the Base64 text after encoding, not to the raw file size.
        if (!checkSize(imgParam)) {
            mCallBack?.onError(body.session, IMAGE_TOO_BIG)
            return
        }

        // The observer below runs on an io thread, so IOCRCallback implementations receive results
        // off the main thread.
        HttpAPI.create().baiduOCR(
            token, params
        ).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(object : Observer<BaiduResponseBean> {
                override fun onSubscribe(d: Disposable) {
                    synchronized(mDisposables!!) { mDisposables?.put(body.session, d) }
                    startTime = System.currentTimeMillis()
                }

                override fun onComplete() {
                }

                override fun onNext(result: BaiduResponseBean) {
                    var time = System.currentTimeMillis()
                    Logger.i("=========识别耗时=" + (time - startTime))
                    Logger.d("$TAG OCR response onNext ${mGson?.toJson(result)}")
                    // The entry is removed before reporting, so a later cancle for this session
                    // finds nothing to dispose.
                    synchronized(mDisposables!!) { mDisposables?.remove(body.session) }
                    var wordsResult = result.words_result?: arrayListOf()
                    // A null or empty words_result is reported as error 1008, not as an empty
                    // result.
                    if (wordsResult.size > 0) {
                        var ocrRespond = getResult(body, result)
                        ocrRespond.session = body.session
                        mCallBack?.onResult(ocrRespond)
                    } else {
                        mCallBack?.onError(body.session, 1008)
                    }
                }

                override fun onError(e: Throwable) {
                    Logger.i(TAG + ",error info:" + e.toString())
                    synchronized(mDisposables!!) { mDisposables?.remove(body.session) }
                    // A socket timeout maps to 1006, and any other failure maps to 9000.
                    if (e is SocketTimeoutException) {
                        mCallBack?.onError(body.session, 1006)
                    } else {
                        mCallBack?.onError(body.session, 9000)
                    }

                }

            })

    }

    /**
     * The limit is 4 * 1024 * 1024 = 4194304 bytes of the encoded string. Because the test is
     * strict, a string of exactly 4194304 bytes fails.
     */
    private fun checkSize(result: String): Boolean {
        var bytes = result.toByteArray()
        var size = bytes.size
        return size < 4 * 1024 * 1024

    }

    /**
     * Only the words of each response item are copied, each into an OCRItemText tagged with the
     * request's langId, and the order is kept.
     */
    private fun getResult(requestData: OCRRequest, wordResult: BaiduResponseBean): OCRRespond {
        var respond = OCRRespond()
        respond.session = requestData.session
        respond.langId = requestData.config.langId
        var words = ArrayList<OCRItemText>()
        var ocrWords = wordResult.words_result ?: arrayListOf()
        for (item in ocrWords) {
            var ocrText = OCRItemText()
            ocrText.text = item.words
            ocrText.langId = requestData.config.langId
            words.add(ocrText)
        }
        respond.words = words
        respond.multiples = 1
        return respond
    }

    /**
     * 判断token值是否过期
     */
    private fun getToken(): String {
        // 考虑token过期
        // 获取上一次的token值;
        if (mContext == null) {
            Logger.i(TAG + " call getToken() with context==null")
            return ""
        }
        var tokenCache = PrefsUtil.getPrefs(mContext!!, "baiduocr_token_key", "") ?: ""
        if (TextUtils.isEmpty(tokenCache)) {
            return ""
        }
        try {
            // If Gson returns null, the !! below throws, and the catch turns that into an empty
            // string as well.
            var tokenBean = mGson?.fromJson(tokenCache, BaiduTokenBean::class.java)
            // The extra 10000 ms makes a token count as expired early. For example, startTime 1000
            // and a current time of 5000 give 14000, so the method returns an empty string when
            // expires_in is 12000.
            var elapsed = System.currentTimeMillis() - tokenBean!!.startTime + 10000
            if (elapsed > tokenBean.expires_in) {
                return ""
            }
            return tokenBean.access_token

        } catch (e: Exception) {
            // 字符串转对象可能异常,非法的token字符串
            return ""
        }

    }
}
