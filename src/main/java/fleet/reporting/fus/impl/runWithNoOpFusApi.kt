/*
 * Invokes the body with the given scope and NoOpFusApi in place of an API instance.
 */
package fleet.reporting.fus.impl

import fleet.reporting.fus.api.FusApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun runWithNoOpFusApi(
    scope: CoroutineScope,
    body: suspend (CoroutineScope, FusApi) -> Unit,
) = body(scope, NoOpFusApi)
