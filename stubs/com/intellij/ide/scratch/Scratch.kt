// Stand-in for the IDE platform; scratch files go under the property idea.scratch.path.
package com.intellij.ide.scratch

import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

private fun scratchRoot() = File(System.getProperty("idea.scratch.path") ?: "${System.getProperty("java.io.tmpdir")}/scratches")

object ScratchRootType {
  fun getInstance() = this

  fun createScratchFile(project: Project, fileName: String, language: PlainTextLanguage, text: String): VirtualFile? =
    VirtualFile(File(scratchRoot().apply { mkdirs() }, fileName).apply { writeText(text) })
}

object ScratchUtil {
  fun isScratch(file: VirtualFile) = File(file.path).startsWith(scratchRoot())
}
