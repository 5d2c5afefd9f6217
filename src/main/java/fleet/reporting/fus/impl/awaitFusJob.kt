/*
 * Suspends until the receiver job completes by delegating to join.
 */
package fleet.reporting.fus.impl

import kotlinx.coroutines.Job

internal suspend fun Job.awaitFusJob() = join()
