/*
 * Sends an image to a remote OCR service as a multipart upload and reports the outcome through a
 * registered callback. recognize builds a JSON description part from the request config and a file
 * part from the image path, then subscribes on io threads. The Disposable of each pending request
 * is kept under its session id, so cancle can stop it. That map is read and changed from both the
 * caller's thread and io threads, so every access locks on it. callback should be set before
 * recognize, since replies that arrive with no callback are dropped.
 */
package com.fenrorex.monoocr.ocr

import android.util.SparseArray

import com.alibaba.fastjson.JSON
import com.fenrorex.logger.Logger
import com.fenrorex.monoocr.entity.PictureRecognizeReq
import com.fenrorex.monoocr.http.HttpAPI
import com.fenrorex.universal.entity.http.BaseMsg
import com.fenrorex.universal.entity.http.BaseReply
import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.entity.ocr.OCRRespond
import com.fenrorex.universal.gson.GsonFactory
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.security.InvalidParameterException

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class MonoOCRRecognize : IOCRRecognizer {

    /**
     * Maps a session id to its pending subscription; an entry is added on subscribe and removed on
     * reply, error or cancel.
     */
    private val mDisposables = SparseArray<Disposable>()
    private var mOCRCallback: IOCRCallback? = null

    override fun callback(callback: IOCRCallback?) {
        mOCRCallback = callback
    }

    override fun cancle(session: Int) {
        // Locked, as io threads change the map too.
        synchronized(mDisposables) {
            mDisposables[session]?.dispose()
            mDisposables.remove(session)
        }
    }

    override fun recognize(body: OCRRequest) {
        val reqDesc = PictureRecognizeReq().apply {
            // A missing config falls back to type 0 and language 0.
            type = body.config?.type ?: 0
            from = body.config?.langId ?: 0
        }
        val descBody = RequestBody.create(
                MediaType.parse("multipart/form-data"), GsonFactory.getGson().toJson(BaseMsg(reqDesc))
        )
        // The check comes after descBody is built but before any upload starts, so an empty or
        // null path throws to the caller instead of reaching onError.
        if (body.imagePath.isNullOrEmpty()) throw InvalidParameterException(
                "Invalid ocr Mono recognizer params imgPath is null"
        )
        val filePath = body.imagePath!!
        val file = File(filePath)
        val apiService = HttpAPI.create()
        // The media type of the image part comes from judgeType on the path.
        val requestBody = RequestBody.create(MediaType.parse(apiService.judgeType(filePath)), file)
        val imgBody = MultipartBody.Part.createFormData("file", file.name, requestBody)
        // Both subscribeOn and observeOn use io, so the callback runs on an io thread, not the
        // caller's.
        HttpAPI.create().monoPictureRecognize(descBody, imgBody)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(object : Observer<BaseReply<OCRRespond>> {

                    override fun onSubscribe(d: Disposable) {
                        synchronized(mDisposables) { mDisposables.put(body.session, d) }
                    }

                    override fun onNext(reply: BaseReply<OCRRespond>) {
                        Logger.d("[Debug] mono OCR response onNext ${JSON.toJSONString(reply)}")
                        // The entry is removed before dispatch, so a later cancle for this session
                        // does nothing.
                        synchronized(mDisposables) { mDisposables.remove(body.session) }
                        val code = reply.code
                        // Both 8000 and 0 are treated as success codes
                        if (code == 8000 || code == 0) {
                            val response = reply.body
                            if (response != null) {
                                Logger.d("[Debug] mono OCR response body success")
                                response.session = body.session
                                mOCRCallback?.onResult(response)
                            } else {
                                Logger.w("[Warn] mono OCR response body be null")
                                mOCRCallback?.onError(body.session, code)
                            }
                        } else {
                            Logger.w("[Warn] mono OCR response failed")
                            // Any other code goes to onError unchanged, so 5001 gives
                            // onError(session, 5001), and a null code becomes -1.
                            mOCRCallback?.onError(body.session, code ?: -1)
                        }
                    }

                    override fun onError(e: Throwable) {
                        Logger.e("[Error] mono OCR response onError $e")
                        synchronized(mDisposables) { mDisposables.remove(body.session) }
                        // Any error from the stream is reported with the fixed code 9000.
                        mOCRCallback?.onError(body.session, 9000)
                    }

                    override fun onComplete() {

                    }
                })
    }

}
