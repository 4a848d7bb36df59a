/*
 * Exception subclass with an empty constructor, so it carries no message or cause.
 */
package de.belmeza.cross.libtours.Pnas

class TourNotFoundException() : Exception()
