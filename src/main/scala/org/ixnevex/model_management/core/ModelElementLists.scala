package org.ixnevex.model_management.core

import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

/**
  * Holds all live model elements, by the name of their class and then by guid
  */
object ModelElementLists {

  val elements = new ConcurrentHashMap[String, ConcurrentHashMap[String, PlayerSync]]()

  def add(element: PlayerSync): Unit = {
    elements.computeIfAbsent(element.getClass.getName, _ => new ConcurrentHashMap[String, PlayerSync]()).put(element.guid, element)
  }

  def remove(element: PlayerSync): Unit = {
    val typeElements = elements.get(element.getClass.getName)
    if (typeElements != null) {
      typeElements.remove(element.guid)
    }
  }

  /**
    * @return the element with this guid, null if there is none
    */
  def getElementByGuid(guid: String): PlayerSync = {
    elements.values().asScala.iterator.map(p => p.get(guid)).find(p => p != null).orNull
  }

  /**
    * @return the elements whose class is exactly className
    */
  def getDirectElementsFromType(className: String): Set[PlayerSync] = {
    val typeElements = elements.get(className)
    if (typeElements == null) Set() else typeElements.values().asScala.toSet
  }
}
