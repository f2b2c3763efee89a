// Stand-in for the IDE platform.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

class Document internal constructor(internal val file: VirtualFile) {
  var text = String(file.contentsToByteArray())
    private set
  val lineCount get() = text.count { it == '\n' } + 1

  fun getLineNumber(offset: Int) = text.take(offset).count { it == '\n' }
  fun getLineStartOffset(line: Int) = text.split('\n').take(line).sumOf { it.length + 1 }
  fun getLineEndOffset(line: Int) = getLineStartOffset(line) + text.split('\n')[line].length
  fun insertString(offset: Int, s: CharSequence) = replace(offset, offset, s)
  fun deleteString(startOffset: Int, endOffset: Int) = replace(startOffset, endOffset, "")

  private fun replace(start: Int, end: Int, s: CharSequence) {
    val event = DocumentEvent(this, start, text.substring(start, end), s)
    text = text.replaceRange(start, end, s)
    // Writes the file on every change; the platform keeps edits in memory until the document is
    // saved.
    file.setBinaryContent(text.toByteArray())
    EditorFactory.listeners.forEach { it.documentChanged(event) }
  }
}

object EditorFactory {
  internal val listeners = CopyOnWriteArrayList<DocumentListener>()

  fun getInstance() = this
  val eventMulticaster get() = this
  fun addDocumentListener(listener: DocumentListener) = listeners.add(listener)
}
