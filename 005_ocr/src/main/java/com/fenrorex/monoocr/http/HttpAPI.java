/*
 * Declares the YouDao OCR call as a Retrofit interface and keeps a single instance of it, created
 * the first time create() is called.
 */
package com.fenrorex.monoocr.http;

import com.fenrorex.monoocr.entity.YouDaoOcrResult;
import com.fenrorex.universal.gson.GsonFactory;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The YouDao OCR service at ocr.youdao.url.
 */
public interface HttpAPI {

    /**
     * Sends the map as the fields of a form-encoded POST, to ocrapi resolved against the base URL.
     */
    @FormUrlEncoded
    @POST("ocrapi")
    Observable<YouDaoOcrResult> YDPictureRecognize(@FieldMap Map<String, String> params);

    /**
     * The one service of the app, built on first use.
     */
    static HttpAPI create() {
        return Holder.SERVICE;
    }

    final class Holder {
        /**
         * The JVM initializes Holder once, on its first use and under its class-init lock. The
         * ocr.youdao.url property must therefore be set before the first create(), or the default
         * address sticks.
         */
        static final HttpAPI SERVICE = new Retrofit.Builder()
                .baseUrl(System.getProperty("ocr.youdao.url", "https://openapi.youdao.com/"))
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(HttpAPI.class);
    }
}
