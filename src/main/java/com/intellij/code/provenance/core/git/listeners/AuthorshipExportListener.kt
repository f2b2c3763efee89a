/*
 * Before a branch switch, gathers the authorship of every uncommitted changed file and hands it,
 * with the period since the previous export, to each registered AuthorshipExportHandler. The
 * subscription is made in the constructor, so nothing is exported until this service exists;
 * branchHasChanged does nothing.
 */
package com.intellij.code.provenance.core.git.listeners

import com.intellij.code.provenance.AuthorshipExportHandler
import com.intellij.code.provenance.core.blame.SourceAuthorshipProvider
import com.intellij.code.provenance.core.events.utils.retrieveContent
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Clock
import com.intellij.openapi.vcs.BranchChangeListener
import com.intellij.openapi.vcs.changes.ChangeListManager

class AuthorshipExportListener(private val project: Project) {
  // The previous export, or the creation of the listener.
  private var lastExportTs = Clock.getTime()

  init {
    project.messageBus.connect().subscribe(BranchChangeListener.VCS_BRANCH_CHANGED, object : BranchChangeListener {
      override fun branchWillChange(branchName: String) = exportAuthorship("Branch Switch to $branchName")
      override fun branchHasChanged(branchName: String) {}
    })
  }

  /**
   * Skips deleted files and files whose new text can't be read; a new file is diffed against empty
   * text, and files with only removed lines drop out.
   */
  private fun exportAuthorship(eventName: String) {
    val authorshipInfo = runReadAction {
      ChangeListManager.getInstance(project).allChanges.mapNotNull { change ->
        val file = change.afterRevision?.file?.virtualFile ?: return@mapNotNull null
        val afterContent = change.afterRevision.retrieveContent(file) ?: return@mapNotNull null
        SourceAuthorshipProvider.getInstance(project)
          .computeAuthorshipInfo(change.beforeRevision?.retrieveContent(file) ?: "", afterContent, file)
      }.filter { it.lines.isNotEmpty() }
    }
    val now = Clock.getTime()
    AuthorshipExportHandler.EP_NAME.extensionList.forEach { it.exportAuthorship(project, eventName, lastExportTs, now, authorshipInfo) }
    // Updated only after every handler returns; if one throws, the rest are skipped and the next
    // period keeps the old start.
    lastExportTs = now
  }

  companion object {
    fun getInstance(project: Project): AuthorshipExportListener = project.getService(AuthorshipExportListener::class.java)
  }
}
