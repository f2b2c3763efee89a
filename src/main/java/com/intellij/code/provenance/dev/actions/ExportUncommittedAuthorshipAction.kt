/*
 * Builds an authorship report covering every uncommitted change in the project and opens it as a
 * scratch file. Inside one read action, each change's before and after content goes to
 * `SourceAuthorshipProvider`. Results with no lines are dropped, and scratch files are removed
 * before `buildAuthorshipReport` formats the text. The computation and export methods are public
 * suspend functions, so they can also be called outside the action.
 */
package com.intellij.code.provenance.dev.actions

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.blame.SourceAuthorshipProvider
import com.intellij.code.provenance.core.events.ProvenanceEvents
import com.intellij.code.provenance.core.events.utils.retrieveContent
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.code.provenance.dev.report.buildAuthorshipReport
import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.ide.scratch.ScratchRootType
import com.intellij.ide.scratch.ScratchUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Clock
import com.intellij.openapi.vcs.changes.ChangeListManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val LOG = logger<ExportUncommittedAuthorshipAction>()

/**
 * Action that creates an authorship report for uncommitted changes.
 *
 * This action computes authorship information for all uncommitted changes
 * and exports it to a scratch file for review.
 *
 */
class ExportUncommittedAuthorshipAction : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // This click time serves as both the report's end timestamp and the scratch file-name suffix.
    val now = Clock.getTime()
    ProvenanceEvents.getInstance(project).scope.launch {
      val authorshipInfo = computeUncommittedAuthorship(project)
      exportAuthorshipToScratch(project, authorshipInfo, now)
    }
  }

  suspend fun computeUncommittedAuthorship(project: Project): List<ChangedAuthorshipInfo> {
    val changeListManager = ChangeListManager.getInstance(project)
    val authorshipProvider = SourceAuthorshipProvider.getInstance(project)

    // Every change is processed inside this single read action, including content retrieval and
    // the authorship computation.
    return readAction {
      changeListManager.allChanges.mapNotNull { change ->
        try {
          // A change without a before revision, such as a newly added file, is compared against
          // empty text.
          val beforeRevision = change.beforeRevision
          // Changes with no after revision, such as deletions, are skipped, as are changes with no
          // virtual file or unreadable after content.
          val afterRevision = change.afterRevision ?: return@mapNotNull null
          val filePath = afterRevision.file

          val virtualFile = filePath.virtualFile ?: return@mapNotNull null

          val beforeContent = beforeRevision?.retrieveContent(virtualFile) ?: ""
          val afterContent = afterRevision.retrieveContent(virtualFile) ?: return@mapNotNull null

          authorshipProvider.computeAuthorshipInfo(beforeContent, afterContent, virtualFile)
        } catch (e: ProcessCanceledException) {
          // Cancellation propagates; every other per-change failure is logged and only that change
          // is skipped.
          throw e
        } catch (e: Exception) {
          LOG.warn("Failed to compute authorship for change: ${change.virtualFile?.path}", e)
          null
        }
      }.filter { it.lines.isNotEmpty() }
    }
  }

  suspend fun exportAuthorshipToScratch(
    project: Project,
    authorshipInfo: List<ChangedAuthorshipInfo>,
    now: Long,
  ) {
    // Any changes in scratch files are removed before the report is built.
    val authorshipInfoList = authorshipInfo.filterNot { ScratchUtil.isScratch(it.virtualFile) }
    // A start timestamp of 0 is passed, so the reported range runs from 0 to the click time.
    val content = buildAuthorshipReport(authorshipInfoList, 0, now,
                                         "Code Authorship Report - Uncommitted Changes",
                                         "Analysis of uncommitted changes in working directory")
    createScratchFile(project, content, now)
  }

  // The file name embeds the raw millisecond value; if creation returns null, nothing is opened.
  private suspend fun createScratchFile(project: Project, content: String, timestamp: Long) = withContext(Dispatchers.EDT) {
    val scratchFile = ScratchRootType.getInstance()
      .createScratchFile(project, "authorship-report-$timestamp.txt", PlainTextLanguage.INSTANCE, content)
    if (scratchFile != null) {
      FileEditorManager.getInstance(project).openFile(scratchFile, true)
    }
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    // Unlike the line-pace action, this does not require a selected file.
    e.presentation.isEnabledAndVisible =
      project != null && ProvenanceRegistry.isProvenanceEnabled && ProvenanceDevRegistry.enabledDevActions
  }
}
