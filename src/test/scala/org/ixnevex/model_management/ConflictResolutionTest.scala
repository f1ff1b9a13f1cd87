/*
 * Tests ConflictResolution.syncModel on the Note model: creating elements, modifying fields,
 * deleting elements and changing references. Each test registers only the system rules it needs
 * through withRules. Notes live in the global ModelElementLists, so each test creates its notes
 * under its own owner name. It also removes any custom rule it adds in a finally block.
 */
package org.ixnevex.model_management

import org.ixnevex.model_management.Models._
import org.ixnevex.model_management.core.{ModelElementLists, PlayerSync}
import org.ixnevex.model_management.example.Note
import org.ixnevex.model_management.sync.conflict.customrules.{CustomRuleExecutor, ICustomReferenceRule}
import org.ixnevex.model_management.sync.conflict.systemrules.{OwnerDataConflictSystemRule, TsDataConflictSystemRule, TsReferenceConflictSystemRule}
import org.ixnevex.model_management.sync.procedures.data.ClientEntireRecord
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConflictResolutionTest {

  /**
   * New records come back with ts 1 and a server guid instead of "n2". The link to the client guid
   * "n2" is rewritten to the second note's server guid. The assertSame checks that the stored
   * association is the live second element itself.
   */
  @Test def newElementsGetServerGuidsAndReferencesByServerGuid(): Unit = withRules(new TsReferenceConflictSystemRule) {
    val records = syncNotes("creator", Seq(
      ClientChangeRecord(note, "n1", 0, 0, Map("text" -> "one"), Map("links" -> Set("n2")), Map(), "n1", "creator", refonly = false),
      ClientChangeRecord(note, "n2", 0, 0, Map("text" -> "two"), Map(), Map(), "n2", "creator", refonly = false)))
    val one = records.find(r => r.fields("text") == "one").get
    val two = records.find(r => r.fields("text") == "two").get
    assertEquals((1, 1), (one.ts, two.ts))
    assertNotEquals("n2", two.guid)
    assertEquals(two.guid, one.fields("links"))
    assertSame(ModelElementLists.getElementByGuid(two.guid), ModelElementLists.getElementByGuid(one.guid).asInstanceOf[Note].getAssociated.values.flatten.head)

    // A class name with no registered ModelInformation makes syncModel throw
    // IllegalArgumentException.
    val unknown = "java.lang.String"
    assertThrows(classOf[IllegalArgumentException], () =>
      ConflictResolution.syncModel(unknown, Seq(ClientChangeRecord(unknown, "x", 0, 0, Map(), Map(), Map(), "x", "creator", refonly = false)), Seq(), 1, "creator"))
  }

  @Test def modificationsAreAppliedOrRefusedByTimestampAndOwner(): Unit = {
    val a = newNote("modifier", ts = 1)
    withRules(new TsDataConflictSystemRule) {
      // The change's ts 1 equals the note's ts 1, so it is applied and ts rises to 2; sending ts 1
      // again is then stale and refused.
      syncNotes("modifier", Seq(change(a, 1, "modifier", Map("text" -> "new"))))
      assertEquals(("new", 2), (a.text, a.ts))
      syncNotes("modifier", Seq(change(a, 1, "modifier", Map("text" -> "stale"))))
      assertEquals(("new", 2), (a.text, a.ts))
    }
    // Under the owner rule, a change from another owner is refused even with the current ts 2, so
    // text and owner stay as they were.
    withRules(new OwnerDataConflictSystemRule) {
      syncNotes("intruder", Seq(change(a, 2, "intruder", Map("text" -> "taken"))))
      assertEquals(("new", "modifier"), (a.text, a.owner))
    }
  }

  @Test def deletionsAreAppliedUnlessTheServerIsNewer(): Unit = {
    val kept = newNote("deleter", ts = 1)
    val gone = newNote("deleter", ts = 1, links = kept.guid)
    val newer = newNote("deleter", ts = 3)
    withRules(new TsDataConflictSystemRule) {
      // A negative ts asks for deletion. gone (server ts 1, sent -1) is removed and answered with
      // a record of ts 0, rv 0 and empty fields. newer (server ts 3, sent -2) is kept. kept, which
      // is only referenced by gone, ends the run unlocked, like newer.
      val records = syncNotes("deleter", Seq(change(gone, -1, "deleter"), change(newer, -2, "deleter")),
        Seq(ClientEntireRecord(gone.guid, 1, 1, note), ClientEntireRecord(kept.guid, 1, 1, note), ClientEntireRecord(newer.guid, 3, 1, note)))
      assertNull(ModelElementLists.getElementByGuid(gone.guid))
      assertTrue(records.contains(ServerChangeRecord(note, gone.guid, 0, 0, refonly = false, "", "", Map())))
      assertSame(newer, ModelElementLists.getElementByGuid(newer.guid))
      assertEquals((null, null), (kept.lock, newer.lock))
    }
  }

  @Test def referenceChangesAreAppliedOrRefusedByRules(): Unit = {
    val b = newNote("referrer", ts = 1)
    val c = newNote("referrer", ts = 1)
    val a = newNote("referrer", ts = 1, links = b.guid)
    withRules(new TsReferenceConflictSystemRule) {
      // One change adds c and drops b, leaving a.links with c alone and raising rv above 1.
      syncNotes("referrer", Seq(change(a, 1, "referrer", added = Map("links" -> Set(c.guid)), deleted = Map("links" -> Set(b.guid)))))
      assertEquals(c.guid, a.links)
      assertTrue(a.rv > 1)
      val rv = a.rv

      // This custom rule fails only for b, so adding b back is refused and rv stays unchanged.
      val notB = new ICustomReferenceRule {
        override def getRuleName(): String = "notB"
        override def isReferenceDeletionRule(): Boolean = false
        override def matchesRule(referencing: PlayerSync, referenced: PlayerSync, senderRv: Int, senderOwner: String, collection: String): Boolean =
          referenced.guid != b.guid
      }
      CustomRuleExecutor.addCustomReferenceRule(notB)
      try syncNotes("referrer", Seq(change(a, 1, "referrer", added = Map("links" -> Set(b.guid)))))
      finally CustomRuleExecutor.removeCustomReferenceRule("notB")
      assertEquals((c.guid, rv), (a.links, a.rv))

      // A link to an element already deleted from synchronisation is ignored and leaves links and
      // rv unchanged.
      val d = newNote("referrer", ts = 1)
      d.deleteObjectFromSynchro()
      syncNotes("referrer", Seq(change(a, 1, "referrer", added = Map("links" -> Set(d.guid)))))
      assertEquals((c.guid, rv), (a.links, a.rv))
    }
  }

  /**
   * SubNote inherits the links association from Note, so an add sent under the sub model's name is
   * stored on the new SubNote.
   */
  @Test def referenceChangesReachInheritedAssociations(): Unit = withRules(new TsReferenceConflictSystemRule) {
    val b = newNote("referrer", ts = 1)
    val sub = classOf[SubNote].getName
    val records = ConflictResolution.syncModel(sub, Seq(ClientChangeRecord(sub, "s1", 0, 0, Map("text" -> "sub"),
      Map("links" -> Set(b.guid)), Map(), "s1", "referrer", refonly = false)), Seq(), 1, "referrer").changes
    assertEquals(b.guid, ModelElementLists.getElementByGuid(records.head.guid).asInstanceOf[SubNote].links)
  }
}
