/*
 * Sends an image to the mono picture translation endpoint as a multipart upload and reports the
 * outcome through a registered IOCRCallback. recognize builds JSON params from the request's
 * language id and wraps the image file. It then builds a fresh OkHttp and Retrofit client for that
 * one call and subscribes on the IO scheduler. The reply code decides whether onResult or onError
 * fires, and transport failures map to error 9000. callback must be set before a reply arrives or
 * the outcome is dropped, and cancle disposes the latest subscription.
 */
package com.fenrorex.monoocr.ocr;

import com.fenrorex.logger.Logger;
import com.fenrorex.monoocr.config.OCRConstants;
import com.fenrorex.monoocr.entity.PictureRecognizeReq;
import com.fenrorex.monoocr.http.UploadService;
import com.fenrorex.universal.entity.http.BaseMsg;
import com.fenrorex.universal.entity.http.BaseReply;
import com.fenrorex.universal.entity.ocr.OCRRequest;
import com.fenrorex.universal.entity.ocr.OCRRespond;
import com.fenrorex.universal.gson.GsonFactory;
import com.fenrorex.universal.ocr.IOCRCallback;
import com.fenrorex.universal.ocr.IOCRRecognizer;
import com.google.gson.Gson;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class MonoOCRRecognize implements IOCRRecognizer {
    /**
     * Read on the IO thread when a reply arrives. While it is null, results and errors are skipped
     * without notice.
     */
    private IOCRCallback mOCRCallback;

    /**
     * Holds only the latest subscription. A second recognize before the first finishes overwrites
     * it, so cancle then stops only the newer request.
     */
    private Disposable mDisposable;

    /**
     * The sessionid argument is ignored; whatever subscription is current gets disposed, and its
     * observer then receives no further events.
     */
    public void cancle(int sessionid) {
        if (null != mDisposable) {
            if (!mDisposable.isDisposed()) {
                mDisposable.dispose();
            }
        }
    }

    @Override
    public void recognize(final OCRRequest ocrRequest) {
        PictureRecognizeReq pictureRecognizeReq = new PictureRecognizeReq();
        // ocrRequest and its config must be non-null, since the language id is read straight from
        // them and becomes the params' source language.
        pictureRecognizeReq.setFrom(ocrRequest.getConfig().getLangId());
        BaseMsg<PictureRecognizeReq> baseMsg = new BaseMsg<>("", "1.0.0", "Android", "25", 0, pictureRecognizeReq);

        String imgPath = ocrRequest.getImagePath();

        File file = new File(imgPath);

        // The part's content type comes from the image path's extension, so a path without an
        // extension is sent as application/octet-stream.
        RequestBody requestFile = RequestBody.create(MediaType.parse(judgeType(imgPath)), file);

        // Sent under the form field name file with the file's own name. OkHttp reads the file when
        // the body is written, not here.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), requestFile);

        String desc = GsonFactory.getGson().toJson(baseMsg);
        // The params part carries the BaseMsg serialized as JSON text.
        RequestBody description = RequestBody.create(MediaType.parse("multipart/form-data"), desc);

        Gson gson = GsonFactory.newGson();

        GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // The connect timeout is 6 seconds from the constants and the read timeout is 60 seconds.
        // A new client is built on every call, so no connection pool is shared between requests.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(OCRConstants.NETWORK_CONN_TIMEOUT_S, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .client(okClient)
                .baseUrl(OCRConstants.HTTP_BASE_URL)
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        UploadService service = retrofit.create(UploadService.class);

        // Both subscribing and observing use the IO scheduler, so the callback always runs on a
        // background thread and never on the caller's.
        service.pictureRecognition(description, part)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeWith(new Observer<BaseReply<OCRRespond>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so cancle can dispose this request.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(BaseReply<OCRRespond> baseReply) {
                        int code = baseReply.getCode();
                        Logger.d("upload picture code : " + code);
                        // 8000 means success. A success with a null body is rewritten to 59001 so
                        // the check below reports it as an error.
                        if (code == 8000) {
                            OCRRespond ocrRespond = baseReply.getBody();
                            if (ocrRespond != null) {
                                Logger.d("upload picture result ok");
                                ocrRespond.setSession(ocrRequest.getSession());
                                if (null != mOCRCallback) {
                                    mOCRCallback.onResult(ocrRespond);
                                }
                            } else {
                                Logger.w("picture recognizer body is null");
                                code = 59001;
                            }
                        }
                        // Code 0 does nothing: neither onResult nor onError fires. Any other code
                        // except 8000 goes to onError, for example an 8000 reply with a null body
                        // arrives there as 59001.
                        if (code != 8000 && code != 0) {
                            if (null != mOCRCallback) {
                                mOCRCallback.onError(ocrRequest.getSession(), code);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Logger.e("upload picture exception : " + e.getMessage());
                        if (null != mOCRCallback) {
                            // Transport and parse failures, including timeouts and non-2xx HTTP
                            // responses, are all reported as code 9000.
                            mOCRCallback.onError(ocrRequest.getSession(), 9000);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void callback(IOCRCallback callback) {
        // Replaces any earlier callback. Replies still in flight go to the new one, because
        // mOCRCallback is read only when they arrive.
        mOCRCallback = callback;
    }

    /**
     * 根据文件路径，返回文件类型
     *
     * @param imgPath
     * @return
     */
    private String judgeType(String imgPath) {
        // Uses the same lookup as RetrofitImpl.judgeType: the JDK's extension-based map, with
        // application/octet-stream for unknown extensions.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = fileNameMap.getContentTypeFor(imgPath);
        if (type == null) {
            type = "application/octet-stream";
        }
        return type;
    }
}
