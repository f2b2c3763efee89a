// Stand-in for the IDE platform.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.extensions.instantiate
import com.intellij.openapi.extensions.pluginXmlElements
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

enum class ActionUpdateThread { BGT }

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
  open fun update(e: AnActionEvent) {}
  open fun getActionUpdateThread() = ActionUpdateThread.BGT
}

class Presentation {
  var isEnabledAndVisible = true
}

class DataKey<T>

object CommonDataKeys {
  val VIRTUAL_FILE = DataKey<VirtualFile>()
}

class AnActionEvent(val project: Project?, private val data: Map<DataKey<*>, Any?>) {
  val presentation = Presentation()

  fun <T> getData(key: DataKey<T>) = data[key] as T?
}

object ActionManager {
  fun getInstance() = this
  /**
   * Builds a new action per call; the platform keeps one registered instance per id.
   */
  fun getAction(id: String) = pluginXmlElements("action").firstOrNull { it.getAttribute("id") == id }?.instantiate("class") as AnAction?
}
