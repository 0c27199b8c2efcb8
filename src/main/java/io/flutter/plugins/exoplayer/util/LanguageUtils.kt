/*
 * Resolves a language key to a Locale and writes it into a Context's resource configuration,
 * logging the requested value. Known keys map directly through LANGUAGES_LIST; any other key falls
 * back to the device default locale or to Chinese.
 */
package io.flutter.plugins.exoplayer.util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import java.util.HashMap
import java.util.Locale
import timber.log.Timber

/**
 * app의 언어를 설정하는 util 클래스
 */
object LanguageUtils {
  private const val ENGLISH: String = "en"
  private const val CHINESE: String = "ch"
  private const val TRADITIONAL_CHINESE: String = "zh_rTW"

  private val LANGUAGES_LIST: HashMap<String, Locale> = object : HashMap<String, Locale>(3) {
    init {
      put(ENGLISH, Locale.ENGLISH)
      put(CHINESE, Locale.CHINESE)
      put(TRADITIONAL_CHINESE, Locale.TRADITIONAL_CHINESE)
    }
  }

  /**
   * 获取当前系统语言
   */
  val locale: Locale =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Resources.getSystem().configuration.locales.get(0)
      else Resources.getSystem().configuration.locale

  /**
   * 改变应用语言
   */
  fun changeAppLanguage(context: Context, language: String?) {
    val resources: Resources = context.resources
    val configuration: Configuration = resources.configuration
    // Null or empty input becomes "zh", which is not a map key, so it always goes through the
    // fallback in getLocaleByLanguage.
    val languageKey: String? = if (TextUtils.isEmpty(language)) "zh" else language
    val sysLocale: Locale? = getLocaleByLanguage(languageKey!!)
    configuration.setLocale(sysLocale)
    // Pushes the changed configuration back into the Resources taken from the context, along with
    // its current display metrics.
    resources.updateConfiguration(configuration, resources.displayMetrics)
    Timber.d("设置的语言：%s", language)
  }

  private fun getLocaleByLanguage(language: String): Locale? {
    return if (isContainsKeyLanguage(language)) {
      LANGUAGES_LIST[language]
    } else {
      val defaultLocale: Locale = Locale.getDefault()
      // Returns the device default when its language matches the language of any mapped locale.
      // For example, default en_US matches ENGLISH's "en" and is returned whole, while fr_FR
      // matches none and reaches Locale.CHINESE.
      for (item: String in LANGUAGES_LIST.keys) {
        val locale: Locale? = LANGUAGES_LIST[item]
        if (TextUtils.equals(locale!!.language, defaultLocale.language)) {
          return defaultLocale
        }
      }
      Locale.CHINESE
    }
  }

  private fun isContainsKeyLanguage(language: String): Boolean {
    return LANGUAGES_LIST.containsKey(language)
  }
}
