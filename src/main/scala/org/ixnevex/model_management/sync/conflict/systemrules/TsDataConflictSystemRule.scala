package org.ixnevex.model_management.sync.conflict.systemrules

import org.ixnevex.model_management.core.{ModelElementLists, PlayerSync}
import org.slf4j.LoggerFactory

/**
  * TsDataConflictSystemRule ensures data integrity by comparing timestamps of the
  * local and remote element specified. If the local timestamp is newer than the timestamp
  * of the data received with the modification request, no change will be performed.
  *
  */
class TsDataConflictSystemRule extends DataConflictSystemRule {

  val logger = LoggerFactory.getLogger(classOf[TsDataConflictSystemRule])

  /**
   * @see DataConflictSystemRule
   */
  override def getRuleName(): String = "TsDataConflictSystemRule"

  /**
    * If timestamp is higher, than return true, false otherwise. This will
    * ensure that an older element will not overwrite a newer one.
    *
    * @param ts the timestamp of the potentially modified element
    * @param guid the GUID of the element, which should be updated
    * @param elementKey the key of the element (e.g. mb_element) to access the globalArray
    * @return true if the remote element can be updated on local model, false otherwise
    */
  override def resolveModificationConflicts(ts: Int, modifier: String,
                                            guid: String, elementKey: String): (Boolean, PlayerSync) = {
    // Only the direct elements of elementKey are searched. A guid that is not found there yields
    // (false, null), so the second value needs a null check.
    val elementSet: Set[PlayerSync] = ModelElementLists
      .getDirectElementsFromType(elementKey)
    for (playerSync <- elementSet) {
      // The comparison is strict, so a remote ts equal to the local one is accepted. For example,
      // local 5 with remote 5 passes, and local 6 with remote 5 is rejected. A deleted entry is
      // only logged and is still compared.
      if (playerSync.guid == guid) {
        //if the element was marked as deleted, it is somehow contradictory as only unreferenced elements are deleted
        if (playerSync.deleted)
          logger.error("Detected deleted element in ModelElementsList ... this should not occur!")
        //if timestamp is higher, reject change
        if (playerSync.ts > ts) {
          logger.error("TS-Rule detected conflict (MOD-MOD): " + guid)
          return (false, playerSync)
        }
        logger.info("TS-Rule passed by " + guid)
        return (true, playerSync)
      }
    }
    //this can only happen, when another element references this one, which raises concerns about the integrity of the model
    logger.error("TS-Rule detected conflict (DEL-MOD): " + guid)
    (false, null)
  }

  /**
    * If timestamp is lower, than return true, false otherwise. This will
    * ensure that an older element will not delete a newer one.
    *
    * @param ts the timestamp of the potentially modified element
    * @param guid the GUID of the element, which should be updated
    * @param elementKey the key of the element (e.g. mb_element) to access the globalArray
    * @return true if the remote element can be deleted on local model, false otherwise
    */
  override def resolveDeletionConflicts(ts: Int, modifier: String,
                                        guid: String, elementKey: String): (Boolean, PlayerSync) = {
    // Unlike modification, this expects the deletion timestamp in negated form, as the comparison
    // further down shows.
    val elementSet: Set[PlayerSync] = ModelElementLists
      .getDirectElementsFromType(elementKey)
    for (playerSync <- elementSet) {
      // The deletion ts is negated before the comparison. A ts of -7 is checked as 7, so a local
      // ts of 8 rejects it and 7 or lower accepts it. A positive ts turns negative, so any local
      // ts of -6 or above rejects it.
      if (playerSync.guid == guid) {
        //if the element was marked as deleted, it is somehow contradictory as only unreferenced elements are deleted
        if (playerSync.deleted)
          logger.error("Detected deleted element in ModelElementsList ... this should not occur!")
        //if timestamp is higher, reject change
        if (playerSync.ts > ts * (-1)) {
          logger.error("TS-Rule detected conflict (MOD-DEL): " + guid)
          return (false, playerSync)
        }
        logger.info("TS-Rule passed by " + guid)
        return (true, playerSync)
      }
    }
    //this can only happen, when another element references this one, which raises concerns about the integrity of the model
    logger.error("TS-Rule detected conflict (DEL-DEL): " + guid)
    (false, null)
  }

}
