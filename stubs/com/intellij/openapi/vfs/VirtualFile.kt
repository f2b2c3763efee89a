// Stand-in for the IDE platform.
package com.intellij.openapi.vfs

import java.io.File

class VirtualFile(private val ioFile: File) {
  /**
   * System separators, not the platform's '/'.
   */
  val path: String get() = ioFile.path
  val isDirectory get() = ioFile.isDirectory

  fun contentsToByteArray() = ioFile.readBytes()
  fun setBinaryContent(content: ByteArray) = ioFile.writeBytes(content)
}
