/*
 * Parses a tour JSON string and wraps its non-empty formDrafts array in Forms; otherwise forms
 * stays null.
 */
package de.belmeza.cross.libtours.load

import de.belmeza.cross.libtours.tourModels.Forms
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class LoadForms(tourJson: String) {
    var forms: Forms? = null

    init {
        if (tourJson.isNotEmpty()) {
            // Throws when the string is not valid JSON or not an object.
            val list = Json.parseToJsonElement(tourJson).jsonObject["formDrafts"]?.jsonArray
            if (!list.isNullOrEmpty()) {
                forms = Forms(list)
            }
        }
    }
}
