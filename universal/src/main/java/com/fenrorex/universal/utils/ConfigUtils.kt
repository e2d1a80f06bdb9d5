package com.fenrorex.universal.utils

import android.content.Context
import com.fenrorex.universal.gson.GsonFactory

/**
 * The service keys that the app saved for a service type (YouDao is 5): JSON such as
 * {"ocr":{"appid":"..","key":".."}} saved with PrefsUtil under [prefsName] of that type.
 */
object ConfigUtils {

    fun prefsName(type: Int) = "service_key_$type"

    fun getKey(context: Context, type: Int): ServiceKey? {
        val json = PrefsUtil.getPrefs(context, prefsName(type), "")
        // No saved keys gives null before any parsing; type 5 reads "service_key_5".
        return if (json.isNullOrEmpty()) null else GsonFactory.getGson().fromJson(json, ServiceKey::class.java)
    }

    /**
     * ocr stays null when the saved JSON has no "ocr" object.
     */
    class ServiceKey(val ocr: OcrKey?)

    class OcrKey(val appid: String?, val key: String?)
}
