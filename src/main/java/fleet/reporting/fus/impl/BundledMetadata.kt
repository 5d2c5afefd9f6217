/*
 * Reads a bundled resource, resolved against FusApiImpl's class, into a string; a missing resource
 * throws.
 */
package fleet.reporting.fus.impl

import kotlinx.coroutines.runInterruptible

suspend fun readBundledMetadata(resource: String): String =
  runInterruptible {
    FusApiImpl::class.java.getResourceAsStream(resource)!!.bufferedReader()
      .use { it.readText() }
  }
