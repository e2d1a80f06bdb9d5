/*
 * Runs one chosen recognizer on one picture inside a Robolectric test and prints what comes back.
 * main() hands the class to JUnitCore, so Robolectric's runner sets up the Android environment.
 * run() then starts OcrStandIn, saves its YouDao keys, builds the recognizer named by
 * example.recognizer and sends it the file named by example.picture. Finally it pumps the main
 * looper until a callback fires or 30 s pass.
 */
package com.fenrorex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenrorex.logger.Logger;
import com.fenrorex.stubs.OcrStandIn;
import com.fenrorex.universal.entity.ocr.OCRItemText;
import com.fenrorex.universal.entity.ocr.OCRRequest;
import com.fenrorex.universal.entity.ocr.OCRRespond;
import com.fenrorex.universal.ocr.IOCRCallback;
import com.fenrorex.universal.ocr.IOCRRecognizer;
import com.fenrorex.universal.utils.ConfigUtils;
import com.fenrorex.universal.utils.PrefsUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's part, under Robolectric: starts the stand-in, saves its YouDao keys, creates the
 * recognizer named by example.recognizer, recognizes the picture named by example.picture and
 * prints the lines, the error code or what the recognizer logged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class Example {
    private static final long WAIT_MS = 30_000;

    /**
     * Set by either callback and polled by the loop in run(). It is volatile because a recognizer
     * may call back from a thread other than the one that polls.
     */
    private volatile boolean mDone;

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 whenever the test ran through. An error code from the recognizer is
        // only printed, never asserted, so it still counts as a pass.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Started before the recognizer's classes are used, so any address read from ocr.*.url at
        // class load points at the local server.
        OcrStandIn.start();
        Context context = RuntimeEnvironment.getApplication();
        // Saves the keys as JSON {"ocr":{"appid":...,"key":...}} under the preference name that
        // ConfigUtils gives for 5.
        PrefsUtil.setPrefs(context, ConfigUtils.INSTANCE.prefsName(5), "{\"ocr\":{\"appid\":\""
                + OcrStandIn.YOUDAO_APP_KEY + "\",\"key\":\"" + OcrStandIn.YOUDAO_SECRET + "\"}}");

        // If example.recognizer is unset this throws NullPointerException, and for an unknown name
        // it throws ClassNotFoundException. Either one fails the run.
        Class<?> type = Class.forName(System.getProperty("example.recognizer"));
        IOCRRecognizer recognizer;
        // A constructor taking a Context is tried first, as YoudaoOCRRecognize needs. Only its
        // absence falls back to the no-argument one, and any other reflection error fails the run.
        try {
            recognizer = (IOCRRecognizer) type.getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            recognizer = (IOCRRecognizer) type.getConstructor().newInstance();
        }
        recognizer.callback(new IOCRCallback() {
            @Override
            public void onResult(OCRRespond respond) {
                // A result without a word list gets its own message instead of a
                // NullPointerException in the loop.
                if (respond.getWords() == null) {
                    System.out.println("no words for session " + respond.getSession());
                } else {
                    for (OCRItemText item : respond.getWords()) {
                        System.out.println(item.getText().trim());
                    }
                }
                mDone = true;
            }

            @Override
            public void onError(int session, int code) {
                System.out.println("error " + code + " for session " + session);
                mDone = true;
            }
        });

        File picture = new File(System.getProperty("example.picture"));
        OCRRequest request = new OCRRequest();
        request.setSession(1);
        request.setImagePath(picture.getPath());
        // Both the path and the bytes are set, so a recognizer that reads either form can work.
        request.setImgData(Files.readAllBytes(picture.toPath()));
        request.getConfig().setLanguage("auto");
        recognizer.recognize(request);

        long end = System.currentTimeMillis() + WAIT_MS;
        while (!mDone && System.currentTimeMillis() < end) {
            // Idling the main looper runs the callbacks posted to it. Without this, a recognizer
            // that answers on the main thread would never be heard, and the loop would wait out
            // the full 30 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!mDone) {
            // On timeout, the recognizer's messages logged under Logger.TAG are printed to show
            // how far it got.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
                System.out.println("logged: " + item.msg);
            }
            System.out.println("no answer within " + WAIT_MS / 1000 + " s, gave up");
        }
    }
}
