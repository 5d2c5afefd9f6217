/*
 * Invokes the body with the given scope and API and adds no context element.
 */
package fleet.reporting.fus.impl

import fleet.reporting.fus.api.FusApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun runWithFusApi(scope: CoroutineScope, fusApi: FusApiImpl, body: suspend (CoroutineScope, FusApi) -> Unit) =
  body(scope, fusApi)
