/*
 * Lazily builds one shared Retrofit client for the Youdao OCR API and uses it to post a JSON
 * string as an RxJava Observable. YDPictureRecognize wraps the JSON in a UTF-8 JSON body and asks
 * buildService for the cached UploadService. buildService builds or reuses the cached Retrofit.
 * Both caches are static and filled under the class lock, so only the first caller pays the setup
 * cost and later calls share the same OkHttp client. judgeType is a standalone helper that maps a
 * file name to a MIME type.
 */
package com.fenrorex.monoocr.http;

import com.fenrorex.monoocr.entity.YouDaoOcrResult;
import com.fenrorex.universal.entity.http.BaseReply;
import com.fenrorex.universal.gson.GsonFactory;
import com.google.gson.Gson;

import io.reactivex.Observable;

import java.net.FileNameMap;
import java.net.URLConnection;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitImpl {

    private static Retrofit mRetrofit;
    private static UploadService mService;

    /**
     * Both builders are static synchronized and share the class monitor. buildService calls this
     * while it already holds that monitor, which works because Java monitors are reentrant.
     */
    private static synchronized Retrofit buildRetrofit() {
        if (mRetrofit == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            Gson gson = GsonFactory.getGson();
            GsonConverterFactory converterFactory = GsonConverterFactory.create(gson);
            // Logging at BASIC level writes request and response lines only, not the JSON passed
            // to YDPictureRecognize.
            OkHttpClient okClient = new OkHttpClient.Builder().addInterceptor(interceptor).build();

            mRetrofit = new Retrofit.Builder()
                    .client(okClient)
                    .baseUrl(System.getProperty("ocr.youdao.url", "https://openapi.youdao.com"))
                    .addConverterFactory(converterFactory)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return mRetrofit;
    }

    private static synchronized UploadService buildService() {
        if (mService == null) {
            mService = buildRetrofit().create(UploadService.class);
        }
        return mService;
    }

    private static RequestBody getRequestBody(String json) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    }

    /**
     * Looks up the MIME type from the file name's extension in the JDK's file name map; a path
     * ending in .jpg gives image/jpeg. Unknown or missing extensions fall back to
     * application/octet-stream.
     */
    public static String judgeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String type = fileNameMap.getContentTypeFor(path);
        if (type == null) {
            type = "application/octet-stream";
        }
        return type;
    }

    /**
     * Returns a cold Observable, so nothing is sent until it is subscribed. No scheduler is set
     * here, so the subscriber decides which thread the call runs on.
     */
    public static Observable<BaseReply<YouDaoOcrResult>> YDPictureRecognize(String json) {
        return buildService().YDPictureRecognize(getRequestBody(json));
    }

}
