package org.ixnevex.model_management.sync.conflict.systemrules

import org.ixnevex.model_management.core.PlayerSync
import org.slf4j.LoggerFactory

import scala.collection.mutable.ListBuffer

/**
 * Class containing result of a delete conflict
 *
 * @param wasDeleted was the attribute actually deleted?
 * @param sync        the sync object
 */
case class DeletionDataConflictResolutionResult(wasDeleted: Boolean, sync: PlayerSync)

/**
 * Executor and administrator for System Rules
 */
object SystemRuleExecutor {

  private val logger = LoggerFactory.getLogger(getClass)

  private var refRules: ListBuffer[ReferenceConflictSystemRule] = new ListBuffer()
  private var dataRules: ListBuffer[DataConflictSystemRule] = new ListBuffer()

  /**
   * This is the live buffer, so changes made through it alter which rules run.
   */
  def getRefRules(): ListBuffer[ReferenceConflictSystemRule] = refRules

  def getDataRules(): ListBuffer[DataConflictSystemRule] = dataRules

  /**
   * Logs all available rules
   */
  def logRules(): Unit = {
    logger.debug("*** System Reference Rules:")
    for (r <- refRules) {
      logger.debug(s"****** ${r.getRuleName()}")
    }
    logger.debug("*** System Data Rules:")
    for (r <- dataRules) {
      logger.debug(s"****** ${r.getRuleName()}")
    }
  }

  /**
   * Adds new System Data Rules to the Executor
   *
   * @param rules the rules to be added
   */
  def addSystemDataRule(rules: DataConflictSystemRule*): Unit = {
    // The list grows as each rule is added, so two rules with the same name in one call keep only
    // the first.
    for (rule <- rules) {
      // skip rules whose name is already registered
      if (!dataRules.exists(r => r.getRuleName() == rule.getRuleName())) {
        dataRules += rule
      }
    }
  }

  /**
   * Removes a System Data Rules from the Executor
   *
   * @param ruleName name of the rule to be removed
   */
  def removeSystemDataRule(ruleName: String): Unit = {
    for (r <- dataRules) {
      if (r.getRuleName() == ruleName) {
        // Returning right after removal stops iteration over the modified buffer; names are
        // unique, so there is at most one match.
        dataRules -= r
        return
      }
    }
  }

  /**
   * Adds new System Reference Rule to the Executor
   *
   * @param rule the rule to be added
   */
  def addSystemReferenceRule(rule: ReferenceConflictSystemRule): Unit = {
    // A rule with an already registered name is ignored, keeping the earlier one.
    for (r <- refRules) {
      if (r.getRuleName() == rule.getRuleName()) {
        return
      }
    }
    refRules += rule
  }

  /**
   * Removes a System Reference Rules from the Executor
   *
   * @param ruleName name of the rule to be removed
   */
  def removeSystemReferenceRule(ruleName: String): Unit = {
    for (r <- refRules) {
      if (r.getRuleName() == ruleName) {
        refRules -= r
        return
      }
    }
  }

  /**
   * Resolves conflicts regarding modifications to elements (attributes)
   *
   * @param ts         Client Timestamp
   * @param modifier   Modifier Key
   * @param guid       Global Unique Id of Element
   * @param elementKey Key
   * @return Resolution
   */
  def resolveDataModificationConflicts(ts: Int, modifier: String, guid: String, elementKey: String): (Boolean, PlayerSync) = {
    // Rules are asked in registration order and the first one reporting true wins, so an earlier
    // rule shadows later ones for the same conflict.
    for (r <- dataRules) {
      val res = r.resolveModificationConflicts(ts, modifier, guid, elementKey)
      if (res._1) {
        return res
      }
    }
    (false, null)
  }

  /**
   * Resolves conflicts regarding deletion of elements (attributes)
   *
   * @param ts         Client Timestamp
   * @param modifier   Modifier Key
   * @param guid       Global Unique Id of Element
   * @param elementKey Key
   * @return Resolution
   */
  def resolveDataDeletionConflicts(ts: Int, modifier: String, guid: String, elementKey: String): (Boolean, PlayerSync) = {
    for (r <- dataRules) {
      val res = r.resolveDeletionConflicts(ts, modifier, guid, elementKey)
      if (res._1) {
        return res
      }
    }
    (false, null)
  }

  /**
   * Resolves conflicts caused by deleted referenced elements (attributes)
   *
   * @param guid       Global Unique Id of Element
   * @param elementKey Key
   * @return Resolution
   */
  def resolveDeletedReferencedElementReferenceConflicts(guid: String, elementKey: String): PlayerSync = {
    // The first non-null resolution wins, so registration order decides which rule applies.
    for (r <- refRules) {
      val res = r.resolveDeletedReferencedElementConflicts(guid, elementKey)
      if (res != null) {
        return res
      }
    }
    // Null means no reference rule produced a resolution.
    null
  }

  /**
   * Resolves conflicts caused by deleted referencing elements (attributes)
   *
   * @param guid       Global Unique Id of Element
   * @param elementKey Key
   * @return Resolution
   */
  def resolveDeletedReferencingElementReferenceConflicts(guid: String, elementKey: String): PlayerSync = {
    for (r <- refRules) {
      val res = r.resolveDeletedReferencingElementConflicts(guid, elementKey)
      if (res != null) {
        return res
      }
    }
    null
  }

}
