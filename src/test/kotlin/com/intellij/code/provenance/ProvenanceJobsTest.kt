/*
 * End-to-end tests: a committed git work tree is opened with openProject, a.txt is edited at fixed
 * clock times, then a dev action or branch change runs and the single report in a fresh scratch
 * folder is checked. Registry flags are JVM-wide system properties, so each openGitProject call
 * resets all four.
 */
package com.intellij.code.provenance

import com.intellij.code.provenance.core.blame.LineEditPaceProvider
import com.intellij.code.provenance.core.blame.SourceAuthorshipProvider
import com.intellij.code.provenance.info.AuthorshipSource.UNTRACKED
import com.intellij.idea.awaitBackgroundWork
import com.intellij.idea.openProject
import com.intellij.idea.performAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Clock
import com.intellij.openapi.vcs.BranchChangeListener
import com.intellij.openapi.vcs.git
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

// A git work tree, opened as the launcher opens it, with every registry flag on but [off].
fun openGitProject(vararg files: Pair<String, String>, off: String = ""): Project {
  // With off left empty, every flag is set true.
  for (flag in listOf("enabled", "dev.module", "dev.actions", "dev.export.anonymous.authorship.on.vcs")) {
    System.setProperty("provenance.$flag", "${flag != off}")
  }
  // A new scratch folder per project, so reports() sees only this test's output.
  System.setProperty("idea.scratch.path", createTempDirectory().toString())
  val folder = createTempDirectory().toString()
  files.forEach { (name, text) -> File(folder, name).writeText(text) }
  for (command in listOf("init", "add .", "-c user.name=t -c user.email=t@t commit -m start")) git(folder, *command.split(" ").toTypedArray())
  return openProject(folder)
}

fun Project.file(name: String) = VirtualFile(File(basePath, name))

fun Project.edit(time: Long, edit: Document.() -> Unit) {
  // A fixed clock makes the recorded edit times exact.
  Clock.setTime(time)
  FileDocumentManager.getInstance().getDocument(file("a.txt"))!!.edit()
}

// "one\ntwo\n" becomes "oneXY\np\ntwo\n": X and Y typed 100 ms apart, then "p\n" pasted.
fun Project.typeAndPaste() = apply {
  edit(1_000) { insertString(3, "X") }
  edit(1_100) { insertString(4, "Y") }
  edit(2_000) { insertString(6, "p\n") }
}

fun reports() = File(System.getProperty("idea.scratch.path")).listFiles().orEmpty().map { it.readText() }

/**
 * Needs exactly one report and each part in it; the failing part is the message.
 */
fun assertReport(vararg parts: String) = parts.forEach { assertTrue(it, it in reports().single()) }

/**
 * True only when the action exists and its update left it enabled and visible; the wait lets
 * launched work write its report.
 */
fun Project.perform(action: String, file: VirtualFile?) = performAction(this, "Provenance.Dev.$action", file).also { awaitBackgroundWork(this) }

class LineEditPaceTest {
  @Test
  fun `exports the editing time of each line`() {
    val project = openGitProject("a.txt" to "one\ntwo\n").typeAndPaste()
    assertTrue(project.perform("ExportLineEditPace", project.file("a.txt")))
    // Only the 100 ms from X to Y counts.
    assertReport("Total Edit Time: 100ms", "    1 |        100ms | oneXY\n    2 |          0ms | p\n    3 |          0ms | two\n", "edits: 1 / 4")
  }

  @Test
  fun `is hidden for a directory and with the dev actions off`() {
    val project = openGitProject("a.txt" to "one\n")
    assertFalse(project.perform("ExportLineEditPace", VirtualFile(File(project.basePath))))
    // Turning dev actions off hides the action without reopening the project.
    System.setProperty("provenance.dev.actions", "false")
    assertFalse(project.perform("ExportLineEditPace", project.file("a.txt")))
  }

  @Test
  fun `records follow inserted and removed lines and idle gaps are not counted`() {
    val project = openGitProject("a.txt" to "a\nb\nc\n")
    project.edit(1_000) { insertString(5, "x") }
    project.edit(1_100) { insertString(6, "y") }
    project.edit(1_200) { insertString(1, "\nz") }
    // Removes the break before b, dropping b's record; z's line gains 100 ms.
    project.edit(1_300) { deleteString(3, 5) }
    project.edit(9_000) { insertString(8, "!") }
    // "a", "z" (edited 100 ms after its line break came), "cxy!" (100 ms, then idle), "".
    val pace = runBlocking { LineEditPaceProvider.getInstance(project).computeLineEditPace(project.file("a.txt")) }
    assertEquals(listOf(0L, 100L, 100L, 0L), pace.values.map { it.totalEditMillis })
  }
}

class UncommittedAuthorshipTest {
  @Test
  fun `reports how each changed line was written`() {
    val project = openGitProject("a.txt" to "one\ntwo\n", "b.txt" to "b\n").typeAndPaste()
    // Written to disk, not through a document, so b.txt has no records.
    File(project.basePath, "b.txt").writeText("B\n")
    File(project.basePath, "c.txt").writeText("new\n")
    assertTrue(project.perform("ExportUncommittedAuthorship", null))
    val rule = "-".repeat(80)
    // 1 TYPED, 1 INSERTED and 2 UNTRACKED of four lines give 25%, 25% and 50%.
    assertReport("a.txt\n$rule\n    1 | TYPED\n    2 | INSERTED\n", "b.txt\n$rule\n    1 | UNTRACKED\n", "c.txt\n$rule\n    1 | UNTRACKED\n",
                 "TYPED:         1 (25.0%)", "INSERTED:      1 (25.0%)", "UNTRACKED:     2 (50.0%)")
  }

  @Test
  fun `only inserted and changed lines are reported`() {
    val provider = SourceAuthorshipProvider.getInstance(openGitProject())
    // Never edited, so any reported line is UNTRACKED.
    val file = VirtualFile(File("a.txt"))
    // The removed c has no target line, so only index 1 appears; identical text reports nothing.
    assertEquals(mapOf(1 to UNTRACKED), provider.computeAuthorshipInfo("a\nb\nc\n", "a\nB\n", file).lines)
    assertEquals(emptyMap<Int, Any>(), provider.computeAuthorshipInfo("a\n", "a\n", file).lines)
  }
}

class BranchSwitchExportTest {
  private fun Project.switchBranch() {
    // Subscribers run during this call; the wait then covers the work they launch.
    messageBus.syncPublisher(BranchChangeListener.VCS_BRANCH_CHANGED).branchWillChange("feature")
    awaitBackgroundWork(this)
  }

  @Test
  fun `a branch switch exports the authorship of the uncommitted changes`() {
    openGitProject("a.txt" to "one\ntwo\n").typeAndPaste().switchBranch()
    assertReport("Code Authorship Report - Branch Switch to feature\n", "    1 | TYPED\n    2 | INSERTED\n")
  }

  @Test
  fun `nothing is exported with the export flag off, nor with the dev module off at project open`() {
    for (flag in listOf("dev.export.anonymous.authorship.on.vcs", "dev.module")) {
      val project = openGitProject("a.txt" to "one\n", off = flag)
      File(project.basePath, "a.txt").writeText("two\n")
      // Switching the dev module on after open must still export nothing.
      System.setProperty("provenance.dev.module", "true")
      project.switchBranch()
      assertEquals(flag, emptyList<String>(), reports())
    }
  }
}
