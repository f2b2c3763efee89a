/*
 * At project open, creates the edit-recording service when provenance is enabled, so line edits
 * are recorded from then on.
 */
package com.intellij.code.provenance.core

import com.intellij.code.provenance.core.events.ProvenanceEvents
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class ProvenanceStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    if (ProvenanceRegistry.isProvenanceEnabled) {
      ProvenanceEvents.getInstance(project)
    }
  }
}
