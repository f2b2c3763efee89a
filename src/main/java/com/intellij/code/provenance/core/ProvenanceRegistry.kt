/*
 * Reads the provenance.enabled registry flag anew on every access.
 */
package com.intellij.code.provenance.core

import com.intellij.openapi.util.registry.Registry

object ProvenanceRegistry {
  val isProvenanceEnabled: Boolean get() = Registry.`is`("provenance.enabled")
}
