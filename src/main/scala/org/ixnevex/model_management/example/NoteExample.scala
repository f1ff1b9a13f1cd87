/*
 * Runs a small end-to-end synchronisation of a note model. It registers the note's fields and the
 * system conflict rules, then sends two client change batches through ConflictResolution.syncModel
 * and prints the server records each returns. The second batch is built from the first batch's
 * records, so it must run after them: it edits the first note, drops its link and sends the second
 * note with its timestamp negated, as the deletion tests do.
 */
package org.ixnevex.model_management.example

import org.ixnevex.model_management.{ClientChangeRecord, ConflictResolution}
import org.ixnevex.model_management.core.{Cardinality, ConflictResolvable, Field, ModelInformation, PrimitiveField}
import org.ixnevex.model_management.sync.conflict.systemrules.{OwnerDataConflictSystemRule, SystemRuleExecutor, TsDataConflictSystemRule, TsReferenceConflictSystemRule}
import org.ixnevex.model_management.sync.lock.ElementLock
import org.ixnevex.model_management.sync.procedures.data.ClientEntireRecord

import scala.reflect.classTag

/**
  * A caller's model class: a note with a text and links to other notes
  */
class Note(guid: String, lock: ElementLock, data: Map[String, String]) extends ConflictResolvable(lock, guid, data("owner")) {
  var text: String = ""
  var links: String = ""
  // Must stay after the two field initialisers; placed above them, the initialisers would run
  // later and reset the loaded values to empty strings.
  unserialize(data)

  override def syncFieldsToOtherModels(): Unit = {}

  override def serialize(): Map[String, String] = super.serialize() ++ Map("text" -> text, "links" -> links)

  override def unserialize(data: Map[String, String]): Unit = {
    data.get("text").foreach(t => text = t)
    // Links are a '|'-joined guid list; empty entries are dropped, so "a||b" becomes "a|b" and ""
    // stays "".
    data.get("links").foreach(l => links = l.split('|').filter(g => g != "").mkString("|"))
  }
}

/**
  * One client creates two linked notes, then edits the first, drops its link and deletes the second
  */
object NoteExample {
  def main(args: Array[String]): Unit = {
    val note = classOf[Note].getName
    // The two no-op lambdas are the association's add and remove hooks; the test models record
    // removals through the second one.
    ModelInformation.add(ModelInformation(classOf[Note], null, Seq(PrimitiveField("text", classTag[String]),
      Field.association(classTag[Note], "links", Cardinality.Many, (_, _) => (), (_, _) => ()))))
    SystemRuleExecutor.addSystemDataRule(new TsDataConflictSystemRule, new OwnerDataConflictSystemRule)
    SystemRuleExecutor.addSystemReferenceRule(new TsReferenceConflictSystemRule)

    // "a" and "b" are client-side guids, and "a" links to "b" by that local guid; the count 2
    // matches the number of change records, as in Models.syncNotes.
    val created = ConflictResolution.syncModel(note, Seq(
      ClientChangeRecord(note, "a", 0, 0, Map("text" -> "first"), Map("links" -> Set("b")), Map(), "a", "alice", refonly = false),
      ClientChangeRecord(note, "b", 0, 0, Map("text" -> "second"), Map(), Map(), "b", "alice", refonly = false)),
      Seq(), 2, "alice")
    created.changes.foreach(println)

    // The records are found by text because the server returns its own guids rather than "a" and
    // "b".
    val first = created.changes.find(c => c.fields("text") == "first").get
    val second = created.changes.find(c => c.fields("text") == "second").get
    val changed = ConflictResolution.syncModel(note, Seq(
      ClientChangeRecord(note, first.guid, first.rv, first.ts, Map("text" -> "edited"), Map(), Map("links" -> Set(second.guid)), first.guid, "alice", refonly = false),
      ClientChangeRecord(note, second.guid, second.rv, -second.ts, Map(), Map(), Map(), second.guid, "alice", refonly = false)),
      Seq(ClientEntireRecord(first.guid, first.ts, first.rv, note), ClientEntireRecord(second.guid, second.ts, second.rv, note)), 2, "alice")
    changed.changes.foreach(println)
  }
}
