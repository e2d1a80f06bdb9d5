/*
 * Robolectric tests that run MonoOCRRecognize and YouDaoOCRRecognize through
 * OcrTestSupport.recognize, which returns a Recorder holding either a result or an error session
 * and code. Other tests call RetrofitImpl's YouDao methods directly. The checks cover the line
 * texts against LINE_1 and LINE_2, the session carried through, the error codes passed on, the
 * callback thread and what was logged.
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

import com.fenrorex.monoocr.entity.YouDaoOCRRequest;
import com.fenrorex.monoocr.entity.YouDaoOcrRegion;
import com.fenrorex.monoocr.entity.YouDaoOcrResult;
import com.fenrorex.monoocr.http.RetrofitImpl;
import com.fenrorex.monoocr.ocr.MonoOCRRecognize;
import com.fenrorex.monoocr.ocr.YouDaoOCRRecognize;
import com.fenrorex.stubs.OcrStandIn;
import com.fenrorex.stubs.OcrTestSupport;
import com.fenrorex.universal.entity.ocr.OCRItemRect;
import com.youdao.sdk.app.EncryptHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonoOcr001Test {

    /**
     * Runs once before any test in the class, so every test shares what startStandIn sets up.
     */
    @BeforeClass
    public static void startStandIn() throws Exception {
        OcrTestSupport.startStandIn();
    }

    @Test
    public void monoRecognizeReadsTheLinesOnTheMainThread() throws Exception {
        // Log collection starts before the recognize call so that the request's messages land in
        // this list.
        List<String> log = OcrTestSupport.collectLog();
        OcrTestSupport.Recorder recorder = recognize(new MonoOCRRecognize(), request(11, OcrTestSupport.twoLines().getPath()));
        assertEquals(Arrays.asList(LINE_1, LINE_2), OcrTestSupport.texts(recorder.result));
        assertEquals(11, recorder.result.getSession());
        // The test expects the result callback on the main thread.
        assertTrue(recorder.onMainThread);
        // The request must be logged as a POST, and no logged message may hold a multipart part
        // header, so the picture must not go up as form-data.
        assertTrue(log.stream().anyMatch(m -> m.startsWith("--> POST")));
        assertTrue(log.stream().noneMatch(m -> m.contains("form-data; name=")));
    }

    @Test
    public void monoRecognizeOfAMissingFileIs9000AndCancleDropsTheRequest() throws Exception {
        // A path with no file behind it must end in an error for that session with code 9000, not
        // in a result.
        OcrTestSupport.Recorder missing = recognize(new MonoOCRRecognize(), request(12, "/no/such/picture.png"));
        assertEquals(12, missing.errorSession);
        assertEquals(9000, missing.errorCode);

        MonoOCRRecognize recognizer = new MonoOCRRecognize();
        OcrTestSupport.Recorder recorder = new OcrTestSupport.Recorder();
        // The callback is registered before recognize, and cancle(16) follows at once. The test
        // then expects await(3000) to be false, so no callback for session 16 may come within that
        // wait.
        recognizer.callback(recorder);
        recognizer.recognize(request(16, OcrTestSupport.twoLines().getPath()));
        recognizer.cancle(16);
        assertFalse(recorder.await(3000));
    }

    @Test
    public void youDaoRecognizeGivesEachLineWithItsBox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The keys go into the app's settings before the recognizer is built from the same
        // context.
        OcrTestSupport.saveYouDaoKeys(context, OcrStandIn.YOUDAO_APP_KEY, OcrStandIn.YOUDAO_SECRET);
        OcrTestSupport.Recorder recorder = recognize(new YouDaoOCRRecognize(context), request(13, OcrTestSupport.twoLines().getPath()));
        assertEquals(Arrays.asList(LINE_1, LINE_2), OcrTestSupport.texts(recorder.result));
        OCRItemRect first = recorder.result.getWords().get(0).getBoundingBox();
        OCRItemRect second = recorder.result.getWords().get(1).getBoundingBox();
        assertTrue(first.getWidth() > 200 && first.getHeight() > 10);
        // The second line's box must start below the first one's bottom edge: with the first at y
        // 40 and height 30, the second's y has to exceed 70.
        assertTrue(second.getY() > first.getY() + first.getHeight());
    }

    @Test
    public void youDaoRecognizePassesTheServiceCodesOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = OcrTestSupport.twoLines().getPath();
        // With a wrong secret saved, the test expects the service's code 202 to come through as
        // the error code.
        OcrTestSupport.saveYouDaoKeys(context, OcrStandIn.YOUDAO_APP_KEY, "wrong-secret");
        assertEquals(202, recognize(new YouDaoOCRRecognize(context), request(14, path)).errorCode);
        OcrTestSupport.saveYouDaoKeys(context, OcrStandIn.YOUDAO_APP_KEY, OcrStandIn.YOUDAO_SECRET);
        // The picture from OcrTestSupport.picture() must end in an error for session 15 with code
        // 9000, not in a result.
        OcrTestSupport.Recorder blank = recognize(new YouDaoOCRRecognize(context), request(15, OcrTestSupport.picture().getPath()));
        assertEquals(15, blank.errorSession);
        assertEquals(9000, blank.errorCode);
    }

    /**
     * Flattens the reply into its lines' texts in the order the reply lists them: region by
     * region, then each region's lines.
     */
    private static List<String> lines(YouDaoOcrResult result) {
        List<String> lines = new ArrayList<>();
        for (YouDaoOcrRegion region : result.getResult().getRegions()) {
            region.getLines().forEach(line -> lines.add(line.getText()));
        }
        return lines;
    }

    @Test
    public void retrofitImplFormAndJsonCallsReadThePicture() throws Exception {
        List<String> log = OcrTestSupport.collectLog();
        File picture = OcrTestSupport.twoLines();
        // YouDaoOCRRequest takes img already in Base64 and signs it as given, so the picture is
        // encoded here first.
        String img = EncryptHelper.getBase64(Files.readAllBytes(picture.toPath()));
        YouDaoOCRRequest request = new YouDaoOCRRequest(OcrStandIn.YOUDAO_APP_KEY, img, "auto", OcrStandIn.YOUDAO_SECRET, "10012");
        // The form carries only the picture, app key, salt and sign; the secret enters solely
        // through the sign.
        Map<String, String> form = new HashMap<>();
        form.put("img", request.img);
        form.put("appKey", request.appKey);
        form.put("salt", request.salt);
        form.put("sign", request.sign);
        assertEquals(Arrays.asList(LINE_1, LINE_2), lines(RetrofitImpl.YDPictureRecognize(form).blockingFirst()));
        // The JSON call sends the whole request object and wraps the reply, so getBody() unwraps
        // it before the lines are read.
        assertEquals(Arrays.asList(LINE_1, LINE_2), lines(RetrofitImpl.YDPictureRecognize(request).blockingFirst().getBody()));
        // judgeType picks a MIME type from the file name, and a name it doesn't know falls back to
        // application/octet-stream.
        assertEquals("image/png", RetrofitImpl.judgeType(picture.getName()));
        assertEquals("application/octet-stream", RetrofitImpl.judgeType("picture.unknown"));
        // No logged message may contain the sign.
        assertTrue(log.stream().noneMatch(m -> m.contains(request.sign)));
    }
}
