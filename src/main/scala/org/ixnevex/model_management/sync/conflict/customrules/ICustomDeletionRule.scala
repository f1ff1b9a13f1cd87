package org.ixnevex.model_management.sync.conflict.customrules

import org.ixnevex.model_management.core.PlayerSync

/**
 * Interface to be used to let users define own deletion rules.
 */
trait ICustomDeletionRule {
  def getRuleName(): String
  /**
   * Applied to every deletion; no flag limits which deletions it covers.
   */
  def matchesRule(element: PlayerSync, senderOwner: String): Boolean
}
