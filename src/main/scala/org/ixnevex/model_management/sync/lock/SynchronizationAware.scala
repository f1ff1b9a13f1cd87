package org.ixnevex.model_management.sync.lock

import org.ixnevex.model_management.core.ModelElementLists

/**
 * Synchronisation state of a model element. A new element registers itself in ModelElementLists.
 * @param lock Locking information
 * @param guid Globally unique identifier
 * @param owner Guid of the owner of this element
 */
abstract class SynchronizationAware(var lock: ElementLock, val guid: String, var owner: String) {
  var ts: Int = 0
  var rv: Int = 0
  var deleted: Boolean = false

  def isDeleted: Boolean = deleted

  /**
   * The element itself and the elements it refers to; null stands for one that no longer exists.
   */
  def getRelatedObjects(): Set[SynchronizationAware]

  /**
   * Marks the element deleted and removes it from ModelElementLists.
   */
  def deleteObjectFromSynchro(): Unit = {
    deleted = true
    ModelElementLists.remove(this)
  }

  ModelElementLists.add(this)
}
