/*
 * Retrofit interface whose methods each become a POST to an endpoint the caller supplies per call
 * through @Url. Every call returns an RxJava Observable that sends the request when subscribed.
 * Replies are parsed into typed entities, wrapped in BaseReply, or left as a raw ResponseBody for
 * the caller to handle.
 */
package com.fenrorex.monoocr.http;

import com.fenrorex.monoocr.entity.HWOauthResponse;
import com.fenrorex.monoocr.entity.HanvonOcrResponse;
import com.fenrorex.monoocr.entity.MicrosoftOcrResult;
import com.fenrorex.monoocr.entity.YouDaoOcrResult;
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
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface UploadService {

    /**
     * The file part has no name in its annotation, so its part name and filename come from the
     * MultipartBody.Part itself.
     */
    @Multipart
    @POST
    Observable<BaseReply<OCRRespond>> pictureRecognition(@Url String url,
                                                         @Part("params") RequestBody params,
                                                         @Part MultipartBody.Part file);

    /**
     * Overloads the form-encoded call below; this one posts a prebuilt body and expects the reply
     * in a BaseReply wrapper.
     */
    @POST
    Observable<BaseReply<YouDaoOcrResult>> ydPictureRecognize(@Url String url,
                                                              @Body RequestBody params);

    @FormUrlEncoded
    @POST
    Observable<YouDaoOcrResult> ydPictureRecognize(@Url String url, @FieldMap Map<String, String> params);

    /**
     * These fixed headers go on every call; with the octet-stream type the body is sent as raw
     * bytes, while language and detectOrientation become query parameters.
     */
    @Headers({"Content-Type:application/octet-stream", "Ocp-Apim-Subscription-Key:YOUR_SUBSCRIPTION_KEY"})
    @POST
    Observable<MicrosoftOcrResult> microsoftPictureRecognize(@Url String url, @Query("language") String language,
                                                             @Query("detectOrientation") boolean detectOrientation,
                                                             @Body RequestBody file);

    /**
     * The caller must read and close the raw ResponseBody.
     */
    @POST
    Observable<ResponseBody> googlePictureRecognize(@Url String url, @Query("key") String key,
                                                    @Body RequestBody requestBody);

    @FormUrlEncoded
    @POST
    Observable<HWOauthResponse> hwAiOauth(@Url String url, @FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST
    Observable<ResponseBody> hwDocOCR(@Url String url, @FieldMap Map<String, String> params);

    @POST
    Observable<HanvonOcrResponse> hanvonOCR(@Url String url, @Body RequestBody body);

}
