package com.intellij.code.provenance.info

import com.intellij.openapi.vfs.VirtualFile

// INSERTED: came in one edit; UNTRACKED: changed outside the editor.
enum class AuthorshipSource { TYPED, INSERTED, UNTRACKED }

data class LineEditPaceInfo(val index: Int, val totalEditMillis: Long)

/**
 * lines maps zero-based line indices of the new text to their source.
 */
data class ChangedAuthorshipInfo(val virtualFile: VirtualFile, val lines: Map<Int, AuthorshipSource>)
