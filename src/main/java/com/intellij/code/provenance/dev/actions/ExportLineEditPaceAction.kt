/*
 * Builds a per-line edit-time report for the file selected in the IDE and opens it as a plain-text
 * scratch file. `actionPerformed` reads the clock on the calling thread, then launches a coroutine
 * in the `ProvenanceEvents` scope. That coroutine asks `LineEditPaceProvider` for the pace data,
 * reads the file text under a read action, formats the report, and switches to the EDT to create
 * and open the scratch file. `update` shows the action only for a non-directory file and only when
 * both registry flags are on. Any failure other than cancellation is logged, and no scratch file
 * is created.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.blame.LineEditPaceProvider
import com.intellij.code.provenance.core.events.ProvenanceEvents
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.code.provenance.info.LineEditPaceInfo
import com.intellij.ide.scratch.ScratchRootType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Clock
import com.intellij.openapi.vfs.VirtualFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = logger<ExportLineEditPaceAction>()

/**
 * Dev action to export line edit pace information to a scratch file.
 */
internal class ExportLineEditPaceAction : AnAction(), DumbAware {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE) ?: return
        // This click time names the scratch file, while the report header prints the time at which
        // the report is built.
        val now = Clock.getTime() // Capture timestamp immediately

        val scope = ProvenanceEvents.getInstance(project).scope

        // The work runs asynchronously in the scope obtained from `ProvenanceEvents`, so
        // `actionPerformed` returns at once.
        scope.launch {
            try {
                // The map's values are taken in the map's own iteration order, and the report
                // lists lines in that order without sorting by index.
                val paceInfo = computeLineEditPace(project, file).values.toList()
                exportLineEditPaceToScratch(project, file, paceInfo, now)
            }
            catch (e: ProcessCanceledException) {
                // Cancellation is rethrown so it propagates instead of being caught and logged by
                // the generic handler below.
                throw e
            }
            catch (e: Exception) {
                LOG.warn("Failed to compute line edit pace for file: ${file.path}", e)
            }
        }
    }

    private suspend fun computeLineEditPace(project: Project, file: VirtualFile): Map<Int, LineEditPaceInfo> {
        return LineEditPaceProvider.getInstance(project).computeLineEditPace(file)
    }

    private suspend fun exportLineEditPaceToScratch(project: Project, file: VirtualFile, paceInfo: List<LineEditPaceInfo>, now: Long) {
        val content = buildLineEditPaceReport(file, paceInfo)
        createScratchFile(project, content, now)
    }

    private suspend fun buildLineEditPaceReport(file: VirtualFile, paceInfo: List<LineEditPaceInfo>): String {
        // Read file content under a read action
        val fileContent = readAction {
            // The bytes are always decoded as UTF-8, whatever the file's own charset; `lines()`
            // splits on `\n`, `\r\n` and `\r`.
            file.contentsToByteArray().toString(Charsets.UTF_8)
        }
        val lines = fileContent.lines()

        return buildString {
            appendLine("Line Edit Pace Report")
            appendLine("=".repeat(80))
            appendLine()
            appendLine("File: ${file.path}")
            // This counts the provider's entries, which need not equal the number of lines in the
            // file.
            appendLine("Total Lines: ${paceInfo.size}")
            appendLine("Generated: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
            appendLine()
            appendLine("=".repeat(80))
            appendLine()
            appendLine("Line Edit Pace Information:")
            appendLine()
            appendLine("Format: Line# | Edit Time | Content")
            appendLine("-".repeat(80))
            appendLine()

            // Add summary of totals
            val totalEditTime = paceInfo.sumOf { it.totalEditMillis }

            // For example, entries of 1500 ms and 500 ms sum to 2000 ms, which is printed as "2s".
            appendLine("Total Edit Time: ${formatDuration(totalEditTime)}")
            appendLine()

            // Add detailed line information
            paceInfo.forEach { info ->
                val lineNum = info.index + 1 // Display as 1-indexed
                val timeStr = formatDuration(info.totalEditMillis)
                // An index past the end of the read content prints a placeholder, so a pace entry
                // never causes an out-of-range error.
                val lineContent = if (info.index < lines.size) {
                    lines[info.index].take(60) // Truncate long lines
                }
                else {
                    "<empty line>"
                }

                // The line number is right-aligned in 5 columns and the duration in 12; index 0
                // with 1500 ms prints "    1 |     1s 500ms | text".
                appendLine(String.format("%5d | %12s | %s", lineNum, timeStr, lineContent))
            }

            appendLine()
            appendLine("-".repeat(80))
            appendLine()
            appendLine("Statistics:")

            // Calculate statistics
            val editedLines = paceInfo.filter { it.totalEditMillis > 0 }
            // Only entries with a positive time count as edited, and the denominator is every
            // entry.
            appendLine("  Lines with edits: ${editedLines.size} / ${paceInfo.size}")

            if (editedLines.isNotEmpty()) {
                // `average()` yields a Double, which is truncated at the next use: 1000 ms and
                // 1001 ms average to 1000.5, which is printed as "1s".
                val avgEditTime = editedLines.map { it.totalEditMillis }.average()
                val maxEditTime = editedLines.maxOf { it.totalEditMillis }
                // When several lines share the maximum, the first one in list order is reported.
                val maxEditLine = editedLines.first { it.totalEditMillis == maxEditTime }

                appendLine("  Average edit time (edited lines only): ${formatDuration(avgEditTime.toLong())}")
                appendLine("  Max edit time: ${formatDuration(maxEditTime)} (line ${maxEditLine.index + 1})")
            }

        }
    }

    // Prints only the non-zero hour, minute, second and millisecond parts; 3723004 ms gives "1h 2m
    // 3s 4ms", and 60000 ms gives "1m". Hours are not wrapped, so 25 hours prints as "25h".
    private fun formatDuration(millis: Long): String {
        if (millis == 0L) return "0ms"

        val duration = millis.milliseconds
        val hours = duration.inWholeHours
        val minutes = duration.inWholeMinutes % 60
        val seconds = duration.inWholeSeconds % 60
        val ms = millis % 1000

        return buildString {
            if (hours > 0) append("${hours}h ")
            if (minutes > 0) append("${minutes}m ")
            if (seconds > 0) append("${seconds}s ")
            // For positive input at least one part is non-zero, so the `isEmpty` fallback is
            // reached only for negative values; -1500 gives "-500ms".
            if (ms > 0 || isEmpty()) append("${ms}ms")
        }.trim()
    }

    private suspend fun createScratchFile(project: Project, content: String, now: Long) {
        // Scratch creation and opening the editor run on the EDT.
        withContext(Dispatchers.EDT) {
            // The file-name pattern uses dashes and an underscore in place of colons and spaces.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
            val timestamp = dateFormat.format(Date(now))
            val fileName = "line-edit-pace-$timestamp.txt"

            val scratchFile = ScratchRootType.getInstance().createScratchFile(
                project, fileName, PlainTextLanguage.INSTANCE, content
            ) ?: return@withContext

            writeAction {
                // After creation, the same text is written again as UTF-8 bytes under a write
                // action.
                scratchFile.setBinaryContent(content.toByteArray(Charsets.UTF_8))
            }

            FileEditorManager.getInstance(project).openFile(scratchFile, true)
        }
    }

    override fun update(e: AnActionEvent) {
        val project = e.project
        val file = e.getData(CommonDataKeys.VIRTUAL_FILE)

        // This is evaluated on a background thread (see `getActionUpdateThread`), and it uses the
        // same registry flags that `actionPerformed` relies on.
        e.presentation.isEnabledAndVisible = project != null &&
                file != null &&
                !file.isDirectory &&
                ProvenanceRegistry.isProvenanceEnabled &&
                ProvenanceDevRegistry.enabledDevActions
    }
}
