/*
 * Returns the given String unchanged, typed as CharSequence, which String implements.
 */
package fleet.reporting.fus.impl

private class StringToCharSequence : (String) -> CharSequence {
  override fun invoke(value: String): CharSequence = value
}
