package de.belmeza.cross.libtours.Pnas

/**
 * Number of a PNA, as in field 4 of "PNA|..|..|..|603|..|*".
 */
typealias PnaNumber = Int
