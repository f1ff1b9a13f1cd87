package org.ixnevex.model_management.sync.lock

import org.ixnevex.model_management.core.ModelElementLists
import org.ixnevex.model_management.util.UuidUtil
import org.slf4j.LoggerFactory

import scala.collection.mutable
import scala.collection.convert.ImplicitConversions._

/**
 * Result of a lock request.
 * @param success true, if and only if the requested lock was granted
 * @param lock the ElementLock (null, if the requested lock was not granted)
 * @param wasDeleted true if an element that should be locked was not found (deleted by other player)
 */
case class LockResult(success: Boolean, lock: ElementLock, wasDeleted :Boolean)
/**
 * Result of a request to lock a list of elements.
 * @param lock the ElementLock (null, if the requested lock was not granted)
 * @param elements elements that were locked
 */
case class ElementListLockResult(lock: ElementLock, elements: mutable.ListBuffer[SynchronizationAware])

/**
 * Provides functionality to lock model elements of a player and referenced model elements.
 */
object ElementLockProvider {
  val logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Time in ms, after which a lock is considered stale.
   */
  var TIMEOUT = 0

  /**
   * Checks if a lock is stale (lock timeout exceeded).
   * @param lock the lock
   * @return true, if the lock timeout is exceeded
   */
  def lockIsStale(lock: ElementLock): Boolean = {
    // A missing lock counts as stale, so callers can treat both "no lock" and "expired lock" as
    // free to take.
    if(lock == null) {
      return true
    }

    val lockTime = lock.getCreationDate
    val isStale = (System.nanoTime() - lockTime) / 1000000 > TIMEOUT
    if (isStale) {
      logger.info(s"Found stale lock with id: ${lock.getId}")
    }
    isStale
  }

  /**
   * Creates a lock object. The creation of the object does not actually lock anything.
   * @return the newly created lock object
   */
  def provideLockObject(): ElementLock = {
    // This only builds the token. No element refers to it until a provide method assigns it.
    ElementLock(UuidUtil.generateUuid(), System.nanoTime())
  }

  /**
   * Locks a player and all referenced elements (some referenced elements like loops are not locked).
   * When attempting to lock already locked elements, the lock request will be denied. It will also be denied when trying
   * to lock a lement that does not exist because it was deleted. The caller must remove the player if the wasDeleted
   * flag is set.
   * @param guid the guid of the player
   * @return information about locked elements and the success (see [[LockResult]])
   */
  def provideLock(guid: String): LockResult = {
    // A fresh id never matches an existing lock, so any non-stale lock on a related element denies
    // this request.
    provideLockWithId(guid, UuidUtil.generateUuid())
  }

  /**
   * Locks a player and all referenced elements in system.Be aware of loops and make sure
   * to stop locking them. (some referenced elements like loops are not locked)
   * When attempting to lock already locked elements, the lock request will be denied. It will also be denied when trying
   * to lock a lement that does not exist because it was deleted. The caller must remove the player if the wasDeleted
   * flag is set.
   * @param guid the guid of the player
   * @param id id of the lock
   * @return information about locked elements and the success (see [[LockResult]])
   */
  def provideLockWithId(guid: String, id: String): LockResult = {
    // The check and the assignment run under one monitor, so no other lock request can slip in
    // between them.
    this.synchronized({
      val player: SynchronizationAware = ModelElementLists.getElementByGuid(guid)
      if(player == null) {
        return LockResult(success = false, null, wasDeleted = true)
      }
      val lock = ElementLock(id, System.nanoTime())
      var alreadyLocked = false

      // only lock, if all elements are not locked at the moment
      for (p <- player.getRelatedObjects()) {
        try {
          if (p.lock != null) {
            val lockId = p.lock.getId
            if (lockId != id && !lockIsStale(p.lock)) {
              alreadyLocked = true
            }
          }
        }
        catch {
          // A related element whose lock access throws is treated as taken. The result still
          // reports wasDeleted = false, so the caller is not told to remove the player.
          case _: NullPointerException =>
            // cannot be locked (and should not, since it was deleted)
            alreadyLocked = true
        }
      }
      // lock all elements
      if (!alreadyLocked) {
        // This is reached only when the first pass found no conflict, so the request locks either
        // every related element or none.
        for (p <- player.getRelatedObjects()) {
          p.lock = lock
          logger.info(s"Created new lock with id ${lock.getId()} for element ${p.guid}")
        }
      }
      if (alreadyLocked) {
        LockResult(success = false, null, wasDeleted = false)
      } else {
        LockResult(success = true, lock, wasDeleted = false)
      }
    })
  }

  /**
   * Locks a list of elements and all elements that can be reached using related objects (some related elements like
   * loops are not locked). If one element can not be locked, no members of the list will be locked and the request is
   * denied entirely.
   * @param elements guids of elements
   * @param id id of the lock
   * @return information about locked elements and the success (see [[ElementListLockResult]])
   */
  def provideLockWithIdForElementList(elements: Set[String], id: String) : ElementListLockResult = {
    this.synchronized(
    {
      val lock = ElementLock(id, System.nanoTime())

      val referencedElementsToBeLocked : mutable.ListBuffer[SynchronizationAware] = new mutable.ListBuffer[SynchronizationAware]()

      // Guids with no element are skipped rather than denying the request. An empty or fully
      // deleted set returns an empty list with a granted lock.
      for(e <- elements) {
        val lockElement: SynchronizationAware = ModelElementLists.getElementByGuid(e)
        if(lockElement != null) {

          for (p <- lockElement.getRelatedObjects()) {
            try {
              if (p.lock != null) {
                val lockId = p.lock.getId
                if (lockId != id && !lockIsStale(p.lock)) {
                  // Returning here is all-or-nothing: locks are assigned only after every element
                  // has been checked.
                  return ElementListLockResult(null, mutable.ListBuffer())
                }
              }
              // A ListBuffer does not drop duplicates, so elements shared between related-object
              // sets appear more than once in the returned list.
              referencedElementsToBeLocked += p
            } catch {
              case _: NullPointerException =>
                // cannot be locked (and should not, since it was deleted)
                return ElementListLockResult(null, mutable.ListBuffer())
            }
          }

        }
      }


      for(elem <- referencedElementsToBeLocked) {
        elem.lock = lock
      }

      ElementListLockResult(lock, referencedElementsToBeLocked)
    })
  }

  /**
   * Locks elements from other models, that are referenced by attributes of a player.
   * @param referencingElementGuid guid of player
   * @param referencingElementModel name of model of player
   * @param elements elements from other models, that are referenced by attributes of the player
   * @param id id of lock
   * @return information about locked elements and the success (see [[LockResult]])
   */
  def provideLockForElements(referencingElementGuid: String, referencingElementModel: String,
                             elements: Map[String, Set[String]], id: String) = {
    provideLockWithIdForElements(referencingElementGuid, referencingElementModel, elements, id)
  }

  /**
   * Locks elements from other models, that are referenced by attributes of a player. Will be denied if there are already
   * locked elements.
   * @param referencingElementGuid guid of player
   * @param referencingElementModel name of model of player
   * @param elements elements from other models, that are referenced by attributes of player
   * @param id id of lock
   * @return information about locked elements and the success (see [[LockResult]]
   */
  def provideLockWithIdForElements(referencingElementGuid: String, referencingElementModel: String, elements: Map[String, Set[String]], id: String): LockResult = {

    this.synchronized({
      val lock = ElementLock(id, System.nanoTime())
      val referencingModelElement: SynchronizationAware = ModelElementLists.getElementByGuid(referencingElementGuid)
      var foundReferencingElement = false
      // A Set, so elements reachable from both the player and the referenced elements are locked
      // once.
      var referencedElementsToBeLocked : Set[SynchronizationAware] = Set()

      if(referencingModelElement != null) {
        for (p <- referencingModelElement.getRelatedObjects()) {
          if (p.lock != null) {
            val lockId = p.lock.getId
            if (lockId != id && !lockIsStale(p.lock)) {
              return LockResult(success = false, null, wasDeleted = false)
            }
          }
          referencedElementsToBeLocked += p

        }
        foundReferencingElement = true
      }
      // referencing element was deleted by another player
      if(!foundReferencingElement) {
        // Only a missing referencing element reports wasDeleted. Missing referenced guids below
        // are skipped silently.
        return LockResult(success = false, null, wasDeleted = true)
      }

      for ((k,v) <- elements) {
        for (guid <- v) {
          val player: SynchronizationAware = ModelElementLists.getElementByGuid(guid)
          if(player != null) {
            for (p <- player.getRelatedObjects()) {
              if (p.lock != null) {
                val lockId = p.lock.getId
                if (lockId != id && !lockIsStale(p.lock)) {
                  logger.info(s"wrong elem: ${p.guid}")
                  return LockResult(success = false, null, wasDeleted = false)
                }
              }
              referencedElementsToBeLocked += p
            }
          }
        }
      }

      // Reached only when every check passed, so a denial leaves no element locked by this call.
      for(elem <- referencedElementsToBeLocked) {
        elem.lock = lock
      }
      LockResult(success = true, lock, wasDeleted = false)
    })
  }

  /**
   * Removes a lock from an element
   * @param typedElement the element
   * @param lockId id of the lock
   */
  private def unlock(typedElement: SynchronizationAware, lockId: String) : Unit = {
    // Its related objects are cleared below only where they hold the same lock id.
    if(typedElement.lock != null && typedElement.lock.getId() == lockId) {
      typedElement.lock = null
      for(e1 <- typedElement.getRelatedObjects()) {
        if (e1.lock != null && e1.lock.getId() == lockId) {
          logger.info(s"Unlocking element: ${e1.guid}")
          e1.lock = null
        }
      }
    }
  }

  /**
   * Removes the locks from all elements in some models, if they match a given id.
   * @param models the names of the models (only elements of players will be passed as a parameter)
   * @param lockId the id of the lock
   */
  def removeLocks(models: Set[String], lockId: String): Unit = {
    this.synchronized({
      for(m <- models) {
        // Only direct elements of each model are visited. Their related objects are unlocked
        // through unlock.
        for (e <- ModelElementLists.getDirectElementsFromType(m)) {
          unlock(e, lockId)
        }
      }
    })
  }

  /**
   * Removes the lock from all elements in the system, if the id of the lock matches some id.
   * @param lockId id of the lock
   */
  def removeLocksInAllModels(lockId: String): Unit = {
    this.synchronized({
      // Every element of every type is visited, so this clears all locks carrying this id, at a
      // cost proportional to the whole model.
      ModelElementLists.elements.forEach((_, typeElements) => {
        for(e <- typeElements.values()) {
          unlock(e, lockId)
        }
      })
    })
  }

  /**
   * Removes a lock from a single element with a given guid, if the id of the lock matches some id.
   * @param lockId id of the lock
   */
  private def _removeLockFromElement(lockId: String, guid: String): Unit = {
    // This takes no monitor itself. Callers must already hold this object's lock, as both public
    // wrappers do.
    val typedElement: SynchronizationAware = ModelElementLists.getElementByGuid(guid)
    if(typedElement != null) {
      if (typedElement.lock != null && typedElement.lock.getId() == lockId && typedElement.guid == guid) {
        unlock(typedElement, lockId)
      }
    }
  }

  /**
   * Removes a lock from a single element with a given guid, if the id of the lock matches some id.
   * @param lockId id of the lock
   */
  def removeLocksFromElement(lockId: String, guid: String): Unit = {
    this.synchronized({
      _removeLockFromElement(lockId,guid)
    })
  }

  /**
   * Removes locks from single elements with a given guid, if the id of the lock matches some id.
   * @param lockId id of the lock
   */
  def removeLocksFromElements(lockId: String, guids: Set[String]):Unit = {
    this.synchronized({
      // All guids are processed under one monitor, so no lock request interleaves with a partial
      // removal.
      for (guid <- guids) {
        _removeLockFromElement(lockId, guid)
      }
    })
  }
}
