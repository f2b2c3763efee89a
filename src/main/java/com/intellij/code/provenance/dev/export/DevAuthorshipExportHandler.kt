/*
 * Implements `AuthorshipExportHandler`: when a VCS event supplies authorship results, it turns
 * them into a report spanning `startTs` to `endTs`, titled with the event name, and opens the
 * report as a scratch file. Nothing happens unless both registry flags checked in
 * `exportAuthorship` are on.
 */
package com.intellij.code.provenance.dev.export

import com.intellij.code.provenance.AuthorshipExportHandler
import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.events.utils.runInSuspendContext
import com.intellij.code.provenance.dev.ProvenanceDevBundle
import com.intellij.code.provenance.dev.ProvenanceDevRegistry
import com.intellij.code.provenance.dev.report.buildAuthorshipReport
import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.ide.scratch.ScratchRootType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Export handler for development functionality (anonymous authorship export on VCS events)
 */
class DevAuthorshipExportHandler : AuthorshipExportHandler {

  override fun exportAuthorship(
    project: Project,
    eventName: String,
    startTs: Long,
    endTs: Long,
    authorshipInfo: List<ChangedAuthorshipInfo>,
  ) {
    if (ProvenanceRegistry.isProvenanceEnabled && ProvenanceDevRegistry.shouldExportAnonymousAuthorshipOnVcs) {
      // The report is built inside `runInSuspendContext` with a progress title, so
      // `exportAuthorship` itself does not suspend.
      runInSuspendContext(project, ProvenanceDevBundle.message("provenance.dev.export.authorship.branch.switch.progress.title")) {
        val content = buildAuthorshipReport(authorshipInfo, startTs, endTs,
                                             "Code Authorship Report - $eventName",
                                             "Analysis of changes for $eventName")
        // The end timestamp names the file.
        createScratchFile(project, content, endTs)
      }
    }
  }

  /**
   * The scratch file is created and opened on the EDT; if creation returns null, no editor is
   * opened.
   */
  suspend fun createScratchFile(project: Project, content: String, timestamp: Long) = withContext(Dispatchers.EDT) {
    val scratchFile = ScratchRootType.getInstance()
      .createScratchFile(project, "authorship-report-$timestamp.txt", PlainTextLanguage.INSTANCE, content)
    if (scratchFile != null) {
      FileEditorManager.getInstance(project).openFile(scratchFile, true)
    }
  }
}
