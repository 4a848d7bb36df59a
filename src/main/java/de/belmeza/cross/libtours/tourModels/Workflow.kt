/*
 * Holds a workflow's nodes and links keyed by node id and works out which states follow a
 * condition node for a given result.
 */
package de.belmeza.cross.libtours.tourModels

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A loaded workflow (see LoadWorkflow): its state and condition nodes by node id, its links by
 * source node id and the system states run on receive, read, delete and navigation start.
 */
data class Workflow(
    val id: Int,
    val mode: Mode,
    val tourStates: Map<Int, TourState>,
    val links: Map<Int, List<Link>>,
    val sysStateReceived: TourState?,
    val sysStateRead: TourState?,
    val sysStateDelete: TourState?,
    val sysNavStarted: TourState?
) {
    @Serializable
    enum class Mode {
        /**
         * JsonNames lets kotlinx serialization decode the upper-case names as well as the constant
         * names themselves.
         */
        @JsonNames("FREE")           free,
        @JsonNames("STRICT_ORDERED") strict_ordered
    }

    /**
     * A step from node from to node to; sort orders the states offered at one step.
     */
    data class Link(val from: Int, val to: Int, val sort: Int, val type: Type) {

        @Serializable
        enum class Type {
            /**
             * The link types are decoded the same way: "POSITIVE" and "positive" both give
             * positive.
             */
            @JsonNames("DEFAULT")  default,
            @JsonNames("POSITIVE") positive,
            @JsonNames("NEGATIVE") negative,
            @JsonNames("PENDING")  pending,
            @JsonNames("NONE")     none
        }

        /**
         * Steps without a node: start stands for a missing "from", end for a missing "to".
         */
        enum class Steps(val value: Int) {
            /**
             * These values are used in a link's from or to where no node is given.
             */
            start(-1),
            end(-2)
        }
    }

    /**
     * The states that follow a condition node on its result: the targets of its positive links
     * for true, of its negative links for false, in link sort order. Targets that are no state
     * of this workflow are left out.
     */
    fun getLinksAccordingConditionResult(result: Boolean, state: TourState): List<TourState> {
        val type = if (result) Link.Type.positive else Link.Type.negative

        // A node without links gives an empty list. sortedBy is stable, so links with equal sort
        // keep their list order. Example: positive links to 7 (sort 2) and 5 (sort 1) yield the
        // states 5 then 7, and either is dropped if tourStates lacks it.
        return (links[state.id] ?: listOf())
            .filter { it.type == type }
            .sortedBy { it.sort }
            .mapNotNull { tourStates[it.to] }
    }
}
