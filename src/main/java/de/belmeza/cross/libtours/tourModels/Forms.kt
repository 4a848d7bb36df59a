/*
 * Indexes the full JSON text of each form both by id and by name.
 */
package de.belmeza.cross.libtours.tourModels

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject

class Forms(formsArray: JsonArray) {
    val formById: MutableMap<Long, String> = HashMap()
    val formByName: MutableMap<String, String> = HashMap()

    init {
        formsArray.forEach {form ->
            val t = form.jsonObject

            // A missing or non-numeric id throws from the constructor, and a repeated id or name
            // keeps the later form.
            val id = t["id"].toString().toLong()
            val name = t["name"].toString()
            val json = t.toString()

            formById[id] = json
            formByName[name] = json
        }
    }
}
