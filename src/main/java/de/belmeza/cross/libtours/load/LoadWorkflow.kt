/*
 * Turns a workflow JSON string into a Workflow model. The links are read first and grouped by the
 * id of the node they start from. Then each node becomes a TourState chosen by its type:
 * state-like nodes go through CreateTourStateWithActions, condition nodes through
 * CreateTourStateWithCondition, and the four system node types fill single slots. Each action
 * inside a node is built by CreateActionContainer, which dispatches on the action name and looks
 * up forms by name in the supplied Forms. The nested serializable classes describe the raw JSON
 * shape, and decode or lookup failures are thrown out of the constructor, so a caller gets either
 * a full workflow or an exception.
 */
package de.belmeza.cross.libtours.load

import de.belmeza.cross.libtours.interfaces.IGui
import de.belmeza.cross.libtours.tourModels.Forms
import de.belmeza.cross.libtours.tourModels.Language
import de.belmeza.cross.libtours.tourModels.LanguageData
import de.belmeza.cross.libtours.tourModels.NavigationParams
import de.belmeza.cross.libtours.tourModels.NodeAction
import de.belmeza.cross.libtours.tourModels.NodeActionContainer
import de.belmeza.cross.libtours.tourModels.OpenFormParams
import de.belmeza.cross.libtours.tourModels.PnaParams
import de.belmeza.cross.libtours.tourModels.PortalInfoParams
import de.belmeza.cross.libtours.tourModels.ProgressData
import de.belmeza.cross.libtours.tourModels.ShowMessageParams
import de.belmeza.cross.libtours.tourModels.TourState
import de.belmeza.cross.libtours.tourModels.TourStateAction
import de.belmeza.cross.libtours.tourModels.UrlParams
import de.belmeza.cross.libtours.tourModels.Workflow

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonNames
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class LoadWorkflow(workflowJson: String, forms: Forms?) {
    private val TAG = "LoadWorkflow"

    /**
     * Assigned once at the end of init, so it is complete whenever the constructor returns
     * normally.
     */
    val workflow: Workflow

    init {
        // The default Json instance is used, so a key the load classes don't declare makes
        // decoding throw instead of being skipped.
        val workflowLoadData = Json.decodeFromString<WorkflowLoadData>(workflowJson)

        // Holds only the state and condition nodes, keyed by node id; a later node with the same
        // id replaces the earlier one.
        val tourStates   = HashMap<Int, TourState>()
        // Maps a from-node id to its outgoing links in JSON order; duplicate links are all kept.
        val actionsLinks = HashMap<Int, ArrayList<Workflow.Link>>()

        workflowLoadData.links.forEach { l ->
            // wrap the raw link type into a JSON object so the enum serializer (with its JsonNames) parses it
            val linkTypeData = Json.decodeFromString<LinkTypeLoadData>("{\"l\": \"${l.type}\"}")
            // Open ends fall back to fixed step values, e.g. {from: null, to: 7} becomes
            // Link(start.value, 7, sort, type).
            val link = Workflow.Link(l.from ?: Workflow.Link.Steps.start.value,
                                     l.to   ?: Workflow.Link.Steps.end.value,
                                     l.sort, linkTypeData.l)

            // The list for a node is created when its first link appears, so the add below never
            // hits a missing key.
            if (!actionsLinks.keys.contains(link.from))
                actionsLinks[link.from] = arrayListOf()

            actionsLinks[link.from]?.add(link)
        }

        // System nodes are kept apart from tourStates; if several nodes share a system type the
        // last one wins, and an absent type stays null in the Workflow.
        var receivedState:   TourState? = null
        var readState:       TourState? = null
        var deletedState:    TourState? = null
        var navStartedState: TourState? = null

        // Nodes are handled in JSON order, and no lookup depends on another node, so order only
        // matters for duplicate ids and types.
        workflowLoadData.nodes.forEach {
            when (it.type) {
                // State and constant_state are built identically here; CreateTourStateWithActions
                // decides between a set_state and a trigger_state default action from node.type.
                NodeLoadData.Type.state -> {
                    val stateLoadData = CreateTourStateWithActions(it, forms, actionsLinks)
                    tourStates[stateLoadData.tourState.id] = stateLoadData.tourState
                }
                NodeLoadData.Type.constant_state -> {
                    val stateLoadData = CreateTourStateWithActions(it, forms, actionsLinks)
                    tourStates[stateLoadData.tourState.id] = stateLoadData.tourState
                }
                NodeLoadData.Type.sys_received -> {
                    receivedState = CreateTourStateWithActions(it, forms, actionsLinks).tourState
                }
                NodeLoadData.Type.condition -> {
                    val conditionLoadData = CreateTourStateWithCondition(it, forms)
                    tourStates[conditionLoadData.tourState.id] = conditionLoadData.tourState
                }
                NodeLoadData.Type.sys_read -> {
                    readState = CreateTourStateWithActions(it, forms, actionsLinks).tourState
                }
                NodeLoadData.Type.sys_deleted -> {
                    deletedState = CreateTourStateWithActions(it, forms, actionsLinks).tourState
                }
                NodeLoadData.Type.sys_nav_started -> {
                    navStartedState = CreateTourStateWithActions(it, forms, actionsLinks).tourState
                }
            }
        }

        // The arguments are positional, so their order must match the Workflow constructor: id,
        // mode, states, links, then the received, read, deleted and navigation-started system
        // states.
        workflow = Workflow(
            workflowLoadData.id,
            workflowLoadData.mode,
            tourStates,
            actionsLinks,
            receivedState,
            readState,
            deletedState,
            navStartedState
        )
    }

    /**
     * Builds the TourState for a condition node, with the condition type paired with NOT_PROCESSED
     * and separate action maps for success and failure.
     */
    class CreateTourStateWithCondition(node: NodeLoadData, forms: Forms?) {
        val tourState: TourState

        init {
            // The params object is turned back into text and decoded, so a missing or unknown
            // condition type throws here.
            val paramsConditionLoadData = Json.decodeFromString<ParamsConditionLoadData>(node.params.toString())

            // The when covers every Condition.Type, so a new constant makes this fail to compile
            // until a title is chosen; only trailer_check gets a fixed text.
            val title = when (paramsConditionLoadData.condition.type) {
                Condition.Type.all_children_done      -> ""
                Condition.Type.trailer_check          -> "Bedingung: Trailer-Check"
                Condition.Type.destination_has_trailer-> ""
            }

            // The arrays are read from the raw params; a missing key gives an empty list, while a
            // value that is not an array makes jsonArray throw.
            val actionsSuccess = node.params["actionsSuccess"]?.jsonArray ?: arrayListOf()
            val actionsFail    = node.params["actionsFail"]?.jsonArray ?: arrayListOf()

            // No ParamsStateLoadData is passed, so a set_state action here gets an empty language
            // list, aid 0 and a null ident.
            val actionsSuccessMap = createActionMap(actionsSuccess, forms)
            val actionsFailMap    = createActionMap(actionsFail, forms)

            // The actions slot is null and the condition pair plus both maps are set, the reverse
            // of the layout CreateTourStateWithActions uses; the numeric field is 0 here against
            // -1 there.
            tourState = TourState(node.id,
                                  null,
                                  Pair(paramsConditionLoadData.condition.type, ProgressData.ConditionState.NOT_PROCESSED),
                                  actionsSuccessMap,
                                  actionsFailMap,
                                  title,
                                  0,
                                  0L,
                                  IGui.ElementLevel.none)
        }

        /**
         * Keys are NodeAction values, so two actions of one kind keep only the later one; e.g. two
         * show_msg entries leave just the second.
         */
        private fun createActionMap(jsonActions: List<JsonElement>, forms: Forms?): MutableMap<NodeAction, NodeActionContainer> =
            mutableMapOf<NodeAction, NodeActionContainer>().apply {
                jsonActions.forEach { action ->
                    val container = CreateActionContainer(action.jsonObject, forms, null)
                    this[container.actionContainer.action] = container.actionContainer
                }
            }
    }

    /**
     * Builds the TourState for state, constant_state and the four system node types from their
     * action list and language data.
     */
    class CreateTourStateWithActions(node: NodeLoadData, forms: Forms?, links: Map<Int, ArrayList<Workflow.Link>>) {
        val tourState: TourState

        init {
            // All five fields of ParamsStateLoadData must be present; l, ident and aid may be JSON
            // null but cannot be left out.
            val paramsStateLoadData = Json.decodeFromString<ParamsStateLoadData>(node.params.toString())
            val actions = mutableMapOf<NodeAction, NodeActionContainer>()

            // The decoded params go with every action so that a set_state action can take its
            // language, aid and ident from the node.
            paramsStateLoadData.actions.forEach { a ->
                val actionContainer: NodeActionContainer = CreateActionContainer(a, forms, paramsStateLoadData).actionContainer
                actions[actionContainer.action]          = actionContainer
            }

            // Only state and constant_state nodes without an explicit set_state get a default
            // action; system nodes keep just their listed actions.
            if (!actions.containsKey(NodeAction.set_state) && (node.type == NodeLoadData.Type.state || node.type == NodeLoadData.Type.constant_state)) {
                // A null aid becomes 0 and the action is nothing, so the default only carries the
                // node's identity and language.
                val params = PortalInfoParams(
                    action    = TourStateAction.nothing,
                    ident     = paramsStateLoadData.ident,
                    aid       = paramsStateLoadData.aid ?: 0,
                    language  = LoadLanguage(paramsStateLoadData.s).language
                )

                val actionContainer = if (node.type == NodeLoadData.Type.constant_state) NodeActionContainer(NodeAction.trigger_state, params)
                                      else NodeActionContainer(NodeAction.set_state, params)

                // For a constant_state node the key is trigger_state, so an explicit trigger_state
                // from the JSON is kept rather than replaced by this default.
                if (!actions.containsKey(actionContainer.action))
                    actions[actionContainer.action] = actionContainer
            }

            // Actions go in the second slot and the three condition slots stay null; the title is
            // the one LoadLanguage picks from the node's languages.
            tourState = TourState(node.id,
                                  actions,
                                  null,
                                  null,
                                  null,
                                  LoadLanguage(paramsStateLoadData.s).language.title,
                                  -1,
                                  0L,
                                  IGui.ElementLevel.none)
        }
    }

    /**
     * Turns one JSON action object into a NodeActionContainer; params is null when called for
     * condition actions.
     */
    class CreateActionContainer(action: JsonObject, forms: Forms?, params: ParamsStateLoadData?) {
        val actionContainer: NodeActionContainer

        init {
            // toString yields the JSON text with quotes, which are stripped; an unknown name makes
            // the enum decode throw before the when below.
            val actionName: String = action["a"].toString().removeSurrounding("\"")
            val actionLoadData     = Json.decodeFromString<ActionLoadData>("{\"a\": \"$actionName\"}")
            val languages          = params?.s ?: arrayListOf()

            actionContainer = when (actionLoadData.a) {
                NodeAction.send_pna                  -> createPnaActionContainer(action)
                NodeAction.open_form                 -> createOpenFormActionContainer(action, forms)
                NodeAction.open_url                  -> createUrlActionContainer(action)
                // The coordinates are always 0.0, 0.0; nothing is read from the action's JSON.
                NodeAction.start_navigation          -> {NodeActionContainer(NodeAction.start_navigation, NavigationParams(0.0,0.0))}
                NodeAction.show_msg                  -> {NodeActionContainer(NodeAction.show_msg, createShowMessageActionContainer(action))}
                NodeAction.set_state                 -> {createPortalInfoParams(action, LoadLanguage(languages).language, params?.aid ?: 0, params?.ident)}
                // These two kinds need a "p" object; if it is missing the !! throws a
                // NullPointerException.
                NodeAction.trigger_state             -> {createPortalInfoParams(action["p"]!!, NodeAction.trigger_state)}
                NodeAction.correct_trailer_check     -> createCorrectTrailerCheckContainer(action, forms)
                NodeAction.delete_open_childs        -> createPortalInfoParams(action["p"]!!, NodeAction.delete_open_childs)
                NodeAction.go_to_child               -> NodeActionContainer(NodeAction.go_to_child, null)
                else                                 ->  throw Exception("CreateActionContainer - action not found $actionLoadData.a")
            }
        }

        /**
         * Decodes the same "a" string as a TourStateAction, so that enum must also accept the
         * action's name; the result is always filed under set_state.
         */
        private fun createPortalInfoParams(action: JsonObject, language: Language, aid: Int, ident: String?): NodeActionContainer {
            val actionName: String    = action["a"].toString().removeSurrounding("\"")
            val actionParamLoadData   = Json.decodeFromString<SetActionParamLoadData>("{\"a\": \"$actionName\"}")

            return NodeActionContainer(NodeAction.set_state, PortalInfoParams(actionParamLoadData.a, ident, aid, language))
        }

        /**
         * Expects "p" to hold a "status" object with aid, ident and label; the label fills both
         * text fields of the Language, with "de" between them.
         */
        private fun createPortalInfoParams(json: JsonElement, nodeAction: NodeAction): NodeActionContainer {
            val triggerParamsLoadData = Json.decodeFromString<TriggerParamsLoadData>(json.jsonObject["status"].toString())

            return NodeActionContainer(nodeAction, PortalInfoParams(
                TourStateAction.nothing,
                triggerParamsLoadData.ident,
                triggerParamsLoadData.aid,
                Language(triggerParamsLoadData.label,"de", triggerParamsLoadData.label)
            ))
        }

        /**
         * The "p" JSON text, with any outer quotes removed, must decode to pna, data and gps.
         */
        private fun createPnaActionContainer(action: JsonObject): NodeActionContainer {
            val payload        = action["p"].toString().removeSurrounding("\"")
            val pnaLoadData    = Json.decodeFromString<LoadPna>(payload)
            val pnaData        = ArrayList<Any>()

            // Values are appended in array order; "index" must parse as an integer or toInt
            // throws, but it does not move the value.
            pnaLoadData.data.forEach { data ->
                val index = data["index"].toString().removeSurrounding("\"").toInt()
                val type  = data["type"].toString().removeSurrounding("\"")
                val value = data["value"]
                // E.g. {type: "int", value: 5} adds 5 and {type: "boolean", value: "TRUE"} adds
                // true; any other text gives false, and an unknown type yields null and is
                // dropped.
                val obj   = when (type) {
                    "string"  -> (value as? JsonPrimitive)?.content ?: value.toString()
                    "int"     -> value.toString().toInt()
                    "long"    -> value.toString().toLong()
                    "boolean" -> value.toString().toBoolean()
                    else -> null
                }
                if (obj != null) pnaData.add(obj)
            }

            return NodeActionContainer(NodeAction.send_pna,  PnaParams(pnaLoadData.pna, pnaData, pnaLoadData.gps))
        }

        /**
         * Throws when forms is null or no form matches the name, so an open_form action cannot
         * exist without its form.
         */
        private fun createOpenFormActionContainer(action: JsonObject, forms: Forms?): NodeActionContainer {
            val payload         = action["p"].toString().removeSurrounding("\"")
            val json            = Json.decodeFromString<JsonElement>(payload)
            val formName        = json.jsonObject["form"].toString()

            forms?.formByName?.get(formName)?.let {
                return NodeActionContainer(NodeAction.open_form, OpenFormParams(it, 0L, IGui.ElementLevel.none))
            } ?: throw Exception("createOpenFormActionContainer() - form not found - json: $payload")
        }

        private fun createCorrectTrailerCheckContainer(action: JsonObject, forms: Forms?): NodeActionContainer {
            val payload         = action["p"].toString().removeSurrounding("\"")
            val json            = Json.decodeFromString<JsonElement>(payload)
            val formName        = json.jsonObject["form"].toString()

            // JsonObject.get returns null for a missing key, and both that and a JSON null print
            // as "null", so either case gives a container without params.
            if (formName == "null")
                return NodeActionContainer(NodeAction.correct_trailer_check, null)

            forms?.formByName?.get(formName)?.let {
                return NodeActionContainer(NodeAction.correct_trailer_check, OpenFormParams(it, 0L, IGui.ElementLevel.none))
            } ?: throw Exception("createOpenFormActionContainer() - form not found - json: $payload")
        }

        /**
         * A missing "url" key produces the text "null" as the URL.
         */
        private fun createUrlActionContainer(action: JsonObject): NodeActionContainer {
            val payload         = action["p"].toString().removeSurrounding("\"")
            val json            = Json.decodeFromString<JsonElement>(payload)
            val url             = json.jsonObject["url"].toString().removeSurrounding("\"")
            return NodeActionContainer(NodeAction.open_url, UrlParams(url))
        }

        /**
         * The headline falls back to "null" when missing, but content is required: !! throws if
         * absent and jsonPrimitive throws if it is not a primitive.
         */
        private fun createShowMessageActionContainer(action: JsonObject): ShowMessageParams {
            val payload         = action["p"].toString().removeSurrounding("\"")
            val json            = Json.decodeFromString<JsonElement>(payload)
            val headline        = json.jsonObject["headline"].toString().removeSurrounding("\"")
            val content         = json.jsonObject["content"]!!.jsonPrimitive.content.removeSurrounding("\"")
            return ShowMessageParams(headline, content)
        }
    }

    @Serializable
    data class TriggerParamsLoadData(val aid: Int, val ident: String, val label: String)

    /**
     * CreateTourStateWithCondition reads only condition from this class; the action arrays are
     * taken from the raw params.
     */
    @Serializable
    data class ParamsConditionLoadData(val condition: Condition, val actionsFail: JsonArray? = null, val actionsSuccess: JsonArray? = null)

    @Serializable
    data class ParamsStateLoadData(
            val l: String?,
            val ident: String?,
            val aid: Int?,
            val actions: ArrayList<JsonObject>,
            val s: ArrayList<LanguageData>,
    )

    /**
     * Wrapping the link type in an object lets the enum go through Json, so its alternative names
     * are accepted.
     */
    @Serializable
    data class LinkTypeLoadData(val l: Workflow.Link.Type)

    /**
     * Same wrapper idea as LinkTypeLoadData, used to turn an action name string into a NodeAction.
     */
    @Serializable
    data class ActionLoadData(val a: NodeAction)

    @Serializable
    data class SetActionParamLoadData(val a: TourStateAction)

    @Serializable
    data class LoadPna(val pna:Int, val data: ArrayList<JsonObject>, val gps: Boolean)

    /**
     * A null from or to marks an open end that LoadWorkflow fills with the start or end step; type
     * stays a string until it is wrapped and decoded.
     */
    @Serializable
    data class LinkLoadData(val from: Int?, val to: Int?, val sort: Int, val type: String)

    @Serializable
    data class WorkflowLoadData(val mode: Workflow.Mode, val id: Int, val links: ArrayList<LinkLoadData>, val nodes: ArrayList<NodeLoadData>)

    @Serializable
    data class NodeLoadData(val id: Int, val type: Type, val params: JsonObject) {
        /**
         * Each value selects one branch of the node loop in init, which has a branch for all
         * seven.
         */
        enum class Type {
                                       @JsonNames("CONSTANT_STATE")  constant_state,
                                       @JsonNames("STATE")           state,
                                       @JsonNames("SYS_RECEIVED")    sys_received,
                                       @JsonNames("CONDITION")       condition,
                                       @JsonNames("SYS_READ")        sys_read,
                                       @JsonNames("SYS_DELETED")     sys_deleted,
                                       @JsonNames("SYS_NAV_STARTED") sys_nav_started
        }
    }

    /**
     * Only type is read by the shown code; it selects the condition state's title and is kept in
     * the TourState's progress pair.
     */
    @Serializable
    data class Condition(val type: Type, val params: JsonObject?) {
        @Serializable
        enum class Type {
            @JsonNames("ALL_CHILDREN_DONE")     all_children_done,
            @JsonNames("TRAILER_CHECK")         trailer_check,
            @JsonNames("DESTINATION_HAS_TRAILER") destination_has_trailer
        }
    }

}
