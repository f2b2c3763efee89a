// Stand-in for the IDE platform.
package com.intellij.openapi.util

object Clock {
  @Volatile
  private var time: Long? = null

  fun getTime() = time ?: System.currentTimeMillis()

  fun setTime(time: Long) = run { this.time = time }
}
