// Stand-in for the IDE platform.
package com.intellij.openapi.extensions

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

private val pluginXml by lazy {
  DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ExtensionPointName::class.java.getResourceAsStream("/META-INF/plugin.xml"))
}

internal fun pluginXmlElements(tag: String) = pluginXml.getElementsByTagName(tag).let { nodes -> List(nodes.length) { nodes.item(it) as Element } }

internal fun Element.instantiate(attribute: String): Any = Class.forName(getAttribute(attribute)).getDeclaredConstructor().newInstance()

class ExtensionPointName<T : Any>(private val name: String) {
  // Instantiates anew on each read; the platform creates each extension once and reuses it.
  val extensionList: List<T>
    get() = pluginXmlElements("*").filter { element ->
      val parent = element.parentNode as? Element
      parent?.tagName == "extensions" && "${parent!!.getAttribute("defaultExtensionNs")}.${element.tagName}" == name
    }.map { it.instantiate("implementation") as T }
}
