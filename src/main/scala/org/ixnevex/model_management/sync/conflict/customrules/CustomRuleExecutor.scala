package org.ixnevex.model_management.sync.conflict.customrules

import org.ixnevex.model_management.core.PlayerSync
import org.slf4j.LoggerFactory

import scala.collection.mutable.ListBuffer

/**
 * Class to maintain and execute custom rules.
 */
object CustomRuleExecutor {
  private val logger = LoggerFactory.getLogger(CustomRuleExecutor.getClass)

  /**
   * Shared by all callers of this object; the add methods treat rule names as keys, so at most one
   * rule per name is kept.
   */
  private var refRules: ListBuffer[ICustomReferenceRule] = ListBuffer[ICustomReferenceRule]()
  private var deletionRules: ListBuffer[ICustomDeletionRule] = ListBuffer[ICustomDeletionRule]()

  /**
   * Returns the live buffer, so changes made through it skip the duplicate-name check.
   */
  def getRefRules(): ListBuffer[ICustomReferenceRule] = refRules
  def getDeletionRules(): ListBuffer[ICustomDeletionRule] = deletionRules

  def logRules() : Unit = {
    logger.debug("*** Custom Reference Rules:")
    for (r <- refRules) {
      logger.debug("****** " + r.getRuleName())
    }
    logger.debug("*** Custom Deletion Rules:")
    for (r <- deletionRules) {
      logger.debug("****** " + r.getRuleName())
    }
  }

  def addCustomDeletionRule(rule: ICustomDeletionRule) : Unit = {
    // check that rule is not added twice
    for (r <- deletionRules) {
      // The first rule registered under a name wins; a later rule with the same name is silently
      // dropped.
      if (r.getRuleName() == rule.getRuleName()) {
        return
      }
    }

    deletionRules += rule
  }

  def removeCustomDeletionRule(ruleName: String) : Unit = {
    for (r <- deletionRules) {
      if (r.getRuleName() == ruleName) {
        deletionRules -= r
        // Returning right after the removal stops iteration over the buffer just modified.
        return
      }
    }
  }

  def addCustomReferenceRule(rules: ICustomReferenceRule*) : Unit = {
    for (rule <- rules) {
      // check that rule is not added twice
      if (!refRules.exists(r => r.getRuleName() == rule.getRuleName())) {
        refRules += rule
      }
    }
  }

  def removeCustomReferenceRule(ruleName: String) : Unit = {
    for (r <- refRules) {
      if (r.getRuleName() == ruleName) {
        refRules -= r
        return
      }
    }
  }

  /**
   * Checks if a reference matches ALL custom rules.
   *
   * @param referencingElement from where the reference originates
   * @param referencedElement where the reference points to
   * @param senderRv rv of the where the reference came from
   * @param isDeletion whether the reference is being deleted in this sync
   * @return true if all rules match, false otherwise
   */
  def matchesAllCustomReferenceRules(referencingElement: PlayerSync, referencedElement: PlayerSync, senderRv: Int, isDeletion: Boolean, senderOwner: String, collection: String): Boolean = {
    for (r <- refRules) {
      // Rules for the other kind of change are skipped; if none apply, the result is true.
      if (r.isReferenceDeletionRule() == isDeletion) {
        logger.info("####### Executing rule: " + r.getRuleName())
        if (!r.matchesRule(referencingElement, referencedElement, senderRv, senderOwner, collection)) {
          return false
        }
      }
    }
    true
  }

  /**
   * Checks if a reference matches AT LEAST ONE custom rule.
   *
   * @param referencingElement from where the reference originates
   * @param referencedElement where the reference points to
   * @param senderRv rv of the where the reference came from
   * @param isDeletion whether the reference is being deleted in this sync
   * @return true if at least one rule match, false otherwise
   */
  def matchesMinOneCustomReferenceRule(referencingElement: PlayerSync, referencedElement: PlayerSync, senderRv: Int, isDeletion: Boolean, senderOwner: String, collection: String): Boolean = {
    // Only a fully empty rule set yields true; with rules present but none matching the deletion
    // flag, the result is false.
    if (refRules.isEmpty) {
      return true
    }

    for (r <- refRules) {
      if ((r.isReferenceDeletionRule() == isDeletion) && (r.matchesRule(referencingElement, referencedElement, senderRv, senderOwner, collection))) {
        return true
      }
    }
    false
  }

  /**
   * Checks if a deletion matches ALL custom rules.
   *
   * @param element element being deleted
   * @return true if all rules match, false otherwise
   */
  def matchesAllCustomDeletionRules(element: PlayerSync, senderOwner: String): Boolean = {
    for (r <- deletionRules) {
      if (!r.matchesRule(element, senderOwner)) {
        return false
      }
    }
    true
  }

  /**
   * Checks if a deletion matches AT LEAST ONE custom rule.
   *
   * @param element element being deleted
   * @return true if at least one rule match, false otherwise
   */
  def matchesMinOneCustomDeletionRule(element: PlayerSync, senderOwner: String): Boolean = {
    // No deletion rules means every deletion is accepted.
    if (deletionRules.size == 0) {
      return true
    }

    for (r <- deletionRules) {
      if (r.matchesRule(element, senderOwner)) {
        return true
      }
    }
    false
  }
}
