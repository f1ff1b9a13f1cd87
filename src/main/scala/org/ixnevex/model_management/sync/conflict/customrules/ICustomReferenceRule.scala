package org.ixnevex.model_management.sync.conflict.customrules

import org.ixnevex.model_management.core.PlayerSync

/**
 * Interface to be used to let users define own reference rules.
 */
trait ICustomReferenceRule {
  def getRuleName(): String
  /**
   * True restricts the rule to reference deletions, false to all other reference changes.
   */
  def isReferenceDeletionRule(): Boolean
  def matchesRule(referencingElement: PlayerSync, referencedElement: PlayerSync, senderRv: Int, senderOwner: String, collection: String): Boolean
}
