/*
 * Parses a JSON payload of tour states into a TourStates object that groups them into tour,
 * destination, shipment, additional and system lists. The constructor decodes the outer States
 * object, then decodes its tour and simple fields as JSON strings in their own right and reads
 * each one's "entries" array. Each entry is decoded into TourStateData and turned into a TourState
 * by createTourState. Parse errors are logged, and the lists built so far are still published in
 * states.
 */
package de.belmeza.cross.libtours.load

import de.belmeza.cross.libtours.Pnas.States
import de.belmeza.cross.libtours.TourLib
import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.tourModels.LanguageData
import de.belmeza.cross.libtours.tourModels.NodeAction
import de.belmeza.cross.libtours.tourModels.NodeActionContainer
import de.belmeza.cross.libtours.tourModels.PortalInfoParams
import de.belmeza.cross.libtours.tourModels.TourState
import de.belmeza.cross.libtours.tourModels.TourStateAction
import de.belmeza.cross.libtours.tourModels.TourStates
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonArray

class LoadTourStates(statesAsJson: String?)
{
    /**
     * One element of an "entries" array; t picks the target list through StateType, and s supplies
     * both the language params and the title.
     */
    @Serializable
    data class TourStateData(
        val id: Int,                            // 0
        val t: Int,                             // 1  -> 1,2,3 = Tour, Destination or Shipment
        val ident: String?,                     // 2  -> String
        val a: TourStateAction,                 // 3
        val aid: Int,                           // 4
        val s: ArrayList<LanguageData>          // 5
    )

    /**
     * Same role as TourStateData, but ident is non-null and adds sort, l and form.
     */
    @Serializable
    data class CustomTourStateData(
        val id: Int,                            // 0
        val aid: Int,                           // 1
        val sort: Int,                          // 2
        val l: String,                          // 3
        val a: TourStateAction,                 // 4
        val form: String,                       // 5
        val s: ArrayList<LanguageData>,         // 6
        val ident: String                       // 7
    )

    enum class StateType(val action: Int) 
    { 
        TOUR(1), 
        DESTINATION(2), 
        SHIPMENT(3);

        companion object
        {
            // Returns the entry whose code equals action, or null when none does, so 0 or 4 yield
            // null.
            fun from(action: Int): StateType? =
                entries.find { it.action == action }
        }
    }

    companion object 
    {
        // Builds a TourState whose action map holds exactly one entry, keyed by
        // NodeAction.set_state, carrying the state's action, ident, aid and language as params.
        fun createTourState(tourStateData: TourStateData): TourState
        {
            val params = PortalInfoParams(
                action 		= tourStateData.a,
                ident  		= tourStateData.ident,
                aid    		= tourStateData.aid,
                language 	= LoadLanguage(tourStateData.s).language
            )

            return TourState(
                tourStateData.id,
                hashMapOf(
                    (NodeActionContainer(
                        action = NodeAction.set_state,
                        params = params
                    )).let { it.action to it }
                ),
                null,
                null,
                null,
                LoadLanguage(tourStateData.s).language.title,
                -1,
                0L,
                IGui.ElementLevel.none
            )
        }

        // Produces the same shape as createTourState using only id, a, ident, aid and s; sort, l
        // and form do not reach the result.
        fun createCustomTourState(tourStateData: CustomTourStateData): TourState
        {
            val params = PortalInfoParams(
                action 		= tourStateData.a,
                ident  		= tourStateData.ident,
                aid    		= tourStateData.aid,
                language 	= LoadLanguage(tourStateData.s).language
            )

            return TourState(
                tourStateData.id,
                hashMapOf(
                    (NodeActionContainer(
                        action = NodeAction.set_state,
                        params = params
                    )).let { it.action to it }
                ),
                null,
                null,
                null,
                LoadLanguage(tourStateData.s).language.title,
                -1,
                0L,
                IGui.ElementLevel.none
            )
        }
    }

	private val TAG : String = "LoadTourStates"

	/**
	 * Assigned in the finally block, so it is set even when parsing throws.
	 */
	val states : TourStates
	
	init
    {
		val tourStates = ArrayList<TourState>()
		val destinationStates = ArrayList<TourState>()
		val shipmentStates = ArrayList<TourState>()
		val additionalStates = ArrayList<TourState>()
        val systemStates = ArrayList<TourState>()
		
		// Added before any parsing, so the system list always holds this delete state with id -1,
		// even for empty or invalid input.
		systemStates.add(
            createTourState(
                TourStateData(
                    id          = -1,
                    t           = 0,
                    ident       = "delete",
                    a           = TourStateAction.deleted,
                    aid         = 0,
                    s           = arrayListOf(LanguageData("de", "Löschen"))
                )
            )
        )
		
		try
		{
			// Null or empty input leaves every list except systemStates empty.
			if (!statesAsJson.isNullOrEmpty())
			{
				val start = Json.decodeFromString<States>(statesAsJson)

	            // start.tour is itself JSON text and is decoded a second time; the nullable
	            // serializer turns a literal null into a null object, which skips the block.
	            val jsonObject : JsonObject? = Json.decodeFromString<JsonObject?>(JsonObject.serializer().nullable, start.tour)

	            // A missing "entries" key skips the loop, but a non-array value throws and
	            // abandons all remaining parsing.
	            jsonObject?.get("entries")?.jsonArray?.let { entriesArray : JsonArray ->

	                for (entryElement in entriesArray)
	                {
	                    // With the default Json configuration an unknown key or missing field
	                    // throws here, which ends this loop and also skips the simple section.
	                    val stateObject = Json.decodeFromJsonElement<TourStateData>(entryElement)
	                    val createdState = createTourState(stateObject)

	                    // A state is always created but kept only for known codes; for example t =
	                    // 2 goes to destinationStates, while t = 0 is discarded.
	                    when (StateType.from(stateObject.t))
	                    {
	                        StateType.TOUR -> tourStates.add(createdState)
	                        StateType.DESTINATION -> destinationStates.add(createdState)
	                        StateType.SHIPMENT -> shipmentStates.add(createdState)
	                        else -> Unit
	                    }
	                }
	            }

	            val jsonObject2 : JsonObject? = Json.decodeFromString<JsonObject?>(JsonObject.serializer().nullable, start.simple)

	            jsonObject2?.get("entries")?.jsonArray?.let { entriesArray : JsonArray ->

	                for (entryElement in entriesArray)
	                {
	                    val stateObject = Json.decodeFromJsonElement<TourStateData>(entryElement)
	                    val createdState = createTourState(stateObject)

	                    // Entries from the simple section all land here regardless of their t
	                    // value.
	                    additionalStates.add(createdState)
	                }
	            }
			}
		}
		catch (e: Exception)
		{
			// Nothing is logged when the exception has no message or no logger is set.
			e.message?.let { TourLib.shared().logger?.log(TAG, ILogger.LogLevel.error, it) }
		}
		finally
		{
			// Lists hold whatever was added before any failure, so a partial parse still yields
			// states.
			states = TourStates(tourStates, destinationStates, shipmentStates, additionalStates, systemStates)
		}
	}
}
