/*
 * Turns a file's current line edit records into a map from 0-based line index to the editing
 * milliseconds gathered on that line.
 */
package com.intellij.code.provenance.core.blame

import com.intellij.code.provenance.core.events.ProvenanceEvents
import com.intellij.code.provenance.info.LineEditPaceInfo
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class LineEditPaceProvider(private val project: Project) {
  /**
   * A file with no recorded edits gives an empty map.
   */
  suspend fun computeLineEditPace(file: VirtualFile): Map<Int, LineEditPaceInfo> =
    ProvenanceEvents.getInstance(project).lineRecords(file).withIndex().associate { (index, record) ->
      index to LineEditPaceInfo(index, record.totalEditMillis)
    }

  companion object {
    fun getInstance(project: Project): LineEditPaceProvider = project.getService(LineEditPaceProvider::class.java)
  }
}
