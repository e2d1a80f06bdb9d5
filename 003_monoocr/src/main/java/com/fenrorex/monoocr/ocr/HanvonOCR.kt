/*
 * Sends an image file to the Hanvon OCR service and reports the recognized text to a single
 * IOCRCallback. recognize reads the image at the request's path as Base64 and fills a
 * HanvonOcrRequest with fixed account fields. It then runs the HTTP call on the IO scheduler and
 * delivers the response on the Android main thread. Each pending call's Disposable is kept under
 * its session id so that cancle can stop it, and it is dropped again once a response or error
 * arrives. A successful document list is flattened into an OCRRespond by getResult.
 */
package com.fenrorex.monoocr.ocr

import android.util.SparseArray

import com.fenrorex.logger.Logger
import com.fenrorex.monoocr.entity.HanvonOcrRequest
import com.fenrorex.monoocr.entity.HanvonOcrResponse
import com.fenrorex.monoocr.http.HttpAPI
import com.fenrorex.monoocr.utils.ImageUtils
import com.fenrorex.universal.entity.ocr.OCRItemRect
import com.fenrorex.universal.entity.ocr.OCRItemText
import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.entity.ocr.OCRRespond
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

class HanvonOCR : IOCRRecognizer {
    /**
     * Maps a session id to the subscription of its pending request; entries are added in
     * onSubscribe and removed on cancel, response or error.
     */
    private val mDisposables = SparseArray<Disposable>()
    /**
     * One listener is shared by every session; while it is null, results and errors are dropped
     * without notice.
     */
    private var mOCRCallback: IOCRCallback? = null

    override fun callback(callback: IOCRCallback?) {
        mOCRCallback = callback
    }

    override fun cancle(session: Int) {
        // Disposing stops any later onNext or onError for that session; an unknown session looks
        // up null and does nothing.
        mDisposables[session]?.dispose()
        mDisposables.remove(session)
    }

    override fun recognize(body: OCRRequest) {
        var ocrRequest = HanvonOcrRequest()
        // The file is read and encoded on the calling thread, before the request is scheduled onto
        // IO.
        ocrRequest.image = ImageUtils.loadAsBase64(File(body.imagePath))
        ocrRequest.randomflag = "8100"
        ocrRequest.servicecode = "YOUR_SERVICE_CODE"
        ocrRequest.uid = "junit-test-generaltext"
        ocrRequest.userName = "sampleuser"

        val service = HttpAPI.create()
        service.hanvonOCR(ocrRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<HanvonOcrResponse> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        // Registered before the response can arrive, so cancle can reach the call;
                        // a second request with the same session replaces the earlier entry.
                        mDisposables.put(body.session, d)
                    }

                    override fun onNext(result: HanvonOcrResponse) {
                        Logger.d("[Debug] Hanvon OCR response onNext $result")
                        mDisposables.remove(body.session)
                        // Code 0 carries the documents; any other code is passed on as the error.
                        when (result.code.toInt()) {
                            0 -> {
                                var data: List<HanvonOcrResponse.AuthorizeinfostrBean.TextBean.DocumentsBean> =
                                        result.authorizeinfostr.text.documents
                                // An empty document list is treated as a failure and reported as
                                // 9000, not as an empty result.
                                if (data.isNotEmpty()) {
                                    var universalResp = getResult(data)
                                            .let { it.session = body.session;it }
                                    mOCRCallback?.onResult(universalResp)
                                } else {
                                    Logger.w("[Warn] Hanvon OCR response body is null")
                                    mOCRCallback?.onError(body.session, 9000)
                                }
                            }
                            else -> {
                                mOCRCallback?.onError(body.session, result.code.toInt())
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        Logger.e("[Error] Hanvon OCR response onError: $e")
                        // Network and parsing failures reach the listener as 9000, the same code
                        // used for an empty document list.
                        mDisposables.remove(body.session)
                        mOCRCallback?.onError(body.session, 9000)
                    }
                })
    }

    /**
     * Each document becomes one OCRItemText holding its text and an empty OCRItemRect, because no
     * coordinates are copied, and multiples is fixed at 1.
     */
    private fun getResult(documentBean: List<HanvonOcrResponse.AuthorizeinfostrBean.TextBean.DocumentsBean>): OCRRespond {
        val ocrRespond = OCRRespond()
        val wordsList = ArrayList<OCRItemText>()
        for (bean in documentBean) {
            val itemText = OCRItemText()
            itemText.text = bean.text
            itemText.boundingBox = OCRItemRect()
            wordsList.add(itemText)
        }
        ocrRespond.words = wordsList
        ocrRespond.multiples = 1
        return ocrRespond
    }
}
