/*
 * Holds model change records: a client record carries field updates and per-field sets of added
 * and deleted reference ids, which its methods flatten into (field, id) pairs, while the server
 * records carry either field values or a reference list.
 */
package org.ixnevex.model_management

/**
 * Declares rv before ts, while both server records declare ts before rv, so positional
 * construction must follow each class's own order.
 */
case class ClientChangeRecord(
                               model: String,
                               guid: String,
                               rv: Int,
                               ts: Int,
                               updatedFields: Map[String, String],
                               addedReferences: Map[String, Set[String]],
                               deletedReferences: Map[String, Set[String]],
                               lokalId: String,
                               owner: String,
                               refonly: Boolean,
                             ) {

  /**
   * Each id in a field's set becomes one pair, e.g. "tags" -> Set("a","b") gives ("tags","a") and
   * ("tags","b"); an empty map gives no pairs.
   */
  def addedReferencesTuples: Iterable[(String, String)] =
    addedReferences.map({ case (field, ids) => ids.map((field, _)) }).flatten

  def deletedReferencesTuples: Iterable[(String, String)] =
    deletedReferences.map({ case (field, ids) => ids.map((field, _)) }).flatten

  /**
   * Additions come before deletions, and a pair present in both maps appears twice.
   */
  def changedReferences: Iterable[(String, String)] =
    addedReferencesTuples ++ deletedReferencesTuples
}

case class ServerChangeRecord(
                             model: String,
                             guid: String,
                             ts: Int,
                             rv: Int,
                             refonly: Boolean,
                             lokalId: String,
                             owner: String,
                             fields: Map[String, String],
                             )

case class ServerReferenceChangeRecord(
                                    model: String,
                                    guid: String,
                                    ts: Int,
                                    rv: Int,
                                    refs: Seq[String],
                                  )
