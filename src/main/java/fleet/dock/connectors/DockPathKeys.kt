/*
 * Key under which DockPaths holds the caches directory.
 */
package fleet.dock.connectors

object DockPathKeys {
  const val cachesPath: String = "caches"
}
