// Stand-in for the IDE platform: registry keys are system properties.
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String) = java.lang.Boolean.getBoolean(key)
}
