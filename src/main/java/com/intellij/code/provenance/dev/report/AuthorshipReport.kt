/*
 * Renders authorship data as a plain-text report: header, covered period, a section per file with
 * each changed line's source, and a summary counting each source over all files.
 */
package com.intellij.code.provenance.dev.report

import com.intellij.code.provenance.info.AuthorshipSource
import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Anonymous; a [startTs] of 0 covers all uncommitted changes.
fun buildAuthorshipReport(authorshipInfo: List<ChangedAuthorshipInfo>, startTs: Long, endTs: Long, title: String, description: String): String {
  // Dates follow the default locale and time zone.
  val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
  val end = dateFormat.format(Date(endTs))
  return buildString {
    appendLine(title)
    appendLine("=".repeat(80))
    appendLine()
    appendLine(description)
    appendLine("Period: " + if (startTs == 0L) "all uncommitted changes until $end" else "${dateFormat.format(Date(startTs))} - $end")
    appendLine()
    appendLine("Format: Line# | Source")
    authorshipInfo.forEach { info ->
      appendLine()
      appendLine("File: ${info.virtualFile.path}")
      appendLine("-".repeat(80))
      // Stored indices are 0-based and printed 1-based, right-aligned in five columns.
      info.lines.forEach { (index, source) -> appendLine(String.format("%5d | %s", index + 1, source)) }
    }
    appendLine()
    appendLine("Summary:")
    val sources = authorshipInfo.flatMap { it.lines.values }
    AuthorshipSource.entries.forEach { source ->
      val count = sources.count { it == source }
      // Shares are of all listed lines, 0.0 when there are none; for example 1 TYPED of 4 lines
      // prints 25.0%, with the default locale's decimal mark.
      appendLine(String.format("  %-10s %5d (%.1f%%)", "$source:", count, if (sources.isEmpty()) 0.0 else 100.0 * count / sources.size))
    }
  }
}
