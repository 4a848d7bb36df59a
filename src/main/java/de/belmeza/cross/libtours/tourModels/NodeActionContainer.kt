/*
 * Pairs one action with its parameters, which are null when the action has none.
 */
package de.belmeza.cross.libtours.tourModels

data class NodeActionContainer(val action: NodeAction, val params: NodeActionParams?)
