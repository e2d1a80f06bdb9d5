/*
 * Wraps the image bytes of an OCRRequest in a one-image, one-feature text-detection request and
 * posts it through HttpAPI on the io scheduler. A successful reply body is only written to the
 * debug log. A failed call reports error code 1006 for the request's session to the callback
 * stored by callback(). That callback must be set before recognize() for the error to reach
 * anyone.
 */
package com.fenrorex.monoocr.ocr

import com.fenrorex.hutool.core.codec.Base64
import com.fenrorex.logger.Logger
import com.fenrorex.monoocr.entity.GoogleOcrRequest
import com.fenrorex.monoocr.http.HttpAPI
import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody

class GGOCRRecognize : IOCRRecognizer{
    /**
     * Stays null until callback() is called; the safe call in onError then skips reporting, and
     * the failure goes only to the log.
     */
    private var mCallback: IOCRCallback? = null

    override fun callback(callback: IOCRCallback?) {
        mCallback = callback
    }

    override fun recognize(body: OCRRequest) {

        val imageBean = GoogleOcrRequest.RequestsBean.ImageBean().apply {
            // The raw image bytes are base64-encoded into the request content, so the whole image
            // travels inside the JSON body.
            this.content = Base64.encode(body.imgData)
        }
        val featuresBean = GoogleOcrRequest.RequestsBean.FeaturesBean().apply {
            this.type = "TEXT_DETECTION"
        }
        val featuresBeans = ArrayList<GoogleOcrRequest.RequestsBean.FeaturesBean>()
        featuresBeans.add(featuresBean)
        val requestsBean = GoogleOcrRequest.RequestsBean().apply {
            this.image = imageBean
            this.features = featuresBeans
        }
        val requestsBeans = ArrayList<GoogleOcrRequest.RequestsBean>()
        requestsBeans.add(requestsBean)
        // The nesting is a requests list holding one entry, which pairs the single image with the
        // single feature list.
        val ggOcrRequest = GoogleOcrRequest().apply {
            this.requests = requestsBeans
        }
        // Both subscription and observation use Schedulers.io(), so every observer method below
        // runs off the Android main thread.
        HttpAPI.create().googlePictureRecognize(ggOcrRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(object : Observer<ResponseBody> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(t: ResponseBody) {
                    // OkHttp's ResponseBody.string() consumes the body, so it can be read only
                    // once per response.
                    Logger.d("http---------------------------->${t.string()}")
                }

                override fun onError(e: Throwable) {
                    Logger.e("http---------------------------->$e")
                    mCallback?.onError(body.session, 1006)
                }

            })

    }

    override fun cancle(session: Int) {

    }

}
