// Stand-in for the IDE platform.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
