/*
 * Keeps, per file path, one record per document line with its last edit time and gathered editing
 * time. A listener on all document changes shifts the records as line breaks come and go, then
 * charges each touched line the gap since its previous edit if that gap is at most 5 seconds;
 * lineRecords gives the blame providers a snapshot.
 */
package com.intellij.code.provenance.core.events

import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Clock
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

// A longer gap between two edits of a line is idle time, not editing.
private const val IDLE_LIMIT_MILLIS = 5_000L

class LineEditRecord(var lastEditMillis: Long? = null, var totalEditMillis: Long = 0)

class ProvenanceEvents(val scope: CoroutineScope) {
  private val records = HashMap<String, MutableList<LineEditRecord>>()

  init {
    EditorFactory.getInstance().eventMulticaster.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) = recordChange(event)
    })
  }

  /**
   * The list is copied, but the records in it are shared and can still change afterwards.
   */
  fun lineRecords(file: VirtualFile) = synchronized(records) { records[file.path].orEmpty().toList() }

  private fun recordChange(event: DocumentEvent) {
    val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
    val now = Clock.getTime()
    val removedBreaks = event.oldFragment.count { it == '\n' }
    val insertedBreaks = event.newFragment.count { it == '\n' }
    val firstLine = event.document.getLineNumber(event.offset)
    synchronized(records) {
      // A file's records start at its first change, one per line it had before it.
      val lines = records.getOrPut(file.path) { mutableListOf() }
      // The current count minus added plus removed breaks is the line count before the change.
      while (lines.size < event.document.lineCount - insertedBreaks + removedBreaks) lines += LineEditRecord()
      repeat(removedBreaks) { lines.removeAt(firstLine + 1) }
      repeat(insertedBreaks) { lines.add(firstLine + 1, LineEditRecord()) }
      for (record in lines.subList(firstLine, firstLine + insertedBreaks + 1)) {
        val last = record.lastEditMillis
        if (last != null && now - last <= IDLE_LIMIT_MILLIS) record.totalEditMillis += now - last
        record.lastEditMillis = now
      }
    }
  }

  companion object {
    fun getInstance(project: Project): ProvenanceEvents = project.getService(ProvenanceEvents::class.java)
  }
}
