package org.ixnevex.model_management.sync.lock

/**
 * Token that marks model elements as locked by one synchronisation run.
 * @param id id of the lock; requests with the same id share it
 * @param creationDate System.nanoTime() at which the lock was created
 */
case class ElementLock(id: String, creationDate: Long) {
  def getId(): String = id
  def getCreationDate(): Long = creationDate
}
