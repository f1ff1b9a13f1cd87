/*
 * Looks up an element by guid among the elements stored under a key, returning it only if it is
 * not marked deleted, or null after logging when no such entry exists. The two lookup methods scan
 * in the same way and differ only in log level and message. The deprecated counter check accepts a
 * remote rv equal to the local one, or a remote 0 against a local 1.
 */
package org.ixnevex.model_management.sync.conflict.systemrules

import org.ixnevex.model_management.core.{ModelElementLists, PlayerSync}
import org.slf4j.LoggerFactory

class TsReferenceConflictSystemRule extends ReferenceConflictSystemRule {

  val logger = LoggerFactory.getLogger(classOf[TsReferenceConflictSystemRule])

  /**
   * @see ReferenceConflictSystemRule
   */
  override def getRuleName(): String = "TsReferenceConflictSystemRule"

  /**
   * @see ReferenceConflictSystemRule
   */
  override def resolveDeletedReferencedElementConflicts(guid: String, elementKey: String): PlayerSync = {
    val elementSet: Set[PlayerSync] = ModelElementLists
      .getDirectElementsFromType(elementKey)
    for (playerSync <- elementSet) {
      if (playerSync.guid == guid) {
        // A deleted match is only logged and the scan goes on, so the result is null unless
        // another entry with this guid is not deleted.
        if (!playerSync.deleted) return playerSync
        logger.warn("Detected deleted element in ModelElementsList ... this should not occur!")
      }
    }
    // Also reached when the set is empty; callers get null as the signal that the referenced
    // element is gone.
    logger.info("Detected ref-conflict (ADD-REF/DEL-REF): " + guid)
    null
  }

  /**
   * @see ReferenceConflictSystemRule
   */
  override def resolveDeletedReferencingElementConflicts(guid: String, elementKey: String): PlayerSync = {
    val elementSet: Set[PlayerSync] = ModelElementLists
      .getDirectElementsFromType(elementKey)
    for (playerSync <- elementSet) {
      if (playerSync.guid == guid) {
        if (!playerSync.deleted) return playerSync
        logger.warn("Detected deleted element in ModelElementsList ... this should not occur!")
      }
    }
    // Logged as an error, unlike the info-level miss for referenced elements.
    logger.error("Detected ref-conflict (REF-MOD-DEL/REF-MOD-ADD): " + guid)
    null
  }

  //@see ReferenceConflictSystemRule
  @deprecated
  override def resolveReferenceCounterConflicts(rv: Int, referencingElement: PlayerSync): Boolean = {
    (rv == referencingElement.rv || (rv == 0 && referencingElement.rv == 1))
  }
}
