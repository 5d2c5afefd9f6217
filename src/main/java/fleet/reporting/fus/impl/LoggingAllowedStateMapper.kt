package fleet.reporting.fus.impl

object LoggingAllowedStateMapper : Function1<Boolean?, AllowedState> {
  override fun invoke(it: Boolean?): AllowedState {
    val b = it
    // true maps to Allowed, false to Disallowed, null to Unknown.
    val state = if (b == true) AllowedState.Allowed else (if (b == false) AllowedState.Disallowed else AllowedState.Unknown)
    return state
  }
}
