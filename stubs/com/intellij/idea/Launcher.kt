// Stand-in for the IDE: plays the commands of the README on the git work tree of the argument.
package com.intellij.idea

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vcs.BranchChangeListener
import com.intellij.openapi.vcs.git
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking

fun openProject(path: String): Project {
  val project = Project(File(path).canonicalPath)
  // Runs startup activities before returning; the IDE runs them in the background after the
  // project opens.
  runBlocking { ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList.forEach { it.execute(project) } }
  return project
}

fun awaitBackgroundWork(project: Project) = runBlocking {
  do {
    val active = project.coroutineScope.coroutineContext.job.children.filter { it.isActive }.toList()
    active.joinAll()
  } while (active.isNotEmpty())
}

fun performAction(project: Project, id: String, file: VirtualFile?): Boolean {
  val event = AnActionEvent(project, mapOf(CommonDataKeys.VIRTUAL_FILE to file))
  val action = ActionManager.getInstance().getAction(id)?.apply { update(event) }
  if (action == null || !event.presentation.isEnabledAndVisible) return false
  action.actionPerformed(event)
  return true
}

fun main(args: Array<String>) {
  val project = openProject(args.firstOrNull() ?: ".")
  System.`in`.bufferedReader().forEachLine { line ->
    val (command, first, second, rest) = line.trim().split(" ", limit = 4) + List(3) { "" }
    val document by lazy { FileDocumentManager.getInstance().getDocument(VirtualFile(File(project.basePath, first)))!! }
    val text = rest.replace("\\n", "\n")
    when {
      command == "type" && text != "" -> {
        var offset = document.getLineEndOffset(second.toInt() - 1)
        text.forEachIndexed { i, char ->
          if (i > 0) Thread.sleep(100)
          document.insertString(offset++, char.toString())
        }
      }
      command == "paste" && text != "" -> document.insertString(document.getLineStartOffset(second.toInt() - 1), text)
      command == "action" ->
        if (!performAction(project, first, second.takeIf { it != "" }?.let { VirtualFile(File(project.basePath, it)) })) println("Action $first is not available")
      command == "checkout" -> {
        val publisher = project.messageBus.syncPublisher(BranchChangeListener.VCS_BRANCH_CHANGED)
        publisher.branchWillChange(first)
        print(git(project.basePath, "checkout", first) ?: "git checkout $first failed\n")
        publisher.branchHasChanged(first)
      }
      else -> println("Commands: type FILE LINE TEXT | paste FILE LINE TEXT | action ID [FILE] | checkout BRANCH")
    }
    awaitBackgroundWork(project)
  }
  exitProcess(0) // the AWT event thread would keep the process alive
}
