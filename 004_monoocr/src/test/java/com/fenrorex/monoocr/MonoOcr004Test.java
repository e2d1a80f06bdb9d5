/*
 * Robolectric tests of MonoOCRRecognize: its results, its missing-file error and its cancelling. A
 * further test makes a direct YouDao JSON call through RetrofitImpl, with the request signed the
 * way OcrStandIn checks it.
 */
package com.fenrorex.monoocr;

import static com.fenrorex.stubs.OcrTestSupport.LINE_1;
import static com.fenrorex.stubs.OcrTestSupport.LINE_2;
import static com.fenrorex.stubs.OcrTestSupport.recognize;
import static com.fenrorex.stubs.OcrTestSupport.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrorex.monoocr.entity.YouDaoOcrRegion;
import com.fenrorex.monoocr.entity.YouDaoOcrResult;
import com.fenrorex.monoocr.http.RetrofitImpl;
import com.fenrorex.monoocr.ocr.MonoOCRRecognize;
import com.fenrorex.stubs.OcrStandIn;
import com.fenrorex.stubs.OcrTestSupport;
import com.fenrorex.universal.entity.http.BaseReply;
import com.google.gson.JsonObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonoOcr004Test {

    @BeforeClass
    public static void startStandIn() throws Exception {
        OcrTestSupport.startStandIn();
    }

    @Test
    public void monoRecognizeReadsTheLinesAndKeepsTheSession() throws Exception {
        OcrTestSupport.Recorder recorder = recognize(new MonoOCRRecognize(), request(41, OcrTestSupport.twoLines().getPath()));
        assertEquals(Arrays.asList(LINE_1, LINE_2), OcrTestSupport.texts(recorder.result));
        assertEquals(41, recorder.result.getSession());
        // Item 1's box must start lower than item 0's, so the items keep the picture's order from
        // top to bottom.
        assertTrue(recorder.result.getWords().get(1).getBoundingBox().getY()
                > recorder.result.getWords().get(0).getBoundingBox().getY());
    }

    @Test
    public void monoRecognizeOfAMissingFileIs9000() throws Exception {
        // No picture can be read from a path that does not exist, so the error must carry session
        // 42 and code 9000.
        OcrTestSupport.Recorder recorder = recognize(new MonoOCRRecognize(), request(42, "/no/such/picture.png"));
        assertEquals(42, recorder.errorSession);
        assertEquals(9000, recorder.errorCode);
    }

    @Test
    public void monoCancleDropsTheRequestInFlight() throws Exception {
        MonoOCRRecognize recognizer = new MonoOCRRecognize();
        OcrTestSupport.Recorder recorder = new OcrTestSupport.Recorder();
        recognizer.callback(recorder);
        recognizer.recognize(request(43, OcrTestSupport.twoLines().getPath()));
        // cancle() comes right after recognize() for the same session, so the reply still on its
        // way must be dropped. await(3000) returning false means that nothing reached the recorder
        // within 3 s.
        recognizer.cancle(43);
        assertFalse(recorder.await(3000));
    }

    /**
     * Builds the YouDao fields with the MD5 sign MD5(appKey + img + salt + secret). The request
     * has no signType field, so OcrStandIn.youdao() checks exactly this form.
     */
    private static String signedJson(String img) throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("img", img);
        json.addProperty("langType", "auto");
        json.addProperty("detectType", "10012");
        json.addProperty("imageType", "1");
        json.addProperty("appKey", OcrStandIn.YOUDAO_APP_KEY);
        json.addProperty("salt", "salt-1");
        json.addProperty("docType", "json");
        byte[] digest = MessageDigest.getInstance("MD5").digest(
                (OcrStandIn.YOUDAO_APP_KEY + img + "salt-1" + OcrStandIn.YOUDAO_SECRET).getBytes(StandardCharsets.UTF_8));
        // BigInteger(1, digest) reads the digest as a positive number, and %032x pads it back to
        // 32 hex digits. Without the padding, a digest starting with byte 0x0a would lose its
        // leading 0 and fail the check.
        json.addProperty("sign", String.format("%032x", new BigInteger(1, digest)));
        return json.toString();
    }

    @Test
    public void youDaoJsonCallReadsRegions() throws Exception {
        List<String> log = OcrTestSupport.collectLog();
        File picture = OcrTestSupport.twoLines();
        String img = Base64.getEncoder().encodeToString(Files.readAllBytes(picture.toPath()));
        // The YouDao result is read through getBody(), which matches OcrStandIn: it wraps its
        // reply as {"code":8000,"body":...} only when the request body is JSON.
        BaseReply<YouDaoOcrResult> reply =
                RetrofitImpl.YDPictureRecognize(signedJson(img)).blockingFirst();
        assertEquals("0", reply.getBody().getErrorCode());
        List<String> lines = new ArrayList<>();
        for (YouDaoOcrRegion region : reply.getBody().getResult().getRegions()) {
            region.getLines().forEach(line -> lines.add(line.getText()));
        }
        assertEquals(Arrays.asList(LINE_1, LINE_2), lines);
        // No captured log message may contain the first 40 characters of the Base64 picture, so
        // the call must not log the image it sends.
        assertTrue(log.stream().noneMatch(m -> m.contains(img.substring(0, 40))));
    }
}
