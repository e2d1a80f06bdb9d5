/*
 * Declares Retrofit calls to several OCR and token endpoints, each returning an RxJava Observable
 * that sends its request when subscribed. Every method takes the full address through @Url, so any
 * base URL is replaced per call. No state is shared, and the interface imposes no call order.
 */
package com.fenrorex.monoocr.http;

import com.fenrorex.monoocr.entity.HWOauthResponse;
import com.fenrorex.monoocr.entity.HanvonOcrResponse;
import com.fenrorex.monoocr.entity.MicrosoftOcrResult;
import com.fenrorex.monoocr.entity.YouDaoOcrResult;
import com.fenrorex.monoocr.ocr.baidu.BaiduResponseBean;
import com.fenrorex.monoocr.ocr.baidu.BaiduTokenBean;
import com.fenrorex.universal.entity.http.BaseReply;
import com.fenrorex.universal.entity.ocr.OCRRespond;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface UploadService {

    /**
     * The named "params" part carries the key body, while the file part supplies its own name and
     * so needs none here.
     */
    @Multipart
    @POST
    Observable<BaseReply<OCRRespond>> pictureRecognition(@Url String url, @Part("params") RequestBody key,
                                                         @Part MultipartBody.Part image);

    /**
     * Posts a raw body and expects the result wrapped in BaseReply.
     */
    @POST
    Observable<BaseReply<YouDaoOcrResult>> ydPictureRecognize(@Url String url, @Body RequestBody params);


    /**
     * This overload sends form fields instead and expects the bare result.
     */
    @FormUrlEncoded
    @POST
    Observable<YouDaoOcrResult> ydPictureRecognize(@Url String url, @FieldMap Map<String, String> params);


    /**
     * The fixed octet-stream type means the body should be raw image bytes.
     */
    @Headers({
            "Content-Type:application/octet-stream",
            "Ocp-Apim-Subscription-Key:YOUR_SUBSCRIPTION_KEY",
    })
    @POST
    Observable<MicrosoftOcrResult> microsoftPictureRecognize(@Url String url,
                                                             @Query("language") String language,
                                                             @Query("detectOrientation") boolean detectOrientation,
                                                             @Body RequestBody body);

    /**
     * Returns the unparsed body, so the caller must decode the JSON itself.
     */
    @POST
    Observable<ResponseBody> googlePictureRecognize(@Url String url, @Query("key") String visionKey, @Body RequestBody body);


    @FormUrlEncoded
    @POST
    Observable<HWOauthResponse> hwAiOauth(@Url String url, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> hwDocOCR(@Url String url, @FieldMap Map<String, String> params);

    @POST
    Observable<HanvonOcrResponse> hanvonOCR(@Url String url, @Body RequestBody requestBody);

    /**
     * Query values must already be part of the URL string.
     */
    @GET
    Observable<BaiduTokenBean> baiduToken(@Url String url);

    @Headers({"Content-Type:application/x-www-form-urlencoded"})
    @FormUrlEncoded
    @POST
    Observable<BaiduResponseBean> baiduOCR(@Url String url, @FieldMap Map<String, String> params);

}
