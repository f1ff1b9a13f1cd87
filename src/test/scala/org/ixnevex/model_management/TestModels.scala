/*
 * Shared test fixtures. When Models is first used, it registers Note and SubNote in
 * ModelInformation and records the pairs passed to the links remove hook. It builds notes and
 * change records and runs syncModel on the note model. withRules registers system rules around a
 * block and removes them by name in finally, even when the block throws.
 */
package org.ixnevex.model_management

import org.ixnevex.model_management.core._
import org.ixnevex.model_management.example.Note
import org.ixnevex.model_management.sync.conflict.systemrules.{DataConflictSystemRule, ReferenceConflictSystemRule, SystemRuleExecutor}
import org.ixnevex.model_management.sync.lock.ElementLock
import org.ixnevex.model_management.sync.procedures.data.ClientEntireRecord
import org.ixnevex.model_management.util.UuidUtil

import scala.collection.mutable.ListBuffer
import scala.reflect.classTag

/** A subclass of the example's note model, for inherited fields */
class SubNote(guid: String, lock: ElementLock, data: Map[String, String]) extends Note(guid, lock, data)

/**
 * Registration happens in the object's initialiser, so any test that touches Models has both
 * models registered first.
 */
object Models {
  /** (referencing, referenced) guids passed to the links field's onRemove */
  val removed: ListBuffer[(String, String)] = ListBuffer()

  // SubNote names Note as its parent and declares only "extra"; ModelInformationTest expects it to
  // have text and links as well.
  ModelInformation.add(
    ModelInformation(classOf[Note], null, Seq(PrimitiveField("text", classTag[String]),
      Field.association(classTag[Note], "links", Cardinality.Many, (_, _) => (), (a, b) => removed += ((a.guid, b.guid))))),
    ModelInformation(classOf[SubNote], classOf[Note], Field.primitives(classTag[String], "extra")))

  val note: String = classOf[Note].getName

  /**
   * Notes get a random guid, no lock and rv 1. ts is set afterwards because the constructor reads
   * only owner, text and links from the map.
   */
  def newNote(owner: String, ts: Int, links: String = ""): Note = {
    val i = new Note(UuidUtil.generateUuid(), null, Map("owner" -> owner, "links" -> links))
    i.ts = ts
    i.rv = 1
    i
  }

  /**
   * rv is taken from the note, and a change with no field updates is sent as refonly.
   */
  def change(i: Note, ts: Int, owner: String, fields: Map[String, String] = Map(),
             added: Map[String, Set[String]] = Map(), deleted: Map[String, Set[String]] = Map()): ClientChangeRecord =
    ClientChangeRecord(note, i.guid, i.rv, ts, fields, added, deleted, i.guid, owner, refonly = fields.isEmpty)

  def syncNotes(owner: String, changes: Seq[ClientChangeRecord], cer: Seq[ClientEntireRecord] = Seq()): Seq[ServerChangeRecord] =
    // The change count is passed as the fourth argument of syncModel.
    ConflictResolution.syncModel(note, changes, cer, changes.size, owner).changes

  /** Runs body with the system rules registered, then removes them */
  def withRules(rules: AnyRef*)(body: => Unit): Unit = {
    // An argument that is neither rule kind fails with MatchError before the body runs.
    rules.foreach {
      case r: DataConflictSystemRule => SystemRuleExecutor.addSystemDataRule(r)
      case r: ReferenceConflictSystemRule => SystemRuleExecutor.addSystemReferenceRule(r)
    }
    try body finally rules.foreach {
      case r: DataConflictSystemRule => SystemRuleExecutor.removeSystemDataRule(r.getRuleName())
      case r: ReferenceConflictSystemRule => SystemRuleExecutor.removeSystemReferenceRule(r.getRuleName())
    }
  }
}
