/*
 * Shared helpers for reading revision text and for running a suspend block under a titled
 * background progress.
 */
package com.intellij.code.provenance.core.events.utils

import com.intellij.code.provenance.core.events.ProvenanceEvents
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.changes.CurrentContentRevision
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.withBackgroundProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// For the working tree, the document's text, which holds unsaved edits.
fun ContentRevision.retrieveContent(file: VirtualFile): String? =
  if (this is CurrentContentRevision) FileDocumentManager.getInstance().getDocument(file)?.text else content

/**
 * Returns at once; the block runs later in the ProvenanceEvents scope, and that service, with its
 * edit listener, is created here if it doesn't exist yet.
 */
fun runInSuspendContext(project: Project, title: String, block: suspend CoroutineScope.() -> Unit) {
  ProvenanceEvents.getInstance(project).scope.launch { withBackgroundProgress(project, title, block) }
}
