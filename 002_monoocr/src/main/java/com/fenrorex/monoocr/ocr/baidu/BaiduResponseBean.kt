package com.fenrorex.monoocr.ocr.baidu

/**
 * Baidu's general OCR reply: a words item per line; words_result is absent when Baidu answers
 * with an error code instead.
 */
data class BaiduResponseBean(
    var words_result: List<WordsResult>?
) {
    /**
     * One line of the reply; words holds that line's text.
     */
    data class WordsResult(var words: String)
}
