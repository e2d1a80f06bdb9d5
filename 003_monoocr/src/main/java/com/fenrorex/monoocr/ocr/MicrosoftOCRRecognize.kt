/*
 * Sends image bytes to a Microsoft picture-recognition endpoint and converts the returned regions,
 * lines and words into the shared OCRRespond model. recognize uses the request's imgData when it
 * is present. Otherwise it decodes the file at imagePath and re-encodes it as JPEG at quality 100.
 * The call is both subscribed and observed on the IO scheduler, so parsing and the callback run on
 * an IO thread. parseResult walks regions, lines and words, building text and rectangles at each
 * level, and then hands the response to mCallback. Only the latest subscription is held in
 * mDisposable, and cancle disposes it without looking at the session.
 */
package com.fenrorex.monoocr.ocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.fenrorex.logger.Logger
import com.fenrorex.monoocr.entity.MicrosoftOcrResult
import com.fenrorex.monoocr.http.HttpAPI
import com.fenrorex.universal.entity.ocr.OCRItemRect
import com.fenrorex.universal.entity.ocr.OCRItemText
import com.fenrorex.universal.entity.ocr.OCRLine
import com.fenrorex.universal.entity.ocr.OCRRegion
import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.entity.ocr.OCRRespond
import com.fenrorex.universal.entity.ocr.OCRWord
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.security.InvalidParameterException

class MicrosoftOCRRecognize : IOCRRecognizer {

    private var mCallback: IOCRCallback? = null
    /**
     * Holds the subscription of the most recently started request; each new request overwrites it
     * in onSubscribe.
     */
    private var mDisposable: Disposable? = null

    override fun callback(callback: IOCRCallback?) {
        mCallback = callback
    }

    override fun cancle(session: Int) {
        mDisposable?.dispose()
    }

    override fun recognize(body: OCRRequest) {
        // imgData takes priority when it is set; with no imgData and a null or empty imagePath,
        // InvalidParameterException is thrown to the caller before any network call.
        val data = when {
            body.imgData != null -> {
                body.imgData!!
            }
            body.imagePath.isNullOrEmpty() -> throw InvalidParameterException(
                    "Invalid ocr Microsoft recognizer imgPath = ${body.imagePath},imgData = ${body.imgData}")
            else -> {
                // Decoding and JPEG compression run on the calling thread.
                getFileByte(body.imagePath!!)
            }
        }

        // subscribeOn and observeOn both use IO, so parseResult and the listener run on an IO
        // thread rather than the main thread.
        HttpAPI.create().microsoftPictureRecognize(data).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(object : Observer<MicrosoftOcrResult> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
                mDisposable = d
            }

            override fun onNext(result: MicrosoftOcrResult) {
                try {
                    // Any exception thrown while parsing, such as a malformed bounding box string,
                    // is reported as 9004; transport failures use 1006 instead.
                    parseResult(result, body.session)
                } catch (e: Exception) {
                    Logger.e("[Error] microsoft ocr error: $e")
                    if (null != mCallback) {
                        mCallback!!.onError(body.session, 9004)
                    }
                }

            }

            override fun onError(e: Throwable) {
                Logger.e("[Error] microsoft ocr error: $e")
                if (null != mCallback) {
                    mCallback!!.onError(body.session, 1006)
                }
            }
        })

    }

    /**
     * Builds three views of one result: a flat list of line items in words, a region/line/word
     * tree in regions, and region text made by joining each line's text. For example, a region
     * with lines "ab cd" and "ef" gives the region text "ab cd\nef\n".
     */
    private fun parseResult(result: MicrosoftOcrResult, sessionId: Int) {
        val ocrItemList = ArrayList<OCRItemText>()
        val ocrRegions = ArrayList<OCRRegion>()
        val regions = result.regions
        // Chinese and Japanese put no space between words; other languages do.
        val spaced = result.language?.startsWith("zh") != true && result.language != "ja"
        for (i in regions.indices) {
            val ocrLines = ArrayList<OCRLine>()
            val lines = regions[i].lines
            val regionText = StringBuilder()
            for (j in lines.indices) {
                val wordsList = lines[j].words
                val lineText = StringBuilder()
                val ocrWords = ArrayList<OCRWord>()
                for (k in wordsList.indices) {
                    // Words are joined with a space where the language uses one, so "ab" and "cd"
                    // form the line "ab cd"; otherwise with no separator.
                    if (k > 0 && spaced) {
                        lineText.append(" ")
                    }
                    lineText.append(wordsList[k].text)
                    val ocrWord = OCRWord()
                    ocrWord.word = wordsList[k].text
                    ocrWord.lineRect = getOcrRect(wordsList[k].boundingBox)
                    ocrWords.add(ocrWord)
                }
                Logger.d("[Debug] microsoft ocr line text: $lineText")
                // The newline is appended after the debug log, so the text stored in OCRLine,
                // OCRItemText and the region all ends each line with "\n".
                lineText.append("\n")
                regionText.append(lineText.toString())
                val ocrLine = OCRLine()
                ocrLine.words = ocrWords
                ocrLine.lineRect = getOcrRect(lines[j].boundingBox)
                ocrLine.text = lineText.toString()
                ocrLines.add(ocrLine)

                val ocrItem = OCRItemText()
                ocrItem.text = lineText.toString()
                // The builder is emptied only after its text has been copied into ocrLine and
                // ocrItem.
                lineText.delete(0, lineText.length)
                ocrItem.boundingBox = getOcrRect(lines[j].boundingBox)
                ocrItemList.add(ocrItem)
            }
            val region = OCRRegion()
            region.lines = ocrLines
            region.regionRect = getOcrRect(regions[i].boundingBox)
            region.text = regionText.toString()
            ocrRegions.add(region)
            regionText.delete(0, regionText.length)
        }

        val response = OCRRespond()
        response.session = sessionId
        response.words = ocrItemList
        response.regions = ocrRegions
        response.orientation = result.orientation
        response.textAngle = result.textAngle.toInt()

        if (null != mCallback) {
            mCallback!!.onResult(response)
        }
    }

    private fun getStream(filePath: String): InputStream {
        val bitmap = BitmapFactory.decodeFile(filePath)
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return ByteArrayInputStream(baos.toByteArray())
    }

    /**
     * Whatever format the file holds, it is re-encoded as JPEG at quality 100 before it is sent.
     */
    private fun getFileByte(filePath: String): ByteArray {
        val bitmap = BitmapFactory.decodeFile(filePath)
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        return baos.toByteArray()
    }

    /**
     * Fields 0 and 1 of the comma-separated box become x and y, and width and height are field 2
     * minus field 0 and field 3 minus field 1. For example, "10,20,110,70" gives x 10, y 20, width
     * 100 and height 50.
     */
    private fun getOcrRect(boundingBox: String): OCRItemRect {
        val ocrBoundBox = OCRItemRect()
        ocrBoundBox.x = getBoundLeft(boundingBox)
        ocrBoundBox.y = getBoundTop(boundingBox)
        ocrBoundBox.width = getBoundWidth(boundingBox)
        ocrBoundBox.height = getBoundHeight(boundingBox)
        return ocrBoundBox
    }

    private fun getBoundLeft(boundBox: String) = getBoundBoxArray(boundBox)[0].toInt()

    private fun getBoundTop(boundBox: String) = getBoundBoxArray(boundBox)[1].toInt()

    private fun getBoundWidth(boundBox: String): Int {
        val left = getBoundBoxArray(boundBox)[0].toInt()
        val right = getBoundBoxArray(boundBox)[2].toInt()
        return right - left
    }

    private fun getBoundHeight(boundBox: String): Int {
        val top = getBoundBoxArray(boundBox)[1].toInt()
        val bottom = getBoundBoxArray(boundBox)[3].toInt()
        return bottom - top
    }

    /**
     * Trailing empty fields are dropped, so "1,2,3,4," still yields four fields. A box with fewer
     * than four fields, or with a field that is not an integer, throws, and onNext reports that as
     * 9004.
     */
    private fun getBoundBoxArray(boundBox: String) = boundBox.split(",").dropLastWhile { it.isEmpty() }.toTypedArray()

}
