package fleet.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * An atomic reference whose compareAndSet compares values with equals, so boxed numbers of the
 * same value match.
 */
class AtomicRef<T>(initial: T) {
  private val ref = AtomicReference(initial)

  fun get(): T = ref.get()

  fun set(value: T) = ref.set(value)

  fun compareAndSet(expected: T, new: T): Boolean {
    while (true) {
      val current = ref.get()
      if (current != expected) return false
      if (ref.compareAndSet(current, new)) return true
    }
  }

  fun updateAndGet(update: (T) -> T): T = ref.updateAndGet(update)
}

fun AtomicRef<Int>.addAndGet(delta: Int): Int = updateAndGet { it + delta }

fun AtomicRef<Int>.incrementAndGet(): Int = addAndGet(1)

object DoOnce {
  private val done = ConcurrentHashMap.newKeySet<String>()

  /** Runs the action the first time the key is seen in this process. */
  fun doOnce(key: String, action: () -> Unit) {
    if (done.add(key)) action()
  }
}
