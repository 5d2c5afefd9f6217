/*
 * Buffers usage events, merges close repeats, and appends each finished event as one JSON line to
 * a log file under the caches directory. writeJsonLines holds one pending event and calls
 * writeLastEvent to flush it when a non-mergeable event arrives, so callers must call
 * writeLastEvent to flush the last one. prepareFilesForSend hands every file to the sender,
 * pushBack re-queues lines and cleanUpOldFiles drops week-old files.
 */
package fleet.reporting.fus.impl

import fleet.preferences.isFleetInternalDefaultValue
import fleet.reporting.shared.config.TracingConfigProperties
import fleet.util.logging.KLoggers
import kotlinx.serialization.json.Json
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.createDirectories
import kotlin.io.path.listDirectoryEntries

class FusFileWriter(cachesDirectory: Path) {
  companion object {
    val logger = KLoggers.logger(FusFileWriter::class)
    private const val eventMergeTimeoutMs: Long = 10 * 1000
    private const val maxFileAgeMs: Long = 7 * 24 * 60 * 60 * 1000 // 1 week
  }

  /**
   * Created on first use as fus_data itself, so a new writer also sends and cleans up the files
   * that earlier writers left.
   */
  private val tempDir by lazy { cachesDirectory.resolve("fus_data").createDirectories() }
  private val tempDirTest by lazy { createTempDir(cachesDirectory, "fus_data_test") }
  /**
   * File that writeLastEvent appends to; null means the next write creates a new one.
   */
  var currentFile: Path? = null

  // Keeps lastEventTime in sync with the event being set
  private var lastEvent: LogEventSurrogate? = null
    set(value) {
      field = value
      lastEventTime = value?.time ?: 0L
    }
  private var lastEventTime: Long = 0L

  init {
    if (TracingConfigProperties.fusTestingMode) {
      logger.warn { "Fus directory: $tempDir" }
    }
  }

  fun writeJsonLines(events: List<LogEventSurrogate>) {
    for (event in events) {
      if (lastEvent == null) {
        lastEvent = event
        lastEventTime = event.time
        continue
      }

      // Merging needs a gap of at most 10 s from the last merged event: with the last at 1000 ms,
      // an event at 9000 ms (gap 8000) may merge, and the window then slides to 9000.
      if (event.time - lastEventTime <= eventMergeTimeoutMs && LogEventMergeStrategy.shouldMerge(lastEvent!!, event)) {
        lastEvent!!.event.increment()
        lastEventTime = event.time
      }
      else {
        writeLastEvent()
        lastEvent = event
        lastEventTime = event.time
      }
    }
  }

  fun writeLastEvent() {
    val current = lastEvent
    // Cleared before writing, so a second call with nothing pending returns at once.
    lastEvent = null
    if (current == null) return

    val eventString = Json.encodeToString(LogEventSurrogate.serializer(), current) + "\n"
    if (currentFile == null) {
      currentFile = generateNewFile(tempDir)
    }
    Files.writeString(
      currentFile,
      eventString,
      StandardOpenOption.CREATE,
      StandardOpenOption.WRITE,
      StandardOpenOption.APPEND
    )
    // Each event is also copied into its own new file in this writer's test directory.
    if (isFleetInternalDefaultValue()) {
      Files.writeString(
        generateNewFile(tempDirTest),
        eventString,
        StandardOpenOption.WRITE,
        StandardOpenOption.APPEND
      )
    }
  }

  fun cleanUpOldFiles() {
    val oldestAcceptable = System.currentTimeMillis() - maxFileAgeMs
    runCatching {
      // The file still being appended to is skipped, and any I/O error ends the sweep silently
      // through runCatching.
      Files.list(tempDir).use { dirStream ->
        dirStream.filter { it != currentFile }.forEach { file ->
          val modifiedTime = Files.getLastModifiedTime(file)
          if (modifiedTime.toMillis() < oldestAcceptable) {
            Files.deleteIfExists(file)
            if (currentFile == file) {
              currentFile = null
            }
          }
        }
      }
    }
  }

  @OptIn(ExperimentalPathApi::class)
  private fun createTempDir(cachesDirectory: Path, subdir: String): Path {
    // Adds a uniquely named subdirectory, so each writer gets its own test folder.
    return Files.createTempDirectory(cachesDirectory.resolve(subdir).createDirectories(), "")
  }

  @OptIn(ExperimentalPathApi::class)
  private fun generateNewFile(dir: Path): Path {
    // The name is "stats" plus the 12-hour hhmmss time and a random part, so files made in the
    // same second do not collide.
    return Files.createTempFile(
      /* dir = */
      dir.createDirectories(), "stats" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("hhmmss")), ".json.log",
    )
  }


  @OptIn(ExperimentalPathApi::class)
  fun prepareFilesForSend(): List<Path> {
    // Detaching the file makes later writes start a new file instead of growing one being sent.
    currentFile = null
    return tempDir.listDirectoryEntries()
  }

  fun pushBack(linesToSend: List<String>) {
    // The lines go into a fresh file, so the next prepareFilesForSend lists them again.
    Files.write(generateNewFile(tempDir), linesToSend, Charsets.UTF_8, StandardOpenOption.WRITE)
  }
}
