package org.ixnevex.model_management

import org.ixnevex.model_management.core.{ConflictResolvable, ModelInformation, PlayerSync}
import org.ixnevex.model_management.sync.conflict.customrules.CustomRuleExecutor
import org.ixnevex.model_management.sync.conflict.systemrules.SystemRuleExecutor
import org.ixnevex.model_management.sync.lock.{ElementLock, ElementLockProvider, LockResult}
import org.ixnevex.model_management.sync.procedures.data.ClientEntireRecord
import org.ixnevex.model_management.util.{PerformanceInformation, UuidUtil}
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

case class SynchronizationResult(lockFailCounter: Int, deletions: Seq[ConflictResolvable])

case class ReferenceResolutionResult(lockFailCounter: Int, notUpdatedOnServer: Set[String])

case class ApplyReferenceResult(successes: Int, notUpdatedOnServer: Set[String])

/**
 * This class contains the actual conflict resolution algorithm
 */
object ConflictResolution {
  val logger: Logger = LoggerFactory.getLogger(getClass)

  private def applyRefDeletions(targetObject: ConflictResolvable, targetId: String,
                                change: ClientChangeRecord, idMapping: mutable.Map[String, String]): ApplyReferenceResult = {
    var successCounter: Int = 0
    var notUpdatedOnServer: Set[String] = Set()

    val serialized: mutable.Map[String, String] = mutable.Map(targetObject.serialize().toSeq: _*)

    change.deletedReferencesTuples.foreach {
      case (fieldName, oref) =>
        val guid: String = idMapping.getOrElse(oref, oref)
        val fieldType: String = ModelInformation.getAssociationFieldType(change.model, fieldName)
        val referencedObject: PlayerSync = SystemRuleExecutor.resolveDeletedReferencedElementReferenceConflicts(guid, fieldType)
        if (referencedObject != null && CustomRuleExecutor.matchesAllCustomReferenceRules(targetObject, referencedObject, change.rv, isDeletion = true, change.owner, fieldName)) {
          logger.info("removed ref from " + change.model + ": " + targetObject.guid)
          var guidList: Set[String] = serialized(fieldName).split('|').toSet
          guidList -= referencedObject.guid
          serialized.put(fieldName, guidList.mkString("|"))
          successCounter += 1
        } else {
          notUpdatedOnServer += targetId
        }
    }
    targetObject.unserialize(serialized.toMap.withDefaultValue(""))
    ApplyReferenceResult(successCounter, notUpdatedOnServer)
  }

  private def applyRefAdditions(targetObject: ConflictResolvable, targetId: String,
                                change: ClientChangeRecord, idMapping: mutable.Map[String, String]): ApplyReferenceResult = {
    var successCounter: Int = 0
    var notUpdatedOnServer: Set[String] = Set()

    val serialized: mutable.Map[String, String] = mutable.Map(targetObject.serialize().toSeq: _*)
    change.addedReferencesTuples.foreach {
      case (fieldName, ref) =>
        val fieldType: String = ModelInformation.getAssociationFieldType(change.model, fieldName)
        val referencedId: String = idMapping.getOrElse(ref, ref)
        val referencedObject: PlayerSync = SystemRuleExecutor.resolveDeletedReferencedElementReferenceConflicts(referencedId, fieldType)
        if (referencedObject != null && CustomRuleExecutor.matchesAllCustomReferenceRules(targetObject, referencedObject, change.rv, isDeletion = false, change.owner, fieldName)) {
          logger.info("added ref from " + change.model + ": " + targetObject.guid)
          var guidList: Set[String] = serialized(fieldName).split('|').toSet
          guidList += referencedId
          serialized.put(fieldName, guidList.mkString("|"))
          successCounter += 1
        } else {
          notUpdatedOnServer += targetId
        }
    }
    targetObject.unserialize(serialized.toMap.withDefaultValue(""))
    if (successCounter > 0) {
      targetObject.rv = targetObject.rv + 1
    }
    ApplyReferenceResult(successCounter, notUpdatedOnServer)
  }

  /**
   * Synchronize the deletions from the client to the hub
   *
   * @param changes   The changes detected on client side
   * @param lock      The element lock associated with the synchronization run
   * @param idMapping The mapping of transmitted record ids to server record ids
   * @return The number of lock acquisition failures and
   *         The guids of deleted elements
   */
  private def syncDeletions(changes: Seq[ClientChangeRecord], lock: ElementLock, idMapping: mutable.Map[String, String]): SynchronizationResult = {
    var lockFailCounter: Int = 0
    val deletions: ListBuffer[ConflictResolvable] = ListBuffer[ConflictResolvable]()

    changes.foreach(change => {
      if (change.ts < 0) {
        val lockRes = ElementLockProvider.provideLockWithId(change.guid, lock.getId)
        if (lockRes.success || lockRes.wasDeleted) { // delete already acquired the lock or the object is already deleted
          val res: (Boolean, PlayerSync) = SystemRuleExecutor.resolveDataDeletionConflicts(change.ts, change.owner, change.guid, change.model)
          if (res._1) {
            val deleted: ConflictResolvable = res._2.asInstanceOf[ConflictResolvable]
            if (deleted.guid == change.guid) {
              logger.info("Deleting " + change.model + " with guid " + change.guid)

              deleted.deleteObjectFromSynchro()
              deletions += deleted
            }
          }
          // release this run's locks by id, since a deleted element has already left the lists
          if (lockRes.success) {
            ElementLockProvider.removeLocksInAllModels(lockRes.lock.getId)
          }
        } else {
          if (!(lockRes.success && lockRes.lock != null && lockRes.wasDeleted)) { // lock was acquired and object is deleted
            lockFailCounter += 1
          }
        }
      }
    })
    SynchronizationResult(lockFailCounter, deletions)
  }

  /**
   * Synchronize the additions from client to hub
   *
   * @param changes   The changes detected on client side
   * @param lock      The element lock associated with the synchronization run
   * @param idMapping The mapping of transmitted record ids to server record ids
   * @return The hub ids of newly created objects
   */
  private def syncNewElements(changes: Seq[ClientChangeRecord], lock: ElementLock, idMapping: mutable.Map[String, String]): Set[ConflictResolvable] = {
    val newObjects: mutable.Set[ConflictResolvable] = mutable.Set()

    changes.foreach(change => {
      if (change.ts == 0) {
        if (!idMapping.contains(change.lokalId)) {
          val model: String = change.model
          val guid: String = UuidUtil.generateUuid()
          val data: scala.collection.immutable.Map[String, String] = change.updatedFields.withDefaultValue("") + ("owner" -> change.owner)

          val newObject: ConflictResolvable = Class.forName(model).getConstructor(classOf[String], classOf[ElementLock], classOf[scala.collection.immutable.Map[String, String]])
            .newInstance(guid, lock, data).asInstanceOf[ConflictResolvable]
          newObject.ts = 1
          newObject.rv = 1
          idMapping += (change.lokalId -> guid)
          newObjects.add(newObject)
        } else {
          logger.error("Ignored duplicate element: " + change.guid)
        }
      }
    })
    newObjects.toSet
  }

  /**
   * Synchronize all modifications from client to hub
   *
   * @param changes The changes detected on client side
   * @param lock    The element lock associated with the synchronization run
   * @return The number of lock acquisition failures and
   *         The hub ids of modified elements
   */
  private def syncModifications(changes: ListBuffer[ClientChangeRecord], lock: ElementLock): SynchronizationResult = {
    var lockFailCounter: Int = 0
    val modifications: ListBuffer[ConflictResolvable] = ListBuffer[ConflictResolvable]()

    changes.toList.foreach(change => {
      if (change.ts > 0 && !change.refonly) {
        val lockRes = ElementLockProvider.provideLockWithId(change.guid, lock.getId)
        if (lockRes.success || lockRes.wasDeleted) { // modify already acquired the lock or the object is deleted - so ignore it
          val res: (Boolean, PlayerSync) = SystemRuleExecutor.resolveDataModificationConflicts(change.ts, change.owner, change.guid, change.model)
          if (res._1) {
            val data: ConflictResolvable = res._2.asInstanceOf[ConflictResolvable]
            if (data.guid == change.guid) {
              data.unserialize(change.updatedFields.withDefaultValue(""))
              data.owner = change.owner
              if (data.ts == Integer.MAX_VALUE) {
                data.ts = 1
              } else {
                data.ts += 1
              }

              data.syncFieldsToOtherModels()
              modifications.append(data)
            }
          }

          changes -= change

          if (lockRes.success) {
            ElementLockProvider.removeLocks(Set(change.model), lockRes.lock.getId)
          }
        } else {
          if (!lockRes.success && (lockRes.lock == null) && !lockRes.wasDeleted) { // no lock was acquired and object is not deleted
            lockFailCounter += 1
          }
        }
      }
    })

    SynchronizationResult(lockFailCounter, modifications)
  }

  /**
   * Synchronize the reference changes to the hub
   *
   * @param changes   The changes detected on client side
   * @param idMapping The mapping of transmitted record ids to server record ids
   * @param lock      The element lock associated with the synchronization run
   * @return The total number of conflicting reference updates and object ids not updated on server
   */
  private def syncReferenceModsToHub(changes: ListBuffer[ClientChangeRecord], idMapping: mutable.Map[String, String],
                                     lock: ElementLock): ReferenceResolutionResult = {
    var notUpdatedOnServer: mutable.Set[String] = mutable.Set[String]()
    var lockFailCounter: Int = 0

    changes.toList.foreach(change => {
      if (change.ts > -1 && (change.addedReferences.nonEmpty || change.deletedReferences.nonEmpty)) {
        val targetId: String = idMapping.getOrElse(change.lokalId, change.guid)
        val collections: Set[String] = (change.addedReferences.keys ++ change.deletedReferences.keys).toSet
        val changedReferencedTypes: Map[String, String] = collections.map(field => field -> ModelInformation.getAssociationFieldType(change.model, field)).toMap
        val changedReferencedElements: Map[String, Set[String]] =
          change.changedReferences.map {
            case (name, id) => (changedReferencedTypes(name), id)
          }
            .groupBy(_._1)
            .mapValues(_.map {
            case (_, id) => idMapping.getOrElse(id, id)
          }.toSet)
        val lockRes: LockResult = ElementLockProvider.provideLockWithIdForElements(targetId,
          change.model, changedReferencedElements, lock.getId)
        if (lockRes.success || lockRes.wasDeleted) {
          val targetPlayer: PlayerSync = SystemRuleExecutor.resolveDeletedReferencingElementReferenceConflicts(targetId, change.model)
          if (targetPlayer != null) {
            logger.info("Passed ref-checks for " + change.model)
            val targetObject: ConflictResolvable = targetPlayer.asInstanceOf[ConflictResolvable]
            var overAllSuccess: Int = 0
            if (change.ts >= 0 && targetObject != null) {
              // first, apply deletions on server-side
              if (change.ts > 0) {
                val resDel = applyRefDeletions(targetObject, targetId, change, idMapping)
                overAllSuccess += resDel.successes
                notUpdatedOnServer ++= resDel.notUpdatedOnServer
              }
              // then, try to apply additions on server side
              val resAdd: ApplyReferenceResult = applyRefAdditions(targetObject, targetId, change, idMapping)
              overAllSuccess += resAdd.successes
              notUpdatedOnServer ++= resAdd.notUpdatedOnServer
              if (overAllSuccess > 0) {
                if (targetObject.rv == Integer.MAX_VALUE) {
                  targetObject.rv = 1
                } else {
                  targetObject.rv += 1
                }
              }
            }
          }
          changes -= change

          if (lockRes.success) {
            ElementLockProvider.removeLocksFromElement(lockRes.lock.getId, targetId)
          }
        } else {
          lockFailCounter += 1
        }
      }
    })
    if (notUpdatedOnServer.nonEmpty) {
      logger.warn("Elements with invalid refs: " + notUpdatedOnServer)
    }

    ReferenceResolutionResult(lockFailCounter, notUpdatedOnServer.toSet)
  }

  /**
   * Sync the changeset of one model
   *
   * @param name            The name of the model its changes will be synchronized
   * @param changesSeq      The client changes
   * @param entireRecords   Complete Records of new and updated elements
   * @param elementCount    The number of sync protocol entries for this model
   * @param owner           The client credentials needed to check if a client owns an object
   * @param threadCount     The number of parallel threads for synchronization of different models
   * @return The synchronisation response
   */
  def syncModel(name: String,
                changesSeq: Seq[ClientChangeRecord],
                entireRecords: Seq[ClientEntireRecord], elementCount: Int, owner: String, threadCount: Int = 1): ConflictResolutionResponse = {
    val startTime = System.nanoTime()

    var totalLockFailCounter = 0

    val lock: ElementLock = ElementLockProvider.provideLockObject()

    val changes: ListBuffer[ClientChangeRecord] = changesSeq.to[ListBuffer]
    val changesRef = changesSeq.to[ListBuffer]

    var notUpdatedOnServer: Set[String] = Set()

    val models: Set[String] = changes.map(change => change.model).toSet
    models.foreach(x =>
      if (!ModelInformation.modelExists(x)) {
        throw new IllegalArgumentException("Model " + x + " is unknown") // model does not exist
      })

    // mapping between the globally unique IDs on the client to the (different) ones used on the hub
    val idMapping: mutable.Map[String, String] = mutable.Map()

    // phase 0: add new objects
    val newElements: Set[ConflictResolvable] = this.synchronized {
      syncNewElements(changes, lock, idMapping)
    }

    // retry the reference mods as long as locks could not be acquired
    var refRetryNeeded: Boolean = true
    while (refRetryNeeded) {
      // phase 1: check any references if they are resolvable
      val refModRes = syncReferenceModsToHub(changesRef, idMapping, lock)
      notUpdatedOnServer = notUpdatedOnServer ++ refModRes.notUpdatedOnServer
      refRetryNeeded = refModRes.lockFailCounter > 0
      totalLockFailCounter += refModRes.lockFailCounter
    }

    ElementLockProvider.removeLocksFromElements(lock.getId, newElements.map(x => x.guid))

    // retry the modifications as long as locks could not be acquired
    var modRetryNeeded: Boolean = true

    while (modRetryNeeded) {
      // phase 2: check and apply any modifications

      val modRes = syncModifications(changes, lock)
      modRetryNeeded = modRes.lockFailCounter > 0
      totalLockFailCounter += modRes.lockFailCounter
    }

    // retry the deletions as long as locks could not be acquired
    var delRetryNeeded: Boolean = true
    while (delRetryNeeded) {
      // phase 3: check and apply any deletions
      val delRes = syncDeletions(changes, lock, idMapping)
      delRetryNeeded = delRes.lockFailCounter > 0
      totalLockFailCounter += delRes.lockFailCounter
    }

    val time = System.nanoTime() - startTime

    val performanceInformation = PerformanceInformation(Thread.currentThread().getId, totalLockFailCounter, name, time, elementCount, threadCount)
    val response: Seq[ServerChangeRecord] = ResponseBuilder
      .buildResponse(models, idMapping.toMap, entireRecords, notUpdatedOnServer, owner).flatMap { case (_, xs) => xs }.toSeq

    ConflictResolutionResponse(response, performanceInformation)
  }
}
