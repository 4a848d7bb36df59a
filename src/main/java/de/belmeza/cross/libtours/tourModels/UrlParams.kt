package de.belmeza.cross.libtours.tourModels

/**
 * A specialized class that extends [NodeActionParams] to hold a URL parameter.
 *
 * @property url The target URL as a string.
 */
class UrlParams(val url:String) : NodeActionParams()
