/*
 * Node action parameters carrying an action, an optional ident, an aid and a language.
 */
package de.belmeza.cross.libtours.tourModels

class PortalInfoParams(
    val action: TourStateAction,
    val ident: String?,
    val aid: Int,
    val language: Language
) : NodeActionParams()
