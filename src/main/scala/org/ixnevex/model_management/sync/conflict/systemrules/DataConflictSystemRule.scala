package org.ixnevex.model_management.sync.conflict.systemrules

import org.ixnevex.model_management.core.PlayerSync

/**
 * Interface grouping all Rules related to data conflicts
 */
trait DataConflictSystemRule {

  /**
   * @return Name of the System Rule
   */
  def getRuleName(): String

  /**
   * Resolves conflicts regarding modifications to elements (attributes)
   *
   * @param ts Client Timestamp
   * @param modifier Modifier Key
   * @param guid Global Unique Id of Element
   * @param elementKey Key
   * @return Resolution
   */
  def resolveModificationConflicts(ts: Int, modifier: String, guid: String, elementKey: String): (Boolean, PlayerSync)

  /**
   * Resolves conflicts regarding deletion of elements (attributes)
   *
   * @param ts Client Timestamp
   * @param modifier Modifier Key
   * @param guid Global Unique Id of Element
   * @param elementKey Key
   * @return Resolution
   */
  def resolveDeletionConflicts(ts: Int, modifier: String, guid: String, elementKey: String): (Boolean, PlayerSync)

}
