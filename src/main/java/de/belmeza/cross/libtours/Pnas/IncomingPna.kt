/*
 * Routes an incoming PNA by its number to a handler class. Each handler gets the shared library's
 * logger and reply processor, and some also get storage and notification. itsMyOwn answers whether
 * a number is one of those routed here.
 */
package de.belmeza.cross.libtours.Pnas

import de.belmeza.cross.libtours.TourLib

private const val TAG = "IncomingPna"

class IncomingPna {

    companion object {
        @Throws(Exception::class)
        fun process (number: Int, values: List<String>): Boolean {
            // Storage is required for every number, so even handlers that don't take it fail with
            // this exception when no storage is set.
            val store = TourLib.shared().storage ?: throw Exception("no store found")
            val library: TourLib = TourLib.shared()

            return when (number) {
                    134 -> Pna134().process(values, library.logger, library.pnaProcessor )
                    142 -> Pna142().process(values, library.logger, library.pnaProcessor)
                    144 -> Pna144().process(values, library.logger, library.pnaProcessor)
                    146 -> Pna146().process(values, library.logger, library.pnaProcessor)
                    603 -> Pna603().process(values, store, library.logger, library.notification, library.pnaProcessor)
                    620 -> Pna620().process(values, library.logger, library.notification, library.pnaProcessor, store)
                    624 -> Pna624().process(values, library.logger, library.notification, library.pnaProcessor, store)
                    // 625 gets the nullable storage reference rather than the checked store.
                    625 -> Pna625().process(values, library.logger, library.storage, library.pnaProcessor, library.notification)
                    676 -> Pna676().process(values, store, library.logger, library.notification, library.pnaProcessor)

                else -> false
            }
        }


        /**
         * Lists the same nine numbers as the when in process, so both must change together.
         */
        fun itsMyOwn(pna: PnaNumber): Boolean {
            return (pna == 134 || pna == 144 || pna == 142 || pna == 146 || pna == 603 || pna == 620 || pna == 624 || pna == 625 || pna == 676)
        }

    }
}
