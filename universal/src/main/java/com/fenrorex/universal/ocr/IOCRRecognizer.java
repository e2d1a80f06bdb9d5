package com.fenrorex.universal.ocr;

import com.fenrorex.universal.entity.ocr.OCRRequest;

/**
 * An OCR back end: recognizes the picture of a request and reports through the callback.
 */
public interface IOCRRecognizer {

    void recognize(OCRRequest request);

    void callback(IOCRCallback callback);

    /**
     * Takes the session number that was set on the request.
     */
    void cancle(int session);
}
