/*
 * Lazily created singleton that loads Configs as JSON from the storage attached to TourLib, and
 * writes them back after each setter. TourLib.init must run before the first shared() call,
 * otherwise no storage is captured and settings live only in memory. Changing the sort mode stores
 * first, then reloads Tours and acquires from index 0. formatTemplate and titleFormatPreCompiled
 * are plain in-memory fields and are not written by store().
 */
package de.belmeza.cross.libtours

import de.belmeza.cross.libtours.interfaces.IStorage
import de.belmeza.cross.libtours.titleFormat.FormatConfig
import de.belmeza.cross.libtours.titleFormat.TitleFormatPreCompiled
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class Configuration {

    companion object {
        private var instance: Configuration? = null

        fun shared(): Configuration {
            if (instance == null) {
                instance = Configuration()
            }
            return instance!!
        }
    }

    private var storage: IStorage? = null

    private var configs: Configs

    init {
        // Any exception, whether from a missing storage, a throwing read or invalid JSON, falls
        // back to Configs.empty(). Storage is assigned before reading, so a decode failure still
        // leaves it set for later writes.
        configs = try {
            storage = TourLib.shared().storage ?: throw Exception()
            val data = storage!!.getData(IStorage.StoreType.configs)
            Json.decodeFromString<Configs>(data)
        } catch (e: Exception) {
            Configs.empty()
        }
    }

    fun get(): Configs {
        return configs
    }

    private fun store() {
        val data = Json.encodeToString(configs)
        if (storage != null) {
            storage!!.store(data, IStorage.StoreType.configs)
        }
    }

    /**
     * sort mode
     */
    fun setSortMode(mode: SortMode) {
        configs.sortMode = mode
        store()
        Tours.shared().reload()
        Tours.shared().acquire(0)
    }

    fun getSortMode(): SortMode {
        return configs.sortMode
    }

    fun setSortIsAllowed(value: Boolean) {
        configs.sortIsAllowed = value
        store()
    }

    /**
     * max number of tour lines to show
     */
    fun setLinesToShow(value: Int) {
        configs.linesToShow = value
        store()
    }

    /**
     * template for title format of a tour => see [TitleFormatPreCompiled]
     */
    var formatTemplate: FormatConfig? = null

    var titleFormatPreCompiled: TitleFormatPreCompiled? = null
}
