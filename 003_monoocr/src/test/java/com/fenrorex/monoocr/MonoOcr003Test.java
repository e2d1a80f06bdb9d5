/*
 * Robolectric tests of four recognizers against OcrStandIn's server. Each test builds a request
 * for a numbered session, runs the recognizer through OcrTestSupport.recognize, and checks the
 * session, the line texts, and the input checks and error codes of that service. The YouDao test
 * saves keys in the app's preferences partway through, so its outcome depends on what was saved
 * earlier in that test.
 */
package com.fenrorex.monoocr;

import static com.fenrorex.stubs.OcrTestSupport.LINE_1;
import static com.fenrorex.stubs.OcrTestSupport.LINE_2;
import static com.fenrorex.stubs.OcrTestSupport.recognize;
import static com.fenrorex.stubs.OcrTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenrorex.monoocr.ocr.HanvonOCR;
import com.fenrorex.monoocr.ocr.MicrosoftOCRRecognize;
import com.fenrorex.monoocr.ocr.MonoOCRRecognize;
import com.fenrorex.monoocr.ocr.YoudaoOCRRecognize;
import com.fenrorex.stubs.OcrStandIn;
import com.fenrorex.stubs.OcrTestSupport;
import com.fenrorex.universal.entity.ocr.OCRItemRect;
import com.fenrorex.universal.entity.ocr.OCRLine;
import com.fenrorex.universal.entity.ocr.OCRRegion;
import com.fenrorex.universal.entity.ocr.OCRRequest;
import com.fenrorex.universal.entity.ocr.OCRRespond;
import com.fenrorex.universal.entity.ocr.OCRWord;

import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonoOcr003Test {
    /**
     * Robolectric's application context, which YoudaoOCRRecognize takes in order to reach its
     * saved keys.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * JUnit runs this once, before any test in the class, so the server is up before any
     * recognizer makes its first call.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        OcrTestSupport.startStandIn();
    }

    @Test
    public void hanvonGivesALineEachOnTheMainThreadBlankIs9000AndAFailurePassesItsCodeOn() throws Exception {
        // The result must keep session 31, give both lines in order, and reach the callback on the
        // main thread.
        OcrTestSupport.Recorder recorder = recognize(new HanvonOCR(), request(31, OcrTestSupport.twoLines().getPath()));
        assertEquals(31, recorder.result.getSession());
        assertEquals(Arrays.asList(LINE_1, LINE_2), OcrTestSupport.texts(recorder.result));
        assertTrue(recorder.onMainThread);

        // This is the blank case in the test's name: OcrStandIn.hanvon() answers code "0" with no
        // documents, and the recognizer must turn that into error 9000 for session 32.
        OcrTestSupport.Recorder blank = recognize(new HanvonOCR(), request(32, OcrTestSupport.picture().getPath()));
        assertEquals(32, blank.errorSession);
        assertEquals(9000, blank.errorCode);

        // A file that is not a picture makes read() give null and hanvon() answer code "1", which
        // the recognizer must pass on unchanged as 1.
        OcrTestSupport.Recorder unreadable = recognize(new HanvonOCR(), request(30, OcrTestSupport.notAPicture().getPath()));
        assertEquals(30, unreadable.errorSession);
        assertEquals(1, unreadable.errorCode);
    }

    /**
     * Used by both Microsoft cases. It checks that regions, lines and words keep their order and
     * boxes, that each line's text ends in a newline while OcrTestSupport.texts() gives the bare
     * lines, and that item 1 of getWords() lies wholly below item 0.
     */
    private static void assertMicrosoftReading(OCRRespond respond, int session) {
        assertEquals(session, respond.getSession());
        List<String> lineTexts = new ArrayList<>();
        List<String> words = new ArrayList<>();
        for (OCRRegion region : respond.getRegions()) {
            // The lower limits on width and height catch boxes that are lost or collapse to zero
            // when the left,top,right,bottom strings from the service are converted.
            assertTrue(region.getRegionRect().getWidth() > 200);
            for (OCRLine line : region.getLines()) {
                lineTexts.add(line.getText());
                assertTrue(line.getLineRect().getHeight() > 10);
                for (OCRWord word : line.getWords()) {
                    words.add(word.getWord());
                    assertTrue(word.getLineRect().getWidth() > 0);
                }
            }
        }
        assertEquals(Arrays.asList(LINE_1 + "\n", LINE_2 + "\n"), lineTexts);
        assertEquals(Arrays.asList("HELLO", "OCR", "WORLD", "SECOND", "LINE", "HERE"), words);
        assertEquals(Arrays.asList(LINE_1, LINE_2), OcrTestSupport.texts(respond));
        OCRItemRect first = respond.getWords().get(0).getBoundingBox();
        assertTrue(respond.getWords().get(1).getBoundingBox().getY() > first.getY() + first.getHeight());
    }

    @Test
    public void microsoftReadsByPathOrByBytesAndNeedsOne() throws Exception {
        String path = OcrTestSupport.twoLines().getPath();
        assertMicrosoftReading(recognize(new MicrosoftOCRRecognize(), request(33, path)).result, 33);

        // No path is given, only the bytes, so the recognizer must read the picture from imgData
        // instead.
        OCRRequest byBytes = request(34, null);
        byBytes.setImgData(Files.readAllBytes(new java.io.File(path).toPath()));
        assertMicrosoftReading(recognize(new MicrosoftOCRRecognize(), byBytes).result, 34);

        // With neither a path nor bytes, recognize() must throw InvalidParameterException itself
        // rather than report an error code.
        assertThrows(InvalidParameterException.class, () -> new MicrosoftOCRRecognize().recognize(request(35, "")));
    }

    @Test
    public void monoReadsTheLinesAndChecksThePath() throws Exception {
        OcrTestSupport.Recorder recorder = recognize(new MonoOCRRecognize(), request(36, OcrTestSupport.twoLines().getPath()));
        assertEquals(36, recorder.result.getSession());
        assertEquals(Arrays.asList(LINE_1, LINE_2), OcrTestSupport.texts(recorder.result));

        // An empty path is refused with a thrown exception, while a path that does not exist is
        // reported through the callback as error 9000.
        assertThrows(InvalidParameterException.class, () -> new MonoOCRRecognize().recognize(request(37, "")));
        OcrTestSupport.Recorder missing = recognize(new MonoOCRRecognize(), request(38, "/no/such/picture.png"));
        assertEquals(38, missing.errorSession);
        assertEquals(9000, missing.errorCode);
    }

    @Test
    public void youdaoReadsWithSavedKeysAndRefusesOthers() throws Exception {
        String path = OcrTestSupport.twoLines().getPath();
        // No YouDao keys have been saved yet in this test, so recognize() must throw.
        assertThrows(InvalidParameterException.class, () -> new YoudaoOCRRecognize(context).recognize(request(39, path)));

        // With OcrStandIn's one app key and secret the sign check passes, and the lines come back
        // with boxes of a plausible size.
        OcrTestSupport.saveYouDaoKeys(context, OcrStandIn.YOUDAO_APP_KEY, OcrStandIn.YOUDAO_SECRET);
        OcrTestSupport.Recorder recorder = recognize(new YoudaoOCRRecognize(context), request(40, path));
        assertEquals(40, recorder.result.getSession());
        assertEquals(Arrays.asList(LINE_1, LINE_2), OcrTestSupport.texts(recorder.result));
        OCRItemRect first = recorder.result.getWords().get(0).getBoundingBox();
        assertTrue(first.getWidth() > 200 && first.getHeight() > 10);

        // A wrong secret makes OcrStandIn's sign check fail with "202", and the recognizer must
        // pass it on as error code 202.
        OcrTestSupport.saveYouDaoKeys(context, OcrStandIn.YOUDAO_APP_KEY, "wrong-secret");
        assertEquals(202, recognize(new YoudaoOCRRecognize(context), request(41, path)).errorCode);
    }
}
