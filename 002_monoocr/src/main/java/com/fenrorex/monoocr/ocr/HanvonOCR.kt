/*
 * Sends an image file to the Hanvon OCR service and turns the reply into an OCRRespond for the
 * registered callback. recognize() loads the file as base64 and subscribes on io, with results
 * observed on the main thread. It stores each Disposable by session so that cancle() can abort an
 * in-flight call. onNext and onError both drop that entry. Code 0 with documents yields one text
 * item per document, and code 0 without documents yields an empty result. Other service codes, and
 * failures as 9000, go to onError.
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

/**
 * 汉王OCR识别
 */
class HanvonOCR : IOCRRecognizer {

    private var mOCRCallback: IOCRCallback? = null
    /**
     * Keyed by OCRRequest.session. An entry exists from subscription until a reply or an error
     * arrives, unless cancle() removes it first.
     */
    private val mDisposables = SparseArray<Disposable>()

    override fun callback(callback: IOCRCallback?) {
        mOCRCallback = callback
    }

    override fun cancle(session: Int) {
        // An unknown or finished session returns null here, so dispose is skipped and remove does
        // nothing. A disposed call delivers neither onNext nor onError, so the callback hears
        // nothing for that session.
        mDisposables[session]?.dispose()
        mDisposables.remove(session)
    }

    override fun recognize(body: OCRRequest) {
        val request = HanvonOcrRequest()
        // The image is read from the file at body.imagePath, so that path must point to a readable
        // file.
        request.image = ImageUtils.loadAsBase64(File(body.imagePath))
        request.randomflag = "8100"
        request.servicecode = "YOUR_SERVICE_CODE"
        request.uid = "YOUR_UID"
        request.userName = "YOUR_USER_NAME"
        HttpAPI.create().hanvonOCR(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<HanvonOcrResponse> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    // Runs as soon as the request is subscribed, before any reply, so cancle() can
                    // reach the request while it is still in flight.
                    mDisposables.put(body.session, d)
                }

                override fun onNext(result: HanvonOcrResponse) {
                    Logger.d("[Debug] Hanvon OCR response onNext $result")
                    // The entry is removed before the reply is handled, so a later cancle() for
                    // this session does nothing.
                    mDisposables.remove(body.session)
                    // Code 0 carries the documents; any other code is passed on as the error.
                    when (result.code.toInt()) {
                        0 -> {
                            val documents = result.authorizeinfostr.text.documents
                            // A null or empty documents list still counts as success. The callback
                            // gets an OCRRespond that carries only the session, not an error.
                            if (documents != null && documents.size > 0) {
                                val r = getResult(documents)
                                r.session = body.session
                                mOCRCallback?.onResult(r)
                            } else {
                                Logger.w("[Warn] Hanvon OCR response body is null")
                                val ocr = OCRRespond()
                                ocr.session = body.session
                                mOCRCallback?.onResult(ocr)
                            }
                        }
                        else -> mOCRCallback?.onError(body.session, result.code.toInt())
                    }
                }

                override fun onError(e: Throwable) {
                    Logger.e("[Error] Hanvon OCR response onError: $e")
                    mDisposables.remove(body.session)
                    // 9000 separates transport or parsing failures from the service's own non-zero
                    // codes, which are passed on unchanged.
                    mOCRCallback?.onError(body.session, 9000)
                }
            })


    }

    /**
     * Each document becomes one OCRItemText with a trailing newline and a default OCRItemRect,
     * keeping the order of the documents. For example, documents "ab" and "cd" give the texts
     * "ab\n" and "cd\n".
     */
    private fun getResult(documentBean: List<HanvonOcrResponse.AuthorizeinfostrBean.TextBean.DocumentsBean>): OCRRespond {
        val respond = OCRRespond()
        val wordsList = java.util.ArrayList<OCRItemText>()
        documentBean.forEach { bean ->
            val itemText = OCRItemText()
            itemText.text = "${bean.text}\n"
            itemText.boundingBox = OCRItemRect()
            wordsList.add(itemText)
        }
        respond.words = wordsList
        // Every result built here has multiples set to 1, whatever the number of documents.
        respond.multiples = 1
        return respond
    }

}
