/*
 * Robolectric tests of YoudaoOCRRecognize against OcrStandIn's server: a signed reading with
 * boxes, errors for a wrong secret and for a blank picture, and cancelling a session.
 */
package com.fenrorex.monoocr;

import static com.fenrorex.stubs.OcrTestSupport.LINE_1;
import static com.fenrorex.stubs.OcrTestSupport.LINE_2;
import static com.fenrorex.stubs.OcrTestSupport.recognize;
import static com.fenrorex.stubs.OcrTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenrorex.monoocr.ocr.YoudaoOCRRecognize;
import com.fenrorex.stubs.OcrStandIn;
import com.fenrorex.stubs.OcrTestSupport;
import com.fenrorex.universal.entity.ocr.OCRItemRect;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YoudaoOcr005Test {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStandIn() throws Exception {
        OcrTestSupport.startStandIn();
    }

    @Test
    public void recognizeGivesEachLineWithItsBoxAndTheSession() throws Exception {
        // The saved keys are the one app key and secret that OcrStandIn.youdao() accepts.
        OcrTestSupport.saveYouDaoKeys(context, OcrStandIn.YOUDAO_APP_KEY, OcrStandIn.YOUDAO_SECRET);
        OcrTestSupport.Recorder recorder = recognize(new YoudaoOCRRecognize(context), request(51, OcrTestSupport.twoLines().getPath()));
        assertEquals(51, recorder.result.getSession());
        assertEquals(Arrays.asList(LINE_1, LINE_2), OcrTestSupport.texts(recorder.result));
        OCRItemRect first = recorder.result.getWords().get(0).getBoundingBox();
        OCRItemRect second = recorder.result.getWords().get(1).getBoundingBox();
        // The boxes come from the server's corner strings. The first line must be over 200 wide
        // and 10 high, and the second must start below the first one's bottom edge.
        assertTrue(first.getWidth() > 200 && first.getHeight() > 10);
        assertTrue(second.getY() > first.getY() + first.getHeight());
    }

    @Test
    public void refusedKeysAndBlankPicturesAreErrors() throws Exception {
        // A wrong secret fails the sign check with errorCode "202", which is passed on as 202 for
        // session 52.
        OcrTestSupport.saveYouDaoKeys(context, OcrStandIn.YOUDAO_APP_KEY, "wrong-secret");
        OcrTestSupport.Recorder refused = recognize(new YoudaoOCRRecognize(context), request(52, OcrTestSupport.twoLines().getPath()));
        assertEquals(52, refused.errorSession);
        assertEquals(202, refused.errorCode);

        // The keys are restored so that the blank picture fails only because of its content. The
        // server answers errorCode "0" with no regions, and the recognizer reports that as 9000.
        OcrTestSupport.saveYouDaoKeys(context, OcrStandIn.YOUDAO_APP_KEY, OcrStandIn.YOUDAO_SECRET);
        OcrTestSupport.Recorder blank = recognize(new YoudaoOCRRecognize(context), request(53, OcrTestSupport.picture().getPath()));
        assertEquals(9000, blank.errorCode);
    }

    @Test
    public void cancleDropsThatSessionsRequest() throws Exception {
        OcrTestSupport.saveYouDaoKeys(context, OcrStandIn.YOUDAO_APP_KEY, OcrStandIn.YOUDAO_SECRET);
        YoudaoOCRRecognize recognizer = new YoudaoOCRRecognize(context);
        OcrTestSupport.Recorder recorder = new OcrTestSupport.Recorder();
        recognizer.callback(recorder);
        recognizer.recognize(request(54, OcrTestSupport.twoLines().getPath()));
        // Cancelling session 54 right after starting it must keep any result or error from
        // reaching the recorder for 3 s.
        recognizer.cancle(54);
        assertFalse(recorder.await(3000));
    }
}
