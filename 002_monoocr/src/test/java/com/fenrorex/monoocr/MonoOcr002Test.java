/*
 * Robolectric tests for the Google, HanWang, Hanvon and Baidu recognizers. Hanvon and Baidu are
 * checked through the Recorder that OcrTestSupport.recognize returns. Google's success and HanWang
 * are checked only through what Logger writes, which awaitLogged finds by polling ShadowLog while
 * idling the main looper. The Baidu tests also read the token the recognizer stores in the app's
 * preferences.
 */
package com.fenrorex.monoocr;

import static com.fenrorex.stubs.OcrTestSupport.LINE_1;
import static com.fenrorex.stubs.OcrTestSupport.LINE_2;
import static com.fenrorex.stubs.OcrTestSupport.recognize;
import static com.fenrorex.stubs.OcrTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenrorex.logger.Logger;
import com.fenrorex.monoocr.ocr.GGOCRRecognize;
import com.fenrorex.monoocr.ocr.HanWangOCRRecognize;
import com.fenrorex.monoocr.ocr.HanvonOCR;
import com.fenrorex.monoocr.ocr.baidu.BaiduOcrRecognize;
import com.fenrorex.stubs.OcrTestSupport;
import com.fenrorex.universal.entity.ocr.OCRRequest;
import com.fenrorex.universal.utils.PrefsUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MonoOcr002Test {
    /**
     * Preferences key under which the Baidu recognizer keeps its token; the tests read it back to
     * see that it was stored and kept.
     */
    private static final String TOKEN_KEY = "baiduocr_token_key";
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        OcrTestSupport.startStandIn();
    }

    /** Idles the main looper until Logger has written a message holding all the texts. */
    private static String awaitLogged(String... texts) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper on each pass so that work posted to
        // it can run and log, then sleeping 20 ms. That gives about 1000 passes before the
        // AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
                // A message matches only when it holds every given text, not just one of them.
                if (Arrays.stream(texts).allMatch(item.msg::contains)) {
                    return item.msg;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing logged with " + Arrays.toString(texts));
    }

    @Test
    public void googleLogsTheReadingAndAFailedCallIs1006() throws Exception {
        OCRRequest request = request(21, OcrTestSupport.twoLines().getPath());
        request.setImgData(Files.readAllBytes(OcrTestSupport.twoLines().toPath()));
        new GGOCRRecognize().recognize(request);
        // Success is checked only through the log: a message holding textAnnotations and both
        // lines.
        awaitLogged("textAnnotations", LINE_1, LINE_2);

        OCRRequest empty = request(22, OcrTestSupport.twoLines().getPath());
        // Empty image data must end in an error for session 22 with code 1006.
        empty.setImgData(new byte[0]);
        OcrTestSupport.Recorder failed = recognize(new GGOCRRecognize(), empty);
        assertEquals(22, failed.errorSession);
        assertEquals(1006, failed.errorCode);
    }

    @Test
    public void hanWangLogsTheTokenAndTheDocumentsLines() throws Exception {
        HanWangOCRRecognize recognizer = new HanWangOCRRecognize();
        // oauth runs and logs its token reply before docRecognize is given the Base64 picture.
        recognizer.oauth();
        awaitLogged("access_token", "bearer");
        recognizer.docRecognize(java.util.Base64.getEncoder().encodeToString(
                Files.readAllBytes(OcrTestSupport.twoLines().toPath())));
        awaitLogged(LINE_1, LINE_2);
    }

    @Test
    public void hanvonGivesALineEachBlankGivesNoWordsAndAFailurePassesItsCodeOn() throws Exception {
        OcrTestSupport.Recorder recorder = recognize(new HanvonOCR(), request(23, OcrTestSupport.twoLines().getPath()));
        assertEquals(23, recorder.result.getSession());
        // Each Hanvon word is a whole line ending in a newline, and there are exactly two of them.
        assertEquals(Arrays.asList(LINE_1 + "\n", LINE_2 + "\n"),
                Arrays.asList(recorder.result.getWords().get(0).getText(), recorder.result.getWords().get(1).getText()));
        assertEquals(2, recorder.result.getWords().size());

        OcrTestSupport.Recorder blank = recognize(new HanvonOCR(), request(24, OcrTestSupport.picture().getPath()));
        assertEquals(24, blank.result.getSession());
        // picture() gives a result for session 24, not an error, with words null or empty.
        assertTrue(blank.result.getWords() == null || blank.result.getWords().isEmpty());

        OcrTestSupport.Recorder unreadable = recognize(new HanvonOCR(), request(20, OcrTestSupport.notAPicture().getPath()));
        assertEquals(20, unreadable.errorSession);
        // A file that is not a picture ends in an error for session 20 with code 1.
        assertEquals(1, unreadable.errorCode);
    }

    @Test
    public void baiduFetchesItsTokenOnceAndReadsTheLines() throws Exception {
        OCRRequest first = request(25, OcrTestSupport.twoLines().getPath());
        // The language id set on the request must come back on the result.
        first.getConfig().setLangId(3);
        OcrTestSupport.Recorder recorder = recognize(new BaiduOcrRecognize(context), first);
        assertEquals(25, recorder.result.getSession());
        assertEquals(3, recorder.result.getLangId());
        assertEquals(Arrays.asList(LINE_1, LINE_2), OcrTestSupport.texts(recorder.result));
        String saved = PrefsUtil.getPrefs(context, TOKEN_KEY, "");
        // After the first call, the stored value holds access_token.
        assertTrue(saved.contains("access_token"));

        OcrTestSupport.Recorder again = recognize(new BaiduOcrRecognize(context), request(26, OcrTestSupport.twoLines().getPath()));
        assertEquals(Arrays.asList(LINE_1, LINE_2), OcrTestSupport.texts(again.result));
        // A second recognizer, built fresh, must read the same lines and leave the stored token
        // value exactly as it was.
        assertEquals(saved, PrefsUtil.getPrefs(context, TOKEN_KEY, ""));
    }

    @Test
    public void baiduErrorCodes() throws Exception {
        BaiduOcrRecognize recognizer = new BaiduOcrRecognize(context);
        // A missing file gives code 880001.
        assertEquals(880001, recognize(recognizer, request(27, "/no/such/picture.png")).errorCode);

        File big = File.createTempFile("big-picture", ".png");
        big.deleteOnExit();
        byte[] bytes = new byte[3_200_000];
        // Seed 1 makes the 3,200,000 random bytes the same on every run; a file that large must
        // give 880002.
        new Random(1).nextBytes(bytes);
        Files.write(big.toPath(), bytes);
        assertEquals(880002, recognize(recognizer, request(28, big.getPath())).errorCode);

        // picture() ends in an error for session 29 with code 1008, where Hanvon gave an empty
        // result.
        OcrTestSupport.Recorder blank = recognize(recognizer, request(29, OcrTestSupport.picture().getPath()));
        assertEquals(29, blank.errorSession);
        assertEquals(1008, blank.errorCode);
    }
}
