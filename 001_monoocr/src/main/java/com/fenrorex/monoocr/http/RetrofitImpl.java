/*
 * Builds one shared Retrofit client for the Youdao OCR host and exposes static calls that return
 * RxJava Observables, which send nothing until subscribed. buildService lazily creates the
 * UploadService proxy, and it asks buildRetrofit for the Retrofit instance on first use. Both
 * builders are synchronized, so concurrent first callers get the same objects. Requests go out
 * either as a JSON body written by Gson or as form fields taken from a map. judgeType maps a file
 * path to a MIME type.
 */
package com.fenrorex.monoocr.http;

import com.fenrorex.monoocr.config.OCRConstants;
import com.fenrorex.monoocr.entity.YouDaoOCRRequest;
import com.fenrorex.monoocr.entity.YouDaoOcrResult;
import com.fenrorex.universal.entity.http.BaseReply;
import com.fenrorex.universal.gson.GsonFactory;
import com.google.gson.Gson;

import io.reactivex.Observable;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 上传服务封装
 */
public class RetrofitImpl {

    /**
     * Cached after the first buildRetrofit call and reused by every later request; it is read and
     * written only under the class lock.
     */
    private static Retrofit mRetrofit;
    /**
     * Proxy created from mRetrofit, built once in buildService and shared by both
     * YDPictureRecognize overloads.
     */
    private static UploadService mService;

    /**
     * 获取retrofit实例
     *
     * @return 实例
     */
    private static synchronized Retrofit buildRetrofit() {
        // The null check and the assignment sit in the same synchronized method, so two threads
        // cannot build two clients.
        if (mRetrofit == null) {
            //日志打印工具
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            // BASIC level logs request and response lines only, never the bodies, which hold the
            // base64 image and signing fields.
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

            //json解析工具
            Gson gson = GsonFactory.getGson();
            GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);

            // Connect timeout is NETWORK_CONN_TIMEOUT_S (6 seconds), reads and writes may take 15
            // seconds each, and OkHttp retries failed connections.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .retryOnConnectionFailure(true)
                    .connectTimeout(OCRConstants.NETWORK_CONN_TIMEOUT_S, TimeUnit.SECONDS)
                    .readTimeout(15L, TimeUnit.SECONDS)
                    .writeTimeout(15L, TimeUnit.SECONDS)
                    .build();
            // The base URL is fixed to YOUDAO_OCR_BASE_URL, so every call through this class
            // targets that host; the RxJava2 adapter lets service methods return Observable.
            mRetrofit = new Retrofit.Builder()
                    .client(client)
                    .baseUrl(OCRConstants.YOUDAO_OCR_BASE_URL)
                    .addConverterFactory(converterFactory)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return mRetrofit;
    }

    /**
     * 获取服务实例
     *
     * @return 实例
     */
    private static synchronized UploadService buildService() {
        if (mService == null) {
            // buildRetrofit is reached only from here, so the Retrofit instance is created the
            // first time a service is needed.
            mService = buildRetrofit().create(UploadService.class);
        }
        return mService;
    }


    private static RequestBody getRequestBody(Object object) {

        // Uses a plain new Gson rather than GsonFactory, so the body follows default Gson field
        // naming and leaves out null fields.
        String json = new Gson().toJson(object);
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

    }

    /**
     * 根据文件路径返回MIME类型
     *
     * @param filePath 路径
     * @return 类型
     */
    public static String judgeType(String filePath) {
        // Looks up the MIME type from the path's extension in the JDK's content-type table. For
        // example, photo.png gives image/png, while an unknown or missing extension gives null,
        // which is replaced by the generic binary type.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = fileNameMap.getContentTypeFor(filePath);
        if (type == null) {
            type = "application/octet-stream";
        }
        return type;
    }

    /**
     * Sends the request object as a JSON body and expects the reply wrapped in BaseReply.
     */
    public static Observable<BaseReply<YouDaoOcrResult>> YDPictureRecognize(YouDaoOCRRequest youDaoOCRRequest) {
        // 创建服务，获取观察者
        return buildService().YDPictureRecognize(getRequestBody(youDaoOCRRequest));
    }

    /**
     * Form-encoded variant: each map entry becomes one URL-encoded field, and the reply is parsed
     * directly as YouDaoOcrResult with no BaseReply wrapper.
     */
    public static Observable<YouDaoOcrResult> YDPictureRecognize(Map<String, String> params) {
        // 创建服务，获取观察者
        return buildService().YDPictureRecognize(params);
    }

}
