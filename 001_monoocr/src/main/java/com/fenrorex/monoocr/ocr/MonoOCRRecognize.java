/*
 * Sends an image to the mono picture-translate service and reports the outcome through an
 * IOCRCallback. recognize builds a multipart request holding the image file and a JSON description
 * carrying the source language. It then creates a new OkHttp client and Retrofit instance for
 * HTTP_BASE_URL, subscribes on the IO scheduler and delivers results on the Android main thread.
 * The listener must be set through callback before the reply arrives, or the reply is dropped.
 * cancle disposes the latest subscription.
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

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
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
     * Subscription of the most recent recognize call; each new call overwrites it, so cancle can
     * stop only the latest request.
     */
    private Disposable mDisposable;
    /**
     * Listener set by callback; while it is null, results and errors are discarded.
     */
    private IOCRCallback mOCRCallback;


    @Override
    public void cancle(int sessionid) {
        // Disposes whatever request is current, whatever sessionid is given; once disposed, no
        // further callback fires for that request.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    @Override
    public void recognize(final OCRRequest ocrRequest) {

        // 描述信息
        PictureRecognizeReq reqDesc = new PictureRecognizeReq();
        // The config's language id becomes the from field of the description sent alongside the
        // file.
        reqDesc.setFrom(ocrRequest.getConfig().getLangId());
        final BaseMsg<PictureRecognizeReq> baseMsg = new BaseMsg<>(reqDesc);

        // The path must name a readable file; the body reads the file only while the upload is
        // written, so a missing file shows up later through onError.
        String imagePath = ocrRequest.getImagePath();
        // 文件信息
        File file = new File(imagePath);
        // 创建参数
        RequestBody requestFile = RequestBody.create(MediaType.parse(judgeType(imagePath)), file);
        // The form part is named file and carries the file's own name, and its content type comes
        // from judgeType on the path.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        // 描述信息序列化
        String desc = GsonFactory.getGson().toJson(baseMsg);
        // The description is the BaseMsg wrapper serialized by the shared Gson and sent as the
        // params part.
        RequestBody description = RequestBody.create(MediaType.parse("multipart/form-data"), desc);

        //json解析工具
        Gson gson = GsonFactory.newGson();
        GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // 创建请求
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .addInterceptor(interceptor)
                .connectTimeout(OCRConstants.NETWORK_CONN_TIMEOUT_S, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS)
                .build();
        // A new client, Retrofit and service are built on every recognize call, unlike the cached
        // client in RetrofitImpl, and the base URL here is HTTP_BASE_URL.
        Retrofit retrofit = new Retrofit.Builder()
                .client(client)
                .baseUrl(OCRConstants.HTTP_BASE_URL)
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        UploadService service = retrofit.create(UploadService.class);
        // 创建观察者
        Observable<BaseReply<OCRRespond>> observable = service.pictureRecognition
                (description, body);

        // 订阅
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new Observer<BaseReply<OCRRespond>>() {


                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so cancle can dispose this request; it replaces the subscription
                        // of any earlier call.
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(BaseReply<OCRRespond> value) {
                        int notifyCode = value.getCode();
                        Logger.d("upload picture code : " + notifyCode);
                        // Only code 8000 leads to reading the body; a non-null body is passed to
                        // onResult with the original request's session set on it, so the caller
                        // can match it.
                        if (notifyCode == 8000) {
                            OCRRespond result = value.getBody();
                            if (result != null) {
                                Logger.d("upload picture result ok");
                                result.setSession(ocrRequest.getSession());
                                if (null != mOCRCallback) {
                                    mOCRCallback.onResult(result);
                                }
                            } else {
                                // A success code with a null body is rewritten to 59001 so the
                                // error branch below reports it. For example, code 8000 with a
                                // null body ends in onError(session, 59001).
                                notifyCode = 59001;
                                Logger.w("picture recognizer body is null");
                            }
                        }
                        // 错误处理
                        if (notifyCode != 8000 && notifyCode != 0) {
                            // Any code other than 8000 and 0 goes to onError unchanged, while a
                            // reply with code 0 triggers neither onResult nor onError.
                            if (null != mOCRCallback) {
                                mOCRCallback.onError(ocrRequest.getSession(), notifyCode);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Logger.e("upload picture exception : " + e.getMessage());
                        if (null != mOCRCallback) {
                            // Transport failures, timeouts and parse errors all map to code 9000,
                            // so the listener cannot tell them apart by code.
                            mOCRCallback.onError(ocrRequest.getSession(), 9000);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void callback(IOCRCallback iocrCallback) {
        // Replaces any previous listener; requests already in flight report to whichever listener
        // is set when their reply arrives.
        mOCRCallback = iocrCallback;
    }


    /**
     * 判定文件类型
     *
     * @param filePath 文件地址
     * @return 文件类型
     */
    private String judgeType(String filePath) {
        // Same lookup as RetrofitImpl.judgeType: the extension-based MIME type from the JDK table,
        // or application/octet-stream when none is known. For example, scan.jpg gives image/jpeg.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = fileNameMap.getContentTypeFor(filePath);
        if (type == null) {
            type = "application/octet-stream";
        }
        return type;
    }

}
