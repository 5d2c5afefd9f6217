/*
 * Runs the body with the API installed in the coroutine context under the context key of the given
 * kind, and also passes the API to the body directly.
 */
package fleet.reporting.fus.impl

import fleet.dock.api.DockContextElement
import fleet.dock.connectors.fus.FusApiKind
import fleet.reporting.fus.api.FusApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal suspend fun runInFusContext(fusKind: FusApiKind, fusApi: FusApiImpl, body: suspend (CoroutineScope, FusApi) -> Unit) =
  withContext(DockContextElement(fusKind.contextKey, fusApi)) {
    // Here this is the withContext scope, so coroutines the body launches inherit the context
    // element.
    body(this, fusApi)
  }
