/*
 * Returns a new AtomicRef holding zero for any key and ignores the key.
 */
package fleet.reporting.fus.impl

import fleet.util.AtomicRef

class NewGroupCounter : (String) -> AtomicRef<Int> {
  override fun invoke(it: String): AtomicRef<Int> {
    return AtomicRef(0)
  }
}
