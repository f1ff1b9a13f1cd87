package org.ixnevex.model_management.sync.procedures

import org.ixnevex.model_management.sync.lock.ElementLock
import org.ixnevex.model_management.sync.procedures.data.{ChangeRecord, ServerChangeRecordList}

import scala.collection.mutable

/**
  * Defines methods for synchronisation of model
  */
trait BaseSynchronisation {

  /**
    * Synchronises the model sent by the client to the Hub
    *
    * @param request        client's request
    * @return records with the server's changes for the client
    */
  def syncModelToHub(request: String): ServerChangeRecordList

  /**
    * Synchronises the new elements - not sent or known to server
    *
    * @param request        client's request
    * @param lock           the elements already locked in the model - during the synchronisation the lock is not released
    * @return idMapping - mapping of object IDs from model files to IDs on Hub
    */
  def syncNewElementsToHub(request: String, lock: ElementLock): Map[String, String]

  /**
    * Synchronises the backward references
    * @param records record contains reference modifications which were not processed in previous steps
    *                      (elements were not known on server/new), the structure of inner ListBuffer is: src ID, feature name, target ID
    * @param idMapping mapping of object IDs from model files to IDs on Hub
    *                  the references are filled by the data from here
    * @param lock locked elements in the model - during the synchronisation the lock is not released
    * @return 0 in case of success, otherwise error (ErrorCodes)
    *         records
    *         incorrectReferences = references with issue, prevents synchronised model from further actions with it (probably broken)
    */
  def syncReferenceModsToHub(records: mutable.ListBuffer[mutable.ListBuffer[_ <: ChangeRecord]], idMapping: Map[String, String],
                             lock: ElementLock): (Int, mutable.ListBuffer[mutable.ListBuffer[_<: ChangeRecord]], Set[String])

  /**
    * Synchronises the backward changes (modifications of elements)
    *
    * @param records record contains all the modified records between server and client model file
    * @param lock              locked elements in the model - during the synchronisation the lock is not released
    * @return 0 in case of success, otherwise error (ErrorCodes)
    *         records
    */
  def syncModificationsToHub(records: mutable.ListBuffer[mutable.ListBuffer[_ <: ChangeRecord]],
                             lock: ElementLock): (Int, mutable.ListBuffer[mutable.ListBuffer[_<: ChangeRecord]])

  /**
    * Synchronises the backward changes - deletes the elements which were deleted on client
    *
    * @param records record contains all the modified records between server and client model file
    * @param lock              locked elements in the model - during the synchronisation the lock is not released
    * @return 0 in case of success, otherwise error (ErrorCodes)
    *         records
    */
  def syncDeletionToHub(records: mutable.ListBuffer[mutable.ListBuffer[_ <: ChangeRecord]],
                        lock: ElementLock): (Int, mutable.ListBuffer[mutable.ListBuffer[_<: ChangeRecord]])
}
