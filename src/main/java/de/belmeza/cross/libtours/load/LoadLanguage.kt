/*
 * Picks one text from language entries for the device locale, falling back to the German entry,
 * and wraps it in Language.
 */
package de.belmeza.cross.libtours.load

import de.belmeza.cross.libtours.TourLib
import de.belmeza.cross.libtours.tourModels.Language
import de.belmeza.cross.libtours.tourModels.LanguageData

class LoadLanguage(data: ArrayList<LanguageData>) {
    val language: Language

    init {
        val langsDataFromJsonString = HashMap<String, String>()

        // A later entry with the same language code overwrites an earlier one, and a null text
        // becomes empty.
        data.forEach { langData ->
            langsDataFromJsonString[langData.l] = langData.t ?: ""
        }
        val defaultTxt = langsDataFromJsonString["de"] ?: ""
        val dev = TourLib.shared()
        val lang = dev.getLocale()
        var dataText = langsDataFromJsonString[lang] ?: ""
        if (dataText.length == 0) dataText = defaultTxt

        language = Language(dataText, lang, defaultTxt)
    }
}
