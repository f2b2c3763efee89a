// Stand-in for the IDE platform.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object FileEditorManager {
  fun getInstance(project: Project) = this

  fun openFile(file: VirtualFile, focusEditor: Boolean) = println("Opened ${file.path}:\n${String(file.contentsToByteArray())}")
}

object FileDocumentManager {
  fun getInstance() = this
  /**
   * Builds a new Document per call; the platform caches one.
   */
  fun getDocument(file: VirtualFile) = if (file.isDirectory) null else Document(file)
  fun getFile(document: Document): VirtualFile? = document.file
}
