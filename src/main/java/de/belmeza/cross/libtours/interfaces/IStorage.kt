/*
 * Storage contract for raw strings. It stores configs and tour states by store type, and stores
 * per-tour JSON with progress data tagged by a Progress value. It also offers tour queries by
 * selection and cleanup of forms and tours.
 */
package de.belmeza.cross.libtours.interfaces

interface IStorage {
    /**
     * Each constant carries its own name as its value, giving a string form for storage.
     */
    enum class Progress(val value: String) {
        to_be_deleted("to_be_deleted"),
        created("created"),
        neu("neu"),
        read("read"),
        custom("custom"),
        active("active"),
        canceled("canceled"),
        completed("completed"),
        final_state_sent("final_state_sent")
    }

    enum class WhichTours {
        neu, all, active, completed, completed_without_final
    }

    enum class StoreType {
        configs, tour_states
    }

    /**
     * Emptiness is judged by the tours list only, whatever progressData holds.
     */
    data class ToursData(val tours: List<String>, val progressData: List<String>) {
        fun isEmpty() = tours.isEmpty()
    }

    fun store(data: String, type: StoreType)
    fun getData(type: StoreType): String

    fun store(tourId: Long, tour: String?, progressData: String?, progress: Progress)
    fun getTour(tourId: Long): ToursData
    fun getTours(which: WhichTours): ToursData

    fun removeDangledForms(sourceIDs: List<Long>)
    fun getSourceIdsFromOpenPnfs(): List<Long>
    fun getOpenIdsFromPna663(): List<Long>
    fun deleteTourAndProgressById(id: Long, ids: List<Long>)

    fun deleteAll()
}
