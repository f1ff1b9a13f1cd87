package org.ixnevex.model_management.sync.snapshot

import org.ixnevex.model_management.core.ModelElementLists

import scala.collection.mutable.ListBuffer

/**
  * Takes snapshots of the elements of models
  */
object SnapshotProvider {

  /**
    * @param models Names of the models
    * @return One snapshot for each element of each model
    */
  def provideSnapshot(models: Set[String]): ListBuffer[Snapshot] = {
    val snapshot = ListBuffer[Snapshot]()
    for (m <- models; e <- ModelElementLists.getDirectElementsFromType(m)) {
      snapshot += Snapshot(e.guid, e.ts, e.rv, m)
    }
    snapshot
  }

  def copySnapshot(snapshot: ListBuffer[Snapshot]): ListBuffer[Snapshot] = snapshot.clone()

  def snapshotContains(snapshot: ListBuffer[Snapshot], guid: String): Boolean = snapshot.exists(s => s.guid == guid)
}
