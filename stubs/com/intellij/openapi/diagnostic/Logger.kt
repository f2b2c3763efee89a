// Stand-in for the IDE platform.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  /**
   * Prints to stderr, not the IDE log.
   */
  fun warn(message: String, t: Throwable?) = System.err.println("WARN [$category] $message: $t")
}

inline fun <reified T : Any> logger() = Logger(T::class.java.name)
