package com.intellij.code.provenance.dev

import com.intellij.code.provenance.core.ProvenanceRegistry
import com.intellij.code.provenance.core.git.listeners.AuthorshipExportListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

// Creates the authorship export listener when provenance and the dev module are enabled.
internal class ProvenanceDevStartupListener : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Both flags are read once per project open; enabling them later has no effect until the
    // project is reopened.
    if (ProvenanceRegistry.isProvenanceEnabled && ProvenanceDevRegistry.enabledDevModule) {
      AuthorshipExportListener.getInstance(project)
    }
  }
}
