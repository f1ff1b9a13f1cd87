/*
 * Tests how SystemRuleExecutor and CustomRuleExecutor combine registered rules. Three stub rule
 * classes return fixed answers, so each test controls every outcome. Because both executors are
 * global, each test removes what it registers. The tests expect that a name registered twice keeps
 * the first rule and that the first passing data rule's result is returned. They also expect that
 * custom reference rules only apply to their kind of change.
 */
package org.ixnevex.model_management

import org.ixnevex.model_management.Models._
import org.ixnevex.model_management.core.PlayerSync
import org.ixnevex.model_management.sync.conflict.customrules.{CustomRuleExecutor, ICustomDeletionRule, ICustomReferenceRule}
import org.ixnevex.model_management.sync.conflict.systemrules.{DataConflictSystemRule, SystemRuleExecutor}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RuleExecutorTest {

  /**
   * Returns the same fixed pair for both modification and deletion conflicts.
   */
  class DataRule(name: String, result: (Boolean, PlayerSync)) extends DataConflictSystemRule {
    override def getRuleName(): String = name
    override def resolveModificationConflicts(ts: Int, modifier: String, guid: String, elementKey: String): (Boolean, PlayerSync) = result
    override def resolveDeletionConflicts(ts: Int, modifier: String, guid: String, elementKey: String): (Boolean, PlayerSync) = result
  }

  /**
   * deletion says which kind of reference change the rule covers; matchesRule ignores its
   * arguments and returns matches.
   */
  class RefRule(name: String, deletion: Boolean, matches: Boolean) extends ICustomReferenceRule {
    override def getRuleName(): String = name
    override def isReferenceDeletionRule(): Boolean = deletion
    override def matchesRule(referencing: PlayerSync, referenced: PlayerSync, senderRv: Int, senderOwner: String, collection: String): Boolean = matches
  }

  class DeletionRule(name: String, matches: Boolean) extends ICustomDeletionRule {
    override def getRuleName(): String = name
    override def matchesRule(element: PlayerSync, senderOwner: String): Boolean = matches
  }

  @Test def systemDataRulesKeepOneRulePerNameAndTheFirstPassingDecides(): Unit = {
    val first = newNote("rules", ts = 1)
    val second = newNote("rules", ts = 1)
    val refuse = new DataRule("refuse", (false, first))
    val pass = new DataRule("pass", (true, first))
    withRules(refuse, pass, new DataRule("pass", (true, second)), new DataRule("later", (true, second))) {
      // The second rule named "pass" is dropped because the name is taken, leaving refuse then the
      // first pass in registration order.
      assertEquals(Seq(refuse, pass), SystemRuleExecutor.getDataRules().filter(r => Set("refuse", "pass").contains(r.getRuleName())))
      // refuse returns false, so the next rule, pass, decides with (true, first).
      assertEquals((true, first), SystemRuleExecutor.resolveDataModificationConflicts(1, "rules", first.guid, note))
      SystemRuleExecutor.removeSystemDataRule("pass")
      // With "pass" removed, "later" is the first passing rule, so its note second is returned.
      assertEquals((true, second), SystemRuleExecutor.resolveDataDeletionConflicts(-1, "rules", first.guid, note))
    }
    // Once withRules has removed every data rule, the result is (false, null).
    assertEquals((false, null), SystemRuleExecutor.resolveDataModificationConflicts(1, "rules", first.guid, note))
  }

  @Test def customReferenceRulesApplyOnlyToTheirKind(): Unit = {
    val a = newNote("rules", ts = 1)
    // With no custom reference rules registered, the at-least-one check passes.
    assertTrue(CustomRuleExecutor.matchesMinOneCustomReferenceRule(a, a, 1, isDeletion = false, "rules", "links"))
    val refuseDeletion = new RefRule("refuseDeletion", deletion = true, matches = false)
    // The second rule shares the name "refuseDeletion" and is dropped, so only the refusing one
    // stays.
    CustomRuleExecutor.addCustomReferenceRule(refuseDeletion, new RefRule("refuseDeletion", deletion = true, matches = true))
    try {
      assertEquals(Seq(refuseDeletion), CustomRuleExecutor.getRefRules())
      // The refusing rule covers deletions only: matchesAll passes for an addition and fails for a
      // deletion. Yet the at-least-one check for an addition now fails.
      assertTrue(CustomRuleExecutor.matchesAllCustomReferenceRules(a, a, 1, isDeletion = false, "rules", "links"))
      assertFalse(CustomRuleExecutor.matchesAllCustomReferenceRules(a, a, 1, isDeletion = true, "rules", "links"))
      assertFalse(CustomRuleExecutor.matchesMinOneCustomReferenceRule(a, a, 1, isDeletion = false, "rules", "links"))
    } finally CustomRuleExecutor.removeCustomReferenceRule("refuseDeletion")
    assertTrue(CustomRuleExecutor.getRefRules().isEmpty)
  }

  @Test def customDeletionRulesNeedAllOrOneMatch(): Unit = {
    val a = newNote("rules", ts = 1)
    assertTrue(CustomRuleExecutor.matchesMinOneCustomDeletionRule(a, "rules"))
    val refuse = new DeletionRule("refuse", matches = false)
    CustomRuleExecutor.addCustomDeletionRule(refuse)
    // This second "refuse" is dropped, so the rules are refuse then allow.
    CustomRuleExecutor.addCustomDeletionRule(new DeletionRule("refuse", matches = true))
    CustomRuleExecutor.addCustomDeletionRule(new DeletionRule("allow", matches = true))
    try {
      assertEquals(Seq("refuse", "allow"), CustomRuleExecutor.getDeletionRules().map(r => r.getRuleName()))
      // refuse fails, so matchesAll fails while allow alone satisfies the at-least-one check;
      // after allow is removed, that check fails too.
      assertFalse(CustomRuleExecutor.matchesAllCustomDeletionRules(a, "rules"))
      assertTrue(CustomRuleExecutor.matchesMinOneCustomDeletionRule(a, "rules"))
      CustomRuleExecutor.removeCustomDeletionRule("allow")
      assertFalse(CustomRuleExecutor.matchesMinOneCustomDeletionRule(a, "rules"))
    } finally CustomRuleExecutor.removeCustomDeletionRule("refuse")
    assertTrue(CustomRuleExecutor.getDeletionRules().isEmpty)
  }
}
