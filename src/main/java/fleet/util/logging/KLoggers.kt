/*
 * Thin wrapper over java.util.logging. KLoggers names a Logger after the owning class, and each
 * KLogger method maps its level to a JUL Level (trace FINEST, debug FINE, warn WARNING, error
 * SEVERE). Every method then funnels into one private log that checks isLoggable first.
 */
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.java.name))
}

/** A logger over java.util.logging; lazy messages are only built when their level is on. */
class KLogger(private val logger: Logger) {
  val isTraceEnabled: Boolean get() = logger.isLoggable(Level.FINEST)
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)
  val isWarnEnabled: Boolean get() = logger.isLoggable(Level.WARNING)

  fun trace(message: String) = log(Level.FINEST, null) { message }
  fun debug(message: String) = log(Level.FINE, null) { message }
  fun info(message: String) = log(Level.INFO, null) { message }
  fun info(t: Throwable, message: () -> String) = log(Level.INFO, t, message)
  fun warn(message: String) = log(Level.WARNING, null) { message }
  fun warn(t: Throwable, message: String) = log(Level.WARNING, t) { message }
  fun warn(message: () -> String) = log(Level.WARNING, null, message)
  fun error(t: Throwable, message: String) = log(Level.SEVERE, t) { message }
  fun error(t: Throwable, message: () -> String) = log(Level.SEVERE, t, message)
  fun error(message: () -> String) = log(Level.SEVERE, null, message)

  /**
   * The lambda runs only after the level check, but the String overloads have already built their
   * string at the call site.
   */
  private fun log(level: Level, t: Throwable?, message: () -> String) {
    if (logger.isLoggable(level)) logger.log(level, message(), t)
  }
}
