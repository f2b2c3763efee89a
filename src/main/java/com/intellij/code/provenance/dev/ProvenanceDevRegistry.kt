/*
 * Three developer registry flags, each read anew on every access rather than cached.
 */
package com.intellij.code.provenance.dev

import com.intellij.openapi.util.registry.Registry

object ProvenanceDevRegistry {
  val enabledDevModule: Boolean get() = Registry.`is`("provenance.dev.module")

  val enabledDevActions: Boolean get() = Registry.`is`("provenance.dev.actions")

  val shouldExportAnonymousAuthorshipOnVcs: Boolean get() = Registry.`is`("provenance.dev.export.anonymous.authorship.on.vcs")
}
