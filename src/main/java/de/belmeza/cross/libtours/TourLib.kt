/*
 * Process-wide holder, reached through shared(), for the host's storage, PNA processor,
 * notification and logger interfaces, plus a debug flag and a locale. The host calls init to
 * attach them. Configuration reads storage from here when it is first created, so init must come
 * before that. test() builds a summary of which interfaces are attached and can optionally log
 * through the logger.
 */
package de.belmeza.cross.libtours

import de.belmeza.cross.libtours.interfaces.ILogger
import de.belmeza.cross.libtours.interfaces.INotification
import de.belmeza.cross.libtours.interfaces.IPnaProcessor
import de.belmeza.cross.libtours.interfaces.IStorage

/**
 * this class contains settings and interfaces
 * @property storage
 * @property pnaProcessor
 * @property notification
 * @property logger
 * @property locale
 * => use init to create this object
 */
class TourLib {

    companion object {
        @Volatile
        private var instance: TourLib? = null

        fun shared(): TourLib {
            if (instance == null) {
                instance = TourLib()
            }
            return instance!!
        }
    }

    var storage: IStorage? = null

    var pnaProcessor: IPnaProcessor? = null

    var notification: INotification? = null

    var logger: ILogger? = null

    fun init(
        storage: IStorage,
        pnaProcessor: IPnaProcessor?,
        notification: INotification?,
        logger: ILogger?,
        locale: String?
    ) {
        this.storage = storage
        this.pnaProcessor = pnaProcessor
        this.notification = notification
        this.logger = logger
        this.locale = locale
    }

    private var isDebug = false

    fun setIsDebug(value: Boolean) {
        isDebug = value
    }

    fun getIsDebug(): Boolean {
        return isDebug
    }

    private var locale: String? = null

    /**
     * Returns the first two characters of the locale, so "en_US" gives "en". A null or empty
     * locale yields "de".
     */
    fun getLocale(): String {
        return if (locale.isNullOrEmpty()) {
            "de"
        } else {
            locale!!.substring(0, 2)
        }
    }

    private val TAG = "TourLib"

    // to test and see if the library was initialized correctly
    fun test(execute: Boolean): String {

        // Example with only storage and a logger set and locale "fr_FR": "tou-lib - storage
        // attached - logger attached - locale: fr".
        val msg = StringBuilder("tou-lib - ")

        if (storage != null) {
            msg.append("storage attached - ")
        }

        if (pnaProcessor != null) {
            msg.append("PNA processor attached - ")
        }

        if (notification != null) {
            msg.append("notification attached - ")
        }

        if (logger != null) {
            msg.append("logger attached - ")

            // A log entry is written only when a logger is attached and execute is true.
            if (execute) {
                logger!!.log(TAG, ILogger.LogLevel.info, "tour lib test")
            }
        }

        msg.append("locale: ${getLocale()}")

        return msg.toString()
    }
}
