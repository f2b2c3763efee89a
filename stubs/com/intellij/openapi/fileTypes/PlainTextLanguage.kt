// Stand-in for the IDE platform.
package com.intellij.openapi.fileTypes

object PlainTextLanguage {
  val INSTANCE = this
}
