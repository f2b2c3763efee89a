// Stand-in for the IDE platform.
package com.intellij.openapi.application

import java.awt.EventQueue
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

private object EdtDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = EventQueue.invokeLater(block)
}

val Dispatchers.EDT: CoroutineContext get() = EdtDispatcher

/**
 * Takes no lock; the platform takes its read/write lock.
 */
suspend fun <T> readAction(action: () -> T) = action()

suspend fun <T> writeAction(action: () -> T) = action()

fun <T> runReadAction(action: () -> T) = action()
