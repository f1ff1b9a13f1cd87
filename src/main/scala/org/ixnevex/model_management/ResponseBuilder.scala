/*
 * Builds the server's reply to a client sync. buildResponse snapshots the requested models and
 * first runs the data phase, which emits full records for elements the server holds newer than the
 * client or the client lacks, plus deletion records. It then runs the reference phase, which emits
 * reference-only records listing each element's associations. Both phases lock elements under one
 * lock id through ElementLockProvider, release them with removeLocksInAllModels, and repeat until
 * a pass reports zero lock failures. Results collect in a map from element type to records.
 */
package org.ixnevex.model_management

import org.ixnevex.model_management.core.{ConflictResolvable, ModelElementLists, PlayerSync}
import org.ixnevex.model_management.sync.lock.{ElementLock, ElementLockProvider}
import org.ixnevex.model_management.sync.procedures.BaseResponseGeneration
import org.ixnevex.model_management.sync.procedures.data.ClientEntireRecord
import org.ixnevex.model_management.sync.snapshot.{Snapshot, SnapshotProvider}
import org.slf4j.LoggerFactory

import scala.collection.immutable.Set
import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.control.Breaks._

/**
  * Builds the data and reference change records that are sent back to a client.
  */
object ResponseBuilder extends BaseResponseGeneration {

  /**
   * Log output goes under the PlayerSync class's logger name, not this object's.
   */
  val logger = LoggerFactory.getLogger(classOf[PlayerSync])


  /**
   * Adds one reference record per element whose associations the client must refresh, marking each
   * handled guid in processedReferencingElements, and returns how many elements could not be
   * locked on this pass.
   */
  override def buildReferenceChanges(snapshot: ListBuffer[Snapshot], idMapping: Map[String, String], cer: Seq[ClientEntireRecord], notUpdatedOnServer: Set[String], lock: ElementLock,
                                     records: mutable.Map[String, ListBuffer[ServerChangeRecord]], referenceRecords: ListBuffer[ServerReferenceChangeRecord],
                                     processedReferencingElements: ListBuffer[String], owner: String): Int = {

    var lockFailCounter: Int = 0

    for (sn <- snapshot) {
      var found = false
      // Entries processed in an earlier pass are skipped, so a retry only revisits elements whose
      // locks failed.
      if (!processedReferencingElements.contains(sn.guid)) {
        breakable {
          for (ic <- cer) {
            val realGuid = idMapping.getOrElse(ic.guid, ic.guid)
            val element = ModelElementLists.getElementByGuid(realGuid).asInstanceOf[ConflictResolvable]
            if (sn.guid == realGuid) {
              found = true
              // For example, sn.rv 4 against a client rv of 4 yields no record unless
              // notUpdatedOnServer lists the guid.
              if (sn.rv > getCerRv(cer, realGuid) || notUpdatedOnServer.contains(realGuid)) {
                val lockResult = ElementLockProvider.provideLockWithId(realGuid, lock.getId)
                if(lockResult.wasDeleted){
                  processedReferencingElements += realGuid
                  // break leaves the whole breakable block, including the not-found branch below;
                  // found is already true here, so that branch would be skipped anyway.
                  break()
                }
                if(lockResult.success && !lockResult.wasDeleted){
                  cleanRefs(sn.guid, sn.elementKey)
                  // Associations pointing to null or deleted elements were removed by cleanRefs
                  // just before, so only live references are gathered and locked.
                  val refs: Set[String] = element.getAssociated.values.flatten.toSet[ConflictResolvable].map(r => r.guid)
                  val refLockRefs = ElementLockProvider.provideLockWithIdForElementList(refs, lock.getId)
                  // A null lock on the referenced set fails the whole element: every lock under
                  // this id is released and the element stays unprocessed for the next pass.
                  if(refLockRefs.lock == null){
                    lockFailCounter += 1
                    ElementLockProvider.removeLocksInAllModels(lock.getId)
                    break()
                  }
                  val refRecordRefs = new ListBuffer[String]

                  // If any locked reference is missing from the snapshot, the record's rv stays 0
                  // instead of sn.rv; e.g. sn.rv 7 with refs a and b, only a in the snapshot,
                  // gives refs "a" and rv 0.
                  var recordRvDemotion = false
                  var recordRv: Int = 0
                  refLockRefs.elements.foreach(ref => {
                    if (SnapshotProvider.snapshotContains(snapshot, ref.guid)) {
                      refRecordRefs += ref.guid
                    } else {
                      recordRvDemotion = true
                    }
                  })
                  if (!recordRvDemotion) {
                    recordRv = sn.rv
                  }
                  referenceRecords += ServerReferenceChangeRecord(element.getClass.getName, realGuid, sn.ts, recordRv, refRecordRefs)
                  processedReferencingElements += realGuid
                }
                if(!lockResult.success && lockResult.lock == null && !lockResult.wasDeleted){
                  lockFailCounter += 1
                  break()
                }
                // Always true here because sn.guid == realGuid was tested above, so each element
                // that reaches this point releases the locks and ends the search.
                if (realGuid == sn.guid) {
                  ElementLockProvider.removeLocksInAllModels(lock.getId)
                  break()
                }
              }
            }
          }

          // The client sent no record for this element, so its references are built from the
          // snapshot alone, but only if it belongs to the requesting owner.
          if (!found && ModelElementLists.getElementByGuid(sn.guid).owner == owner) {
            // A false result is counted as a lock failure, which makes buildResponse run another
            // pass.
            if (!integrateNewRefsFromNewElements(sn, snapshot, lock, processedReferencingElements, referenceRecords)) {
              lockFailCounter += 1
            }
          }
        }
      }
    }

    lockFailCounter
  }

  /**
    * Removes the associations of the element with the given guid that point to missing or deleted elements.
    */
  private def cleanRefs(guid: String, model: String): Unit = {
    // Searches the direct elements of the snapshot's model key for the guid, then gathers
    // associations that are null or deleted.
    val elementSet = ModelElementLists.getDirectElementsFromType(model)
    val refsToRemove = new ListBuffer[ConflictResolvable]
    var element: ConflictResolvable = null
    breakable {
      for (e <- elementSet) {
        element = e.asInstanceOf[ConflictResolvable]
        if (element.guid == guid) {
          for (refd <- element.getRelatedObjects) {
            if (refd == null || refd.isDeleted) {
              logger.info("Found invalide ref... queueing it for removal.")
              refsToRemove += refd.asInstanceOf[ConflictResolvable]
            }
          }
          break()
        }
      }
    }
    // Removal waits until the scan ends, so getRelatedObjects is not altered while it is iterated.
    for (r <- refsToRemove) {
      element.removeAssociation(r)
    }
  }

  /**
   * Builds a reference record for an element the client sent nothing about, returning true only
   * when the element and all its references were locked; locks are released on every path.
   */
  private def integrateNewRefsFromNewElements(sn: Snapshot, snapshot: ListBuffer[Snapshot], lock: ElementLock, processedReferencingElements: ListBuffer[String],
                                              referenceRecords: ListBuffer[ServerReferenceChangeRecord]): Boolean = {
    val lockRes = ElementLockProvider.provideLockWithId(sn.guid, lock.getId)
    // A deleted element is marked processed but still falls through to return false, so the caller
    // counts one failure and the next pass skips it.
    if(lockRes.wasDeleted){
      processedReferencingElements += sn.guid
    }
    if(lockRes.success && !lockRes.wasDeleted){
      val element = ModelElementLists.getElementByGuid(sn.guid).asInstanceOf[ConflictResolvable]
      val refs = element.getAssociated.values.flatten.map(r => r.guid).toSet
      val refLockRes = ElementLockProvider.provideLockWithIdForElementList(refs, lock.getId)
      if(refLockRes.lock == null){
        ElementLockProvider.removeLocksInAllModels(lock.getId)
        return false
      }
      val refRecordRefs = new ListBuffer[String]

      var recordRvDemotion = false
      var recordRv: Int = 0
      refLockRes.elements.foreach(ref => {
        if(SnapshotProvider.snapshotContains(snapshot, ref.guid)){
          refRecordRefs += ref.guid
        } else {
          recordRvDemotion = true
        }
      })

      if(!recordRvDemotion){
        recordRv = sn.rv
      }

      // The model name here is sn.elementKey, whereas buildReferenceChanges uses the element's
      // class name.
      referenceRecords += new ServerReferenceChangeRecord(sn.elementKey, sn.guid, sn.ts, recordRv, refRecordRefs)
      processedReferencingElements += sn.guid
      ElementLockProvider.removeLocksInAllModels(lock.getId)
      return true

    }
    ElementLockProvider.removeLocksInAllModels(lock.getId)
    false
  }

  override def buildResponse(models: Set[String], idMapping: Map[String, String], cer: Seq[ClientEntireRecord], notUpdatedOnServer: Set[String], owner: String): mutable.Map[String, ListBuffer[ServerChangeRecord]] = {
    // One lock id is shared by both phases and every retry.
    val responseLock = ElementLockProvider.provideLockObject()
    val snapshot0: ListBuffer[Snapshot] = SnapshotProvider.provideSnapshot(models)
    // The data phase removes entries from snapshot0 as it handles them, so the reference phase
    // works on this copy.
    val snapshot1: ListBuffer[Snapshot] = SnapshotProvider.copySnapshot(snapshot0)
    // withDefault returns a fresh buffer without storing it, which is why every append elsewhere
    // is followed by put.
    val changeRecords = mutable.Map[String, ListBuffer[ServerChangeRecord]]().withDefault(_ => ListBuffer[ServerChangeRecord]())
    val changeRefRecords = ListBuffer[ServerReferenceChangeRecord]()
    val processedReferencingElements: ListBuffer[String] = new ListBuffer[String]()
    var dataRetryNeeded = true
    do {
      // Records from earlier passes stay in changeRecords and handled entries are gone from
      // snapshot0, so a retry only revisits the remaining entries.
      val dataLockFails = buildDataChanges(snapshot0, idMapping, cer, notUpdatedOnServer, responseLock, changeRecords, owner)
      if (dataLockFails == 0) {
        dataRetryNeeded = false
      }
    } while (dataRetryNeeded)
    var refRetryNeeded = true
    do {
      val refLockFails = buildReferenceChanges(snapshot1, idMapping, cer, notUpdatedOnServer, responseLock, changeRecords, changeRefRecords, processedReferencingElements, owner)
      if (refLockFails == 0) {
        refRetryNeeded = false
      }
    } while (refRetryNeeded)
    // Reference records reach the client as refonly records, their refs joined by '|' under "refs".
    for (r <- changeRefRecords) {
      // Falls back to a new buffer when the data phase produced nothing for this model.
      val elements = changeRecords(r.model)
      elements.append(ServerChangeRecord(r.model, r.guid, r.ts, r.rv, refonly = true, "", "", Map("refs" -> r.refs.mkString("|"))))
      changeRecords.put(r.model, elements)
    }

    changeRecords
  }

  /**
   * Emits data records, removes each handled entry from the snapshot, and returns the number of
   * elements whose lock failed this pass.
   */
  override def buildDataChanges(snapshot: ListBuffer[Snapshot], idMapping: Map[String, String], cer: Seq[ClientEntireRecord], notUpdatedOnServer: Set[String], lock: ElementLock, records: mutable.Map[String, ListBuffer[ServerChangeRecord]], owner: String): Int = {
    var lockFailCounter = 0
    // Iterating over a list copy lets snapshot -= sn shrink the buffer during the loop.
    for (sn <- snapshot.toList) {
      var found = false
      breakable {
        for (r <- cer) {
          val realGuid = idMapping.getOrElse(r.guid, r.guid)
          // A data record is needed only when the server ts is newer; equal or older ts leaves the
          // entry untouched.
          if (realGuid == sn.guid && sn.ts > r.ts) {
            val lockResult = ElementLockProvider.provideLockWithId(realGuid, lock.getId)

            if(lockResult.success && !lockResult.wasDeleted){
              val element = ModelElementLists.getElementByGuid(realGuid).asInstanceOf[ConflictResolvable]
              val elements = records(r.elementType)
              elements.append(ServerChangeRecord(r.elementType, realGuid, element.ts, element.rv, refonly = false, r.guid, element.owner, element.serialize()))
              records.put(r.elementType, elements)
              snapshot -= sn
            }
            if(lockResult.wasDeleted){
              val elements = records(r.elementType)
              // A deletion record carries the guid as the client sent it, with ts and rv 0 and
              // empty fields.
              elements.append(ServerChangeRecord(r.elementType, r.guid, 0, 0, refonly = false, "", "", Map()))
              records.put(r.elementType, elements)
              snapshot -= sn
            }

            // The entry stays in the snapshot, so the next pass tries it again.
            if(!lockResult.success && lockResult.lock == null && !lockResult.wasDeleted){
              lockFailCounter += 1
            }
          }
          // The first client record whose mapped guid matches ends the search, whether or not it
          // produced a record.
          if (realGuid == sn.guid) {
            found = true
            break()
          }
        }
      }
      if (!found) {
        // The client does not know this element; it is sent only to its owner, but leaves the
        // snapshot either way.
        val element = ModelElementLists.getElementByGuid(sn.guid).asInstanceOf[ConflictResolvable]
        if (element.owner == owner) {
          val elementType = element.getClass.getName
          val elements = records(elementType)
          elements.append(ServerChangeRecord(elementType, element.guid, element.ts, element.rv, refonly = false, "", element.owner, element.serialize()))
          records.put(elementType, elements)
        }
        snapshot -= sn
      }
    }

    // Locks are released once per pass, after every snapshot entry has been tried.
    ElementLockProvider.removeLocksInAllModels(lock.getId)
    // A client record with a non-zero ts whose guid, mapped through idMapping, no longer resolves on
    // the server gets one deletion record, however many passes run.
    for (r <- cer) {
      if(r.ts != 0) {
        val element = ModelElementLists.getElementByGuid(idMapping.getOrElse(r.guid, r.guid))
        if (element == null && !records(r.elementType).exists(s => s.guid == r.guid)) {
          val elements = records(r.elementType)
          elements.append(ServerChangeRecord(r.elementType, r.guid, 0, 0, refonly = false, "", "", Map()))
          records.put(r.elementType, elements)
        }
      }
    }

    lockFailCounter
  }

  /**
   * Returns the rv of the first client record with exactly this guid, compared unmapped, or 0 when
   * none matches, so any positive server rv then counts as newer.
   */
  def getCerRv(cer: Seq[ClientEntireRecord], guid: String): Int = {
    for (ic <- cer) {
      if (ic.guid == guid)
        return ic.rv
    }
    0
  }

}
