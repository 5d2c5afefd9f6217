/*
 * Wraps the writer's old-file cleanup as a no-argument function.
 */
package fleet.reporting.fus.impl

private class CleanUpOldFilesAction(private val fusFileWriter: FusFileWriter) : () -> Unit {
  override fun invoke() {
    fusFileWriter.cleanUpOldFiles()
  }
}
