/*
 * Classifies each added or changed line of a file's new text by the edit record now held for the
 * same line index: no record means UNTRACKED, gathered editing time means TYPED, and zero time
 * means INSERTED.
 */
package com.intellij.code.provenance.core.blame

import com.github.difflib.DiffUtils
import com.github.difflib.patch.DeltaType
import com.intellij.code.provenance.core.events.ProvenanceEvents
import com.intellij.code.provenance.info.AuthorshipSource
import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class SourceAuthorshipProvider(private val project: Project) {
  fun computeAuthorshipInfo(before: String, after: String, file: VirtualFile): ChangedAuthorshipInfo {
    val records = ProvenanceEvents.getInstance(project).lineRecords(file)
    // Deletions have no target lines, so purely removed text is never reported; target positions
    // are 0-based lines of after.
    val lines = DiffUtils.diff(before.split('\n'), after.split('\n')).deltas
      .filter { it.type != DeltaType.DELETE }
      .flatMap { it.target.position until it.target.position + it.target.size() }
      .associateWith { index ->
        val record = records.getOrNull(index)
        when {
          record == null -> AuthorshipSource.UNTRACKED
          // A line with only one edit keeps 0 ms, so a single typed character counts as INSERTED.
          record.totalEditMillis > 0 -> AuthorshipSource.TYPED
          else -> AuthorshipSource.INSERTED
        }
      }
    return ChangedAuthorshipInfo(file, lines)
  }

  companion object {
    fun getInstance(project: Project): SourceAuthorshipProvider = project.getService(SourceAuthorshipProvider::class.java)
  }
}
