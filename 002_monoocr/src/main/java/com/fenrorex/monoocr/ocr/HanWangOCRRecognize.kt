/*
 * Provides two standalone calls, oauth() and docRecognize(). Each one builds a string map of form
 * parameters and sends it through HttpAPI. The work runs on the io scheduler, and the observer
 * runs on the Android main thread. Replies and errors from both calls are only written to the log.
 * Neither call passes anything to an IOCRCallback.
 */
package com.fenrorex.monoocr.ocr

import com.fenrorex.logger.Logger
import com.fenrorex.monoocr.entity.HWOauthRequest
import com.fenrorex.monoocr.http.HttpAPI
import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class HanWangOCRRecognize : IOCRRecognizer{
    override fun recognize(body: OCRRequest) {

    }

    override fun callback(callback: IOCRCallback?) {

    }

    override fun cancle(session: Int) {

    }

    /**
     * grant_type is not assigned here, so whatever value HWOauthRequest already holds is sent
     * along with the id and secret.
     */
    fun oauth(){
        var oauthRequest = HWOauthRequest().apply {
            this.client_id = "YOUR_CLIENT_ID"
            this.client_secret = "YOUR_CLIENT_SECRET"
        }
        var requestParams = getRequestParams(oauthRequest)
        // Observed on AndroidSchedulers.mainThread(), so the logging in this observer happens on
        // the UI thread.
        HttpAPI.create().hwAiOauth(requestParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Any> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                    }

                    override fun onNext(t: Any) {
                        Logger.d("$t")
                    }

                    override fun onError(e: Throwable) {
                        Logger.e("$e")
                    }
                })
    }

    /**
     * Copies the three credential fields into a map whose keys are the parameter names sent in the
     * oauth request.
     */
    private fun getRequestParams(hwOauthRequest: HWOauthRequest): Map<String, String>{
        val params = HashMap<String, String>()
        params.put("grant_type", hwOauthRequest.grant_type)
        params.put("client_id", hwOauthRequest.client_id)
        params.put("client_secret", hwOauthRequest.client_secret)
        return params
    }

    /**
     * The "key" parameter carries the same value as client_id in the oauth request. The image
     * arrives already base64-encoded.
     */
    private fun getDocRequestParams(base64img: String): Map<String, String>{
        val params = HashMap<String, String>()
        params.put("key", "YOUR_CLIENT_ID")
        params.put("base64img", base64img)
        return params
    }

    /**
     * Takes base64 text directly instead of an OCRRequest, so the caller must encode the image
     * first.
     */
    fun docRecognize(base64img: String){
        Logger.i("start------------------------------------")
        var requestParams = getDocRequestParams(base64img)
        HttpAPI.create().hwDocOCR(requestParams)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Any> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                }

                // The reply is typed Any, so only its toString() form reaches the log.
                override fun onNext(t: Any) {
                    Logger.d("$t")
                }

                override fun onError(e: Throwable) {
                    Logger.e("$e")
                }
            })
    }
}
