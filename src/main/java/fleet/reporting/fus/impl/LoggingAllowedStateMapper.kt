/*
 * Maps a nullable allowed flag to AllowedState: true gives Allowed, false gives Disallowed, and
 * null gives Unknown.
 */
package fleet.reporting.fus.impl

object LoggingAllowedStateMapper : Function1<Boolean?, AllowedState> {
  override fun invoke(allowed: Boolean?): AllowedState {
    return if (allowed == true) AllowedState.Allowed else (if (allowed == false) AllowedState.Disallowed else AllowedState.Unknown)
  }
}
