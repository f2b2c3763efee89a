/*
 * Formats a message from the messages.ProvenanceDevBundle resource bundle with its params.
 */
package com.intellij.code.provenance.dev

import com.intellij.DynamicBundle

object ProvenanceDevBundle : DynamicBundle("messages.ProvenanceDevBundle") {
  fun message(key: String, vararg params: Any) = getMessage(key, *params)
}
