/*
 * Declares the Retrofit endpoints the recognizers call. One is a multipart upload of an image file
 * plus a params description to the picture-translate path. The other two are POSTs to /ocrapi, one
 * taking a raw request body and one taking form fields. Every method returns an Observable, so the
 * HTTP call runs only on subscription.
 */
package com.fenrorex.monoocr.http;

import com.fenrorex.monoocr.config.OCRConstants;
import com.fenrorex.monoocr.entity.YouDaoOcrResult;
import com.fenrorex.universal.entity.http.BaseReply;
import com.fenrorex.universal.entity.ocr.OCRRespond;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * 图片上传服务
 */
public interface UploadService {

    /**
     * 图片上传服务
     *
     * @param description 描述信息
     * @param file        文件
     * @return 观察者
     */
    @Multipart
    @POST(OCRConstants.PATH_PICTURE_TRANSLATE)
    Observable<BaseReply<OCRRespond>> pictureRecognition(
            @Part("params") RequestBody description, @Part MultipartBody.Part file);


    @POST("/ocrapi")
    Observable<BaseReply<YouDaoOcrResult>> YDPictureRecognize(@Body RequestBody youDaoOCRRequest);

    @FormUrlEncoded
    @POST("/ocrapi")
    Observable<YouDaoOcrResult> YDPictureRecognize(@FieldMap Map<String, String> params);
}
