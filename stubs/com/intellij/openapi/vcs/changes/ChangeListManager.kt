// Stand-in for the IDE platform: the changes of `git status`; before is the content at HEAD, null for a new file.
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.git
import java.io.File

open class ContentRevision(val file: FilePath, private val load: () -> String?) {
  val content get() = load()
}

class CurrentContentRevision(file: FilePath) : ContentRevision(file, { file.virtualFile?.let { String(it.contentsToByteArray()) } })

class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
  val virtualFile get() = afterRevision?.file?.virtualFile
}

class ChangeListManager(private val project: Project) {
  /**
   * Includes untracked files, which the platform lists apart from changes; a new file's before
   * revision exists but loads null.
   */
  val allChanges
    get() = git(project.basePath, "status", "--porcelain", "-z", "-uall", "--no-renames").orEmpty().split('\u0000').filter { it.length > 3 }
      .map { entry ->
        val (status, path) = entry.take(2) to entry.substring(3)
        val file = FilePath(File(project.basePath, path))
        Change(ContentRevision(file) { git(project.basePath, "show", "HEAD:$path") }, if ('D' in status) null else CurrentContentRevision(file))
      }

  companion object {
    fun getInstance(project: Project) = project.getService(ChangeListManager::class.java)
  }
}
