/*
 * Builds one OkHttp-backed Retrofit service the first time create() is called and offers one call
 * per OCR service, each giving an RxJava Observable of the parsed reply. The four service
 * addresses are read from the ocr.*.url system properties once, when the class loads, so any
 * property set after that is ignored. Each call gives the service a complete address built from
 * one of those bases. The request body is JSON, octet-stream or caller-built parts, depending on
 * the service.
 */
package com.fenrorex.monoocr.http;

import com.fenrorex.monoocr.entity.HanvonOcrRequest;
import com.fenrorex.monoocr.entity.HanvonOcrResponse;
import com.fenrorex.monoocr.entity.MicrosoftOcrResult;
import com.fenrorex.monoocr.entity.YouDaoOcrResult;
import com.fenrorex.universal.entity.http.BaseReply;
import com.fenrorex.universal.entity.ocr.OCRRespond;
import com.fenrorex.universal.gson.GsonFactory;

import io.reactivex.Observable;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The services' calls, each at its full address from the settings (ocr.*.url).
 */
public class HttpAPI {
    /**
     * Each base must end in '/' because the calls below append their paths directly, and
     * Retrofit's baseUrl() refuses a URL with a path that lacks the trailing slash.
     */
    private static final String MONO_URL = System.getProperty("ocr.mono.url", "https://www.ocr-server.example/webapi/");
    private static final String YOUDAO_URL = System.getProperty("ocr.youdao.url", "https://openapi.youdao.com/");
    private static final String MICROSOFT_URL = System.getProperty("ocr.microsoft.url", "https://westcentralus.api.cognitive.microsoft.com/");
    private static final String HANVON_URL = System.getProperty("ocr.hanvon.url", "http://api.hanvon.com/");
    /**
     * 图片翻译提交接口; from the host root, like a path with a leading slash in Retrofit.
     */
    private static final String PATH_PICTURE_TRANSLATE = "/mono-biz-app/translation/imgTextTranslate.shtml";

    /**
     * Read and written only under create()'s lock, so one instance is built and then shared by
     * every caller.
     */
    private static HttpAPI sInstance;
    private final UploadService mService;

    private HttpAPI() {
        // A connection gets 6 s to open, and each read may wait up to 60 s for the recognition
        // reply before the call fails with a timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        mService = new Retrofit.Builder()
                .client(client)
                .baseUrl(MONO_URL)
                .addConverterFactory(GsonConverterFactory.create(GsonFactory.getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(UploadService.class);
    }

    /**
     * Synchronized so that two threads making the first call can't build two clients.
     */
    public static synchronized HttpAPI create() {
        if (sInstance == null) {
            sInstance = new HttpAPI();
        }
        return sInstance;
    }

    /**
     * The MIME type guessed from the file name; application/octet-stream when unknown.
     */
    public String judgeType(String path) {
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        // For example, a name ending in .png maps to image/png, while an unknown or missing
        // extension gives null and falls back to octet-stream.
        String type = fileNameMap.getContentTypeFor(path);
        return type == null ? "application/octet-stream" : type;
    }

    public Observable<BaseReply<OCRRespond>> monoPictureRecognize(RequestBody params, MultipartBody.Part file) {
        return mService.pictureRecognition(HttpUrl.get(MONO_URL).resolve(PATH_PICTURE_TRANSLATE).toString(), params, file);
    }

    /**
     * The picture as an octet-stream body; the language is detected, and so is the orientation.
     */
    public Observable<MicrosoftOcrResult> microsoftPictureRecognize(byte[] picture) {
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), picture);
        return mService.microsoftPictureRecognize(MICROSOFT_URL + "vision/v2.0/ocr", "unk", true, body);
    }

    public Observable<YouDaoOcrResult> ydPictureRecognize(Map<String, String> params) {
        return mService.ydPictureRecognize(YOUDAO_URL + "ocrapi", params);
    }

    public Observable<HanvonOcrResponse> hanvonOCR(HanvonOcrRequest request) {
        // The request is turned into JSON with the same Gson that the Retrofit converter uses, so
        // both sides use one naming of fields.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                GsonFactory.getGson().toJson(request));
        return mService.hanvonOCR(HANVON_URL + "rt/ws/v1/ocr/text/recognize", body);
    }
}
