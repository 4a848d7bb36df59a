/*
 * Open, empty base type that each action's parameter class can extend.
 */
package de.belmeza.cross.libtours.tourModels

open class NodeActionParams
