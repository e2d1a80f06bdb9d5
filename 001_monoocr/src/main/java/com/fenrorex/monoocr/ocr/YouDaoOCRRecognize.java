/*
 * Runs OCR through the Youdao API and converts the reply into the shared OCRRespond shape.
 * recognize reads the app key and secret from ConfigUtils, then JPEG-encodes the image to base64
 * under a size cap. It builds a YouDaoOCRRequest, whose fields getParams copies into a form map,
 * and posts the map through RetrofitImpl, working on the IO scheduler and delivering on the main
 * thread. On success, getResult turns each recognized line into an OCRItemText, deriving its
 * rectangle from the line's corner-point string with the four getBoundingBox helpers. Errors go to
 * the listener set by callback, and cancle disposes the latest subscription.
 */
package com.fenrorex.monoocr.ocr;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenrorex.logger.Logger;
import com.fenrorex.monoocr.entity.YouDaoOCRRequest;
import com.fenrorex.monoocr.entity.YouDaoOcrLines;
import com.fenrorex.monoocr.entity.YouDaoOcrRegion;
import com.fenrorex.monoocr.entity.YouDaoOcrResult;
import com.fenrorex.monoocr.entity.YouDaoWordResult;
import com.fenrorex.monoocr.http.RetrofitImpl;
import com.fenrorex.monoocr.utils.ImageUtils;
import com.fenrorex.universal.entity.ocr.OCRItemRect;
import com.fenrorex.universal.entity.ocr.OCRItemText;
import com.fenrorex.universal.entity.ocr.OCRRequest;
import com.fenrorex.universal.entity.ocr.OCRRespond;
import com.fenrorex.universal.ocr.IOCRCallback;
import com.fenrorex.universal.ocr.IOCRRecognizer;
import com.fenrorex.universal.utils.ConfigUtils;
import com.youdao.sdk.app.EncryptHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YouDaoOCRRecognize implements IOCRRecognizer {
    /**
     * Used only to look up the Youdao keys through ConfigUtils in recognize.
     */
    private final Context mContext;
    private IOCRCallback mOCRCallback;
    /**
     * Latest subscription; each recognize call overwrites it, and cancle disposes it.
     */
    private Disposable mDisposable;

    public YouDaoOCRRecognize(Context context) {
        mContext = context;
    }

    @Override
    public void cancle(int sessionid) {
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
        }
    }

    @Override
    public void recognize(final OCRRequest ocrRequest) {
        // The app key and secret come from the same ConfigUtils entry; the secret goes only into
        // the request object and is never put into the form map.
        String appKey = ConfigUtils.INSTANCE.getKey(mContext, 5).getOcr().getAppid();
        String secKey = ConfigUtils.INSTANCE.getKey(mContext, 5).getOcr().getKey();
        // The image is read and compressed synchronously on the caller's thread, before the
        // network call is built.
        String imgBase64 = encodeBase64(ocrRequest.getImagePath());
        // The request's mode is sent as its string form in the detectType field.
        String detectType = String.valueOf(ocrRequest.getMode());
        Logger.i("ocr,YD Recognize detectType: " + detectType);
        YouDaoOCRRequest youDaoOCRRequest = new YouDaoOCRRequest(appKey, imgBase64, ocrRequest.getConfig().getLanguage(), secKey, detectType);

        RetrofitImpl.YDPictureRecognize(getParams(youDaoOCRRequest))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<YouDaoOcrResult>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(YouDaoOcrResult youDaoOcrResult) {

                        if (null != youDaoOcrResult) {
                            Logger.i("ocr,YD Recognize onNext: " + youDaoOcrResult.toString());
                            // 0 is the only code treated as success; any other parsed value is
                            // forwarded to onError unchanged.
                            int errorCode = Integer.parseInt(youDaoOcrResult.getErrorCode());
                            if (errorCode == 0) {
                                YouDaoWordResult wordResult = youDaoOcrResult.getResult();
                                // A success with a null or empty regions list is reported as 9000,
                                // the same code used for a null reply and for transport failures.
                                if (wordResult.getRegions() != null && wordResult.getRegions().size() > 0) {
                                    OCRRespond result = getResult(wordResult);
                                    if (null != mOCRCallback) {
                                        mOCRCallback.onResult(result);
                                    }
                                } else {
                                    Logger.w("ocr,YD Recognize body is null");
                                    if (null != mOCRCallback) {
                                        mOCRCallback.onError(ocrRequest.getSession(), 9000);
                                    }
                                }
                            } else {
                                if (null != mOCRCallback) {
                                    mOCRCallback.onError(ocrRequest.getSession(), errorCode);
                                }
                            }
                        } else {
                            Logger.w("ocr,YD Recognize body is null");
                            if (null != mOCRCallback) {
                                mOCRCallback.onError(ocrRequest.getSession(), 9000);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.e("ocr,YD Recognize onError: " + e.toString());
                        if (null != mOCRCallback) {
                            // Any failure raised by the request or the reply parsing maps to 9000.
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
        // Replaces the listener; in-flight requests report to whichever listener is set when their
        // reply arrives.
        mOCRCallback = iocrCallback;
    }

    /**
     * 有道返回结果整理
     */
    private OCRRespond getResult(YouDaoWordResult youDaoWordResult) {
        // Each line becomes one OCRItemText, and regions only group lines: their own bounding
        // boxes are not read. textSb holds one line at a time: the line text plus a newline is
        // copied into the item, then the builder is cleared. For example, lines "Hello" and
        // "World" give two items with texts "Hello\n" and "World\n".
        OCRRespond ocrRespond = new OCRRespond();
        List<OCRItemText> wordsList = new ArrayList<>();
        List<YouDaoOcrRegion> regions = youDaoWordResult.getRegions();
        StringBuilder textSb = new StringBuilder();
        for (YouDaoOcrRegion region : regions) {
            List<YouDaoOcrLines> lines = region.getLines();
            for (YouDaoOcrLines line : lines) {
                String text = line.getText();
                Logger.i("ocr,YD Recognize text: " + text);
                textSb.append(text).append("\n");
                OCRItemText ocrItemText = new OCRItemText();
                OCRItemRect ocrItemRect = new OCRItemRect();
                // The rectangle comes from the line's corner points.
                ocrItemRect.setX(getBoundingBoxLeft(line.getBoundingBox()));
                ocrItemRect.setY(getBoundingBoxTop(line.getBoundingBox()));
                // Width and height are differences between corner coordinates; see the helpers
                // below for the sample arithmetic.
                ocrItemRect.setWidth(getBoundingBoxWidth(line.getBoundingBox()));
                ocrItemRect.setHeight(getBoundingBoxHeight(line.getBoundingBox()));
                ocrItemText.setBoundingBox(ocrItemRect);
                ocrItemText.setText(textSb.toString());
                wordsList.add(ocrItemText);
                textSb.delete(0, textSb.length());
            }
        }
        ocrRespond.setWords(wordsList);
        // This engine always sets multiples to 1.
        ocrRespond.setMultiples(1);
        return ocrRespond;
    }


    /**
     * 计算左部位置
     *
     * @param boundingBoxText 各个坐标
     * @return 左部坐标
     */
    private int getBoundingBoxLeft(String boundingBoxText) {
        // The box string must hold at least six comma-separated integers, taken as x,y pairs of
        // corner points; fewer values or a non-integer value makes parsing throw. For the sample
        // box "10,20,110,20,110,60,10,60", the left is items[0] = 10.
        String[] items = boundingBoxText.split(",");
        return Integer.parseInt(items[0]);
    }

    /**
     * 计算顶部位置
     *
     * @param boundingBoxText 各个坐标
     * @return 顶部坐标
     */
    private int getBoundingBoxTop(String boundingBoxText) {
        String[] items = boundingBoxText.split(",");
        // y of the first corner; with the sample box this gives 20.
        return Integer.parseInt(items[1]);
    }

    /**
     * 计算宽度
     *
     * @param boundingBoxText 各个坐标
     * @return 宽度
     */
    private int getBoundingBoxWidth(String boundingBoxText) {
        String[] items = boundingBoxText.split(",");
        // x of the second corner minus x of the first; with the sample box, 110 - 10 = 100.
        return Integer.parseInt(items[2]) - Integer.parseInt(items[0]);
    }

    /**
     * 计算高度
     *
     * @param boundingBoxText 各个坐标
     * @return 高度
     */
    private int getBoundingBoxHeight(String boundingBoxText) {
        String[] items = boundingBoxText.split(",");
        // y of the third corner minus y of the second, which works when the second corner is at
        // the top and the third below it; with the sample box, 60 - 20 = 40.
        return Integer.parseInt(items[5]) - Integer.parseInt(items[3]);
    }


    /**
     * Base64位编码，用于图片上传
     */
    private String encodeBase64(String imagePath) {
        Bitmap bitmap = ImageUtils.readBitmapFromFile(imagePath, 768);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int options = 100;
        // First encoding at JPEG quality 100; quality drops only if the base64 text is too long.
        bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        byte[] bImage = baos.toByteArray();
        String imgBase64 = EncryptHelper.getBase64(bImage);
        // 计算图片大小：base64后的文本长度
        int imageSize = imgBase64.length();
        // 超过1.4M字符的要降低质量重新压缩
        while (imageSize > 1.4 * 1024 * 1024 && options > 10) {
            // The cap 1.4 * 1024 * 1024 is 1468006.4 characters. Quality steps through 90, 80,
            // down to 10, so there are at most nine re-encodes, and the last string is returned
            // even if it is still over the cap.
            options -= 10;
            // A fresh stream on each pass keeps the new JPEG from being appended to the previous,
            // larger output.
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            bImage = baos.toByteArray();
            imgBase64 = EncryptHelper.getBase64(bImage);
            imageSize = imgBase64.length();
        }
        return imgBase64;
    }

    private Map<String, String> getParams(YouDaoOCRRequest ydRequest) {
        // Copies the eight request fields into form fields, and the secret is not among them. Each
        // value must be non-null, because Retrofit's FieldMap rejects null values when the call is
        // built.
        Map<String, String> params = new HashMap<>();
        params.put("img", ydRequest.img);
        params.put("langType", ydRequest.langType);
        params.put("detectType", ydRequest.detectType);
        params.put("imageType", ydRequest.imageType);
        params.put("appKey", ydRequest.appKey);
        params.put("salt", ydRequest.salt);
        params.put("sign", ydRequest.sign);
        params.put("docType", ydRequest.docType);
        return params;
    }
}
