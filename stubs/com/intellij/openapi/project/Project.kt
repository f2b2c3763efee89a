// Stand-in for the IDE platform.
package com.intellij.openapi.project

import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class Project(val basePath: String) {
  val messageBus = MessageBus()
  val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = HashMap<Class<*>, Any>()

  /**
   * Builds any class on first request; the platform needs services registered.
   */
  fun <T : Any> getService(serviceClass: Class<T>): T = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      val constructor = serviceClass.declaredConstructors.single()
      val arguments = constructor.parameterTypes.map { if (it == CoroutineScope::class.java) coroutineScope else this }
      constructor.newInstance(*arguments.toTypedArray())
    })
  }
}

interface DumbAware
