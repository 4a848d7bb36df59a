/*
 * Logging contract that takes a tag, one of four levels and a message.
 */
package de.belmeza.cross.libtours.interfaces

interface ILogger {
    enum class LogLevel { error, debug, info, verbose };
    fun log(tag: String, level: LogLevel, message: String);
}
