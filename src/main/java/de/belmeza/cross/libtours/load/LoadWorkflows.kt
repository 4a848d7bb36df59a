/*
 * Parses a tour's workflows array, builds each entry through LoadWorkflow with the shared forms,
 * and maps them by workflow id.
 */
package de.belmeza.cross.libtours.load

import de.belmeza.cross.libtours.tourModels.Forms
import de.belmeza.cross.libtours.tourModels.Workflow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class LoadWorkflows @Throws(Exception::class) constructor(tourJson: String, forms: Forms?) {
    val workflows: Map<Int, Workflow>
    init {
        val list = HashMap<Int, Workflow>()

        if (tourJson.isNotEmpty()) {
            Json.parseToJsonElement(tourJson).jsonObject["workflows"]?.jsonArray?.forEach {
                val workflowRaw = LoadWorkflow(it.toString(), forms).workflow
                // A repeated id replaces the earlier workflow; an empty string or missing array
                // yields an empty map.
                list[workflowRaw.id] = workflowRaw
            }

        }
        workflows = list
    }
}
