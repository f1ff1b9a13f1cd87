package org.ixnevex.model_management.sync.conflict.systemrules

import org.ixnevex.model_management.core.{ ModelElementLists, PlayerSync }
import org.slf4j.LoggerFactory

/**
  * OwnerDataConflictSystemRule ensures data integrity by comparing the owner of
  * the local and remote element specified with the modifier of the element.
  * If the owner is not matching with the modifier no change the model will be
  * made.
  *
  */
class OwnerDataConflictSystemRule extends DataConflictSystemRule {

  val logger = LoggerFactory.getLogger(classOf[OwnerDataConflictSystemRule])

  /**
    * @see DataConflictSystemRule
    */
  override def getRuleName(): String = "OwnerDataConflictSystemRule"

  /**
    * If the owner of the local element matches the modifier, return true,
    * false otherwise.
    *
    * @param ts the timestamp of the potentially modified element
    * @param modifier the modifier this modification
    * @param guid the GUID of the element, which should be updated
    * @param elementKey the key of the element (e.g. mb_element) to access the globalArray
    * @return true if the remote element can be updated on local model, false otherwise
    */
  override def resolveModificationConflicts(ts: Int, modifier: String,
    guid: String, elementKey: String): (Boolean, PlayerSync) = {
    // Only the direct elements stored under elementKey are searched. A guid that is stored under
    // another key counts as missing and gives (false, null).
    val elementSet: Set[PlayerSync] = ModelElementLists
      .getDirectElementsFromType(elementKey)
    // The first entry with a matching guid decides the result. A Set has no fixed order, so if
    // guids repeat, which entry wins is arbitrary.
    for (playerSync <- elementSet) {
      if (playerSync.guid == guid) {
        //if the element was marked as deleted, it is somehow contradictory as only unreferenced elements are deleted
        if (playerSync.deleted) {
          logger.error("Detected deleted element in ModelElementsList ... this should not occur!")
        }
        //if owner is not matching with modifier, reject change
        if (playerSync.owner != modifier) {
          logger.error("Owner-Rule detected conflict (MOD-MOD): " + guid)
          return (false, playerSync)
        }
        logger.info("Owner-Rule passed by " + guid)
        return (true, playerSync)
      }
    }
    //this can only happen, when another element references this one, which raises concerns about the integrity of the model
    logger.error("Owner-Rule detected conflict (DEL-MOD): " + guid)
    (false, null)
  }

  /**
    * If the owner of the local element matches the modifier, return true,
    * false otherwise.
    *
    * @param ts the timestamp of the potentially modified element
    * @param modifier the player who modifies this modification (should be equal to owner)
    * @param guid the GUID of the element, which should be updated
    * @param elementKey the key of the element (e.g. mb_element) to access the globalArray
    * @return true if the remote element can be deleted on local model, false otherwise
    */
  override def resolveDeletionConflicts(ts: Int, modifier: String,
    guid: String, elementKey: String): (Boolean, PlayerSync) = {
    // The lookup and outcome are the same as for modification; only the logged conflict label
    // differs. A guid that is not found is refused with (false, null).
    val elementSet: Set[PlayerSync] = ModelElementLists
      .getDirectElementsFromType(elementKey)
    for (playerSync <- elementSet) {
      if (playerSync.guid == guid) {
        //if the element was marked as deleted, it is somehow contradictory as only unreferenced elements are deleted
        if (playerSync.deleted) {
          logger.error("Detected deleted element in ModelElementsList ... this should not occur!")
        }
        //if owner is not mathing with modifier, reject change
        if (playerSync.owner != modifier) {
          logger.error("Owner-Rule detected conflict (MOD-DEL): " + guid)
          return (false, playerSync)
        }
        logger.info("Owner-Rule passed by " + guid)
        return (true, playerSync)
      }
    }
    //this should only happen, when the element was deleted by another player which has to be respected
    logger.error("Owner-Rule detected conflict (DEL-DEL): " + guid)
    (false, null)
  }
}
