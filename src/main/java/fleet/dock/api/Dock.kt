package fleet.dock.api

import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Names a value kept in the coroutine context; keys with the same name are equal. */
data class DockContextKey<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>>

class DockContextElement<T>(key: DockContextKey<T>, val value: T) : AbstractCoroutineContextElement(key)

/** The directories the host hands in, by key. */
class DockPaths(private val paths: Map<String, Path>) {
  fun getPath(key: String): Path? = paths[key]
}
