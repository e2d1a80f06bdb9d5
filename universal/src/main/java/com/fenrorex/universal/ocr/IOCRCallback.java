package com.fenrorex.universal.ocr;

import com.fenrorex.universal.entity.ocr.OCRRespond;

/**
 * Set by the app on a recognizer; receives the text or the error code of a session.
 */
public interface IOCRCallback {

    void onResult(OCRRespond respond);

    /**
     * Carries the failing request's session so the app can match it.
     */
    void onError(int session, int code);
}
