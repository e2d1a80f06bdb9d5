/*
 * One shared Retrofit client for the OCR services, built lazily by create() with a 6 s connect
 * timeout, a 60 s read timeout, a Gson converter from GsonFactory and RxJava 2 Observables. Each
 * method builds the service's full address from a base read from a system property and hands it to
 * UploadService with the parameters or a JSON body. Callers must subscribe to the returned
 * Observable for the call to be made.
 */
package com.fenrorex.monoocr.http;

import com.fenrorex.monoocr.entity.GoogleOcrRequest;
import com.fenrorex.monoocr.entity.HWOauthResponse;
import com.fenrorex.monoocr.entity.HanvonOcrRequest;
import com.fenrorex.monoocr.entity.HanvonOcrResponse;
import com.fenrorex.monoocr.ocr.baidu.BaiduResponseBean;
import com.fenrorex.monoocr.ocr.baidu.BaiduTokenBean;
import com.fenrorex.universal.gson.GsonFactory;

import io.reactivex.Observable;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The services' calls, each at its full address from the settings (ocr.*.url).
 */
public class HttpAPI {
    /**
     * The bases are read once, when the class loads; a property set afterwards changes nothing.
     * Each base must end with a slash, because the paths below are appended straight to it.
     */
    private static final String GOOGLE_URL = System.getProperty("ocr.google.url", "https://vision.googleapis.com/");
    private static final String HANWANG_URL = System.getProperty("ocr.hanwang.url", "https://ai.hanvon.com/");
    private static final String HANVON_URL = System.getProperty("ocr.hanvon.url", "http://api.hanvon.com/");
    private static final String BAIDU_URL = System.getProperty("ocr.baidu.url", "https://aip.baidubce.com/");
    private static final String VISION_KEY = "YOUR_VISION_KEY";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Set by create() under the class lock and then reused for every call.
     */
    private static HttpAPI sInstance;
    private final UploadService mService;

    private HttpAPI() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        // Retrofit's builder insists on a base URL; every call below still passes its own full
        // address.
        mService = new Retrofit.Builder()
                .client(client)
                .baseUrl(GOOGLE_URL)
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(UploadService.class);
    }

    public static synchronized HttpAPI create() {
        if (sInstance == null) {
            sInstance = new HttpAPI();
        }
        return sInstance;
    }

    public Observable<ResponseBody> googlePictureRecognize(GoogleOcrRequest request) {
        // The body is serialized with the same Gson as the converter and sent as application/json.
        RequestBody body = RequestBody.create(JSON, GsonFactory.getGson().toJson(request));
        return mService.googlePictureRecognize(GOOGLE_URL + "v1/images:annotate", VISION_KEY, body);
    }

    public Observable<HWOauthResponse> hwAiOauth(Map<String, String> params) {
        return mService.hwAiOauth(HANWANG_URL + "oauth/token", params);
    }

    /**
     * The reply's text.
     */
    public Observable<String> hwDocOCR(Map<String, String> params) {
        // ResponseBody::string reads the whole body into memory and closes it; an IOException
        // there reaches subscribers as an error.
        return mService.hwDocOCR(HANWANG_URL + "ocr/document", params).map(ResponseBody::string);
    }

    public Observable<HanvonOcrResponse> hanvonOCR(HanvonOcrRequest request) {
        RequestBody body = RequestBody.create(JSON, GsonFactory.getGson().toJson(request));
        return mService.hanvonOCR(HANVON_URL + "rt/ws/v1/ocr/text/recognize", body);
    }

    /**
     * params ("&client_id=..&client_secret=..") follow the token address and its grant type.
     */
    public Observable<BaiduTokenBean> baiduToken(String params) {
        // For example, params "&client_id=ID&client_secret=SECRET" gives
        // .../oauth/2.0/token?grant_type=client_credentials&client_id=ID&client_secret=SECRET; the
        // values go in as given, with no URL encoding done here.
        return mService.baiduToken(BAIDU_URL + "oauth/2.0/token?grant_type=client_credentials" + params);
    }

    public Observable<BaiduResponseBean> baiduOCR(String token, Map<String, String> params) {
        // The token goes into the query string as given, so it must already be URL-safe; params
        // are passed to UploadService as they are.
        return mService.baiduOCR(BAIDU_URL + "rest/2.0/ocr/v1/general_basic?access_token=" + token, params);
    }
}
