package com.fenrorex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenrorex.universal.entity.ocr.OCRItemText;
import com.fenrorex.universal.entity.ocr.OCRRequest;
import com.fenrorex.universal.entity.ocr.OCRRespond;
import com.fenrorex.universal.ocr.IOCRCallback;
import com.fenrorex.universal.ocr.IOCRRecognizer;
import com.fenrorex.universal.utils.ConfigUtils;
import com.fenrorex.universal.utils.PrefsUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * What the parts' tests share: the stand-in's start, pictures of known text, saved YouDao keys and
 * a callback that waits.
 */
public final class OcrTestSupport {
    public static final String LINE_1 = "HELLO OCR WORLD";
    public static final String LINE_2 = "SECOND LINE HERE";

    private OcrTestSupport() {
    }

    public static void startStandIn() throws IOException {
        OcrStandIn.start();
    }

    /** A PNG of the given lines in black on white; no lines gives a blank picture. */
    public static File picture(String... lines) throws IOException {
        BufferedImage image = new BufferedImage(640, 80 + 80 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, 36));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 30, 70 + 80 * i);
        }
        g.dispose();
        File file = File.createTempFile("ocr-picture", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    public static File twoLines() throws IOException {
        return picture(LINE_1, LINE_2);
    }

    /** A file named like a picture that holds text, which no OCR service can read. */
    public static File notAPicture() throws IOException {
        File file = File.createTempFile("not-a-picture", ".png");
        file.deleteOnExit();
        Files.write(file.toPath(), "not a picture".getBytes());
        return file;
    }

    public static void saveYouDaoKeys(Context context, String appKey, String secret) {
        PrefsUtil.setPrefs(context, ConfigUtils.INSTANCE.prefsName(5),
                "{\"ocr\":{\"appid\":\"" + appKey + "\",\"key\":\"" + secret + "\"}}");
    }

    /** A request for the picture at path, its language detected. */
    public static OCRRequest request(int session, String path) {
        OCRRequest request = new OCRRequest();
        request.setSession(session);
        request.setImagePath(path);
        request.getConfig().setLanguage("auto");
        return request;
    }

    /** Recognizes the request as an app does and waits for its callback. */
    public static Recorder recognize(IOCRRecognizer recognizer, OCRRequest request) throws InterruptedException {
        Recorder recorder = new Recorder();
        recognizer.callback(recorder);
        recognizer.recognize(request);
        if (!recorder.await(20000)) {
            throw new AssertionError("no callback within 20 s");
        }
        return recorder;
    }

    /** Every java.util.logging message from now on, OkHttp's log among them. */
    public static List<String> collectLog() {
        List<String> messages = new CopyOnWriteArrayList<>();
        Logger.getLogger("").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }

    /** The items' texts without their trailing newlines. */
    public static List<String> texts(OCRRespond respond) {
        List<String> texts = new ArrayList<>();
        for (OCRItemText item : respond.getWords()) {
            texts.add(item.getText().trim());
        }
        return texts;
    }

    /** A callback that records what arrived, and on which thread. */
    public static class Recorder implements IOCRCallback {
        public volatile OCRRespond result;
        public volatile int errorSession = -1;
        public volatile int errorCode;
        public volatile boolean onMainThread;
        private volatile boolean done;

        @Override
        public void onResult(OCRRespond respond) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            result = respond;
            done = true;
        }

        @Override
        public void onError(int session, int code) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            errorSession = session;
            errorCode = code;
            done = true;
        }

        /** Idles the main looper until a callback arrives or the time is up; true when one did. */
        public boolean await(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return done;
        }
    }
}
