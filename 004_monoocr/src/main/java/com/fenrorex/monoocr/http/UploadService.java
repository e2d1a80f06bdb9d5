/*
 * Declares the Retrofit endpoints used by the OCR module. One is a JSON POST to /ocrapi that
 * returns a Youdao OCR result. The other is a multipart upload of a params part plus one file part
 * to the picture translation path.
 */
package com.fenrorex.monoocr.http;

import com.fenrorex.monoocr.config.OCRConstants;
import com.fenrorex.monoocr.entity.YouDaoOcrResult;
import com.fenrorex.universal.entity.http.BaseReply;
import com.fenrorex.universal.entity.ocr.OCRRespond;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UploadService {

    /**
     * The leading slash resolves the path from the host root of the Retrofit instance's base URL.
     */
    @POST("/ocrapi")
    Observable<BaseReply<YouDaoOcrResult>> YDPictureRecognize(@Body RequestBody requestBody);

    /**
     * 图片翻译接口
     *
     * @param description
     * @param file
     * @return
     */
    @Multipart
    @POST(OCRConstants.PATH_PICTURE_TRANSLATE)
    Observable<BaseReply<OCRRespond>> pictureRecognition(@Part("params") RequestBody description, @Part MultipartBody.Part file);

}
