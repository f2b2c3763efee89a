// Stand-in for the IDE platform.
package com.intellij.openapi.vcs

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.io.File

class FilePath(private val ioFile: File) {
  val virtualFile get() = if (ioFile.exists()) VirtualFile(ioFile) else null
}

interface BranchChangeListener {
  fun branchWillChange(branchName: String)
  fun branchHasChanged(branchName: String)

  companion object {
    val VCS_BRANCH_CHANGED = Topic(BranchChangeListener::class.java)
  }
}

// Output of git in the folder, or null when it fails.
fun git(folder: String, vararg args: String): String? {
  val process = ProcessBuilder("git", *args).directory(File(folder)).redirectErrorStream(true).start()
  return String(process.inputStream.readBytes()).takeIf { process.waitFor() == 0 }
}
