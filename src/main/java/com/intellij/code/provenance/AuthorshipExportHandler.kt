package com.intellij.code.provenance

import com.intellij.code.provenance.info.ChangedAuthorshipInfo
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

// Receives the authorship of the uncommitted changes on a VCS event.
interface AuthorshipExportHandler {
  /**
   * [startTs, endTs] spans from the previous export to this one; files with no changed line are
   * left out.
   */
  fun exportAuthorship(project: Project, eventName: String, startTs: Long, endTs: Long, authorshipInfo: List<ChangedAuthorshipInfo>)

  companion object {
    val EP_NAME = ExtensionPointName<AuthorshipExportHandler>("com.intellij.code.provenance.authorshipExportHandler")
  }
}
