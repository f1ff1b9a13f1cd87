package org.ixnevex.model_management.sync.procedures

import org.ixnevex.model_management.{ServerChangeRecord, ServerReferenceChangeRecord}
import org.ixnevex.model_management.sync.lock.ElementLock
import org.ixnevex.model_management.sync.procedures.data.ClientEntireRecord
import org.ixnevex.model_management.sync.snapshot.Snapshot

import scala.collection.mutable

/**
  * Defines the methods for the generation of response - the records are prepared in this steps,
  * the Update procedure performs the writing of data
  */
trait BaseResponseGeneration {

  /**
    * Performs the backward synchronisation and prepares the response for client
    *
    * @param models               models the response is built for
    * @param idMapping            mapping of object IDs from model files to IDs on Hub
    * @param cer                  client records with an information what elements the client wants to obtain
    * (requested, unmodified elements on the client)
    * @param notUpdatedOnServer   IDs of elements that were not modified on server - client should process its
    *                             version of changes before it will receive information about the changes that
    *                             were performed on server
    * @param owner                owner of the records
    * @return records with the server's changes for the client
    */
  def buildResponse(models: Set[String], idMapping: Map[String, String], cer: Seq[ClientEntireRecord],
                    notUpdatedOnServer: Set[String], owner: String): mutable.Map[String, mutable.ListBuffer[ServerChangeRecord]]

  /**
    * Processes the snapshot and based on that does the comparison between the data stored on server (in this model) and
    * generates the ChangeRecords from these changes
    * It also checks the clientEntireRecords, whether there are no new elements that client requested in the snapshot,
    * which are not stored on server and this element does not have the new data - element was not modified
    *
    * @param snapshot             list of the created snapshots
    * @param idMapping            mapping of elements' IDs to UID elements (identifiers in models) - snapshot contains
    *                             UID, not the ID values
    * @param cer                  client records with an information what elements the client wants to obtain
    *                             (requested, unmodified elements on the client)
    * @param notUpdatedOnServer   IDs of elements that were not modified on server - client should process its
    *                             version of changes before it will receive information about the changes that
    *                             were performed on server
    * @param lock                 locked elements in the model
    * @param records              map of records with information about performed changes on the server
    *                             (filled mainly in this method)
    * @param owner                owner of the records
    * @return 0 in case of success, otherwise error (ErrorCodes)
    */
  def buildDataChanges(snapshot: mutable.ListBuffer[Snapshot], idMapping: Map[String, String],
                       cer: Seq[ClientEntireRecord], notUpdatedOnServer: Set[String],
                       lock: ElementLock, records: mutable.Map[String, mutable.ListBuffer[ServerChangeRecord]], owner: String): Int

  /**
    * Processes the snapshot and based on that does the comparison between the reference data stored on server (in this model)
    * and generates the ReferenceChangeRecords from these changes
    *
    * @param snapshot                 list of the created snapshots
    * @param idMapping                mapping of elements' IDs to UID elements (identifiers in models) - snapshot contains
    *                                 UID, not the ID values
    * @param cer                      client records with an information what elements the client wants to obtain
    *                                 (requested, unmodified elements on the client)
    * @param notUpdatedOnServer       IDs of elements that were not modified on server - client should process its
    *                                 version of changes before it will receive information about the changes that
    *                                 were performed on server
    * @param lock                     locked elements in the model
    * @param records                  map of records with information about performed changes on the server
    * (filled mainly in this method)
    * @param referenceRecords         list of records with information about performed changes on the server concerning
    * references (filled mainly in this method)
    * @param processedReferencingElements is the list of elements which were already processed - client sent more records
    * for one element since it had more changed features; this prevents duplicity
    * @param owner                    owner of the records
    * @return 0 in case of success, otherwise error (ErrorCodes)
    */
  def buildReferenceChanges(snapshot: mutable.ListBuffer[Snapshot], idMapping: Map[String, String],
                            cer: Seq[ClientEntireRecord], notUpdatedOnServer: Set[String],
                            lock: ElementLock, records: mutable.Map[String, mutable.ListBuffer[ServerChangeRecord]],
                            referenceRecords: mutable.ListBuffer[ServerReferenceChangeRecord],
                            processedReferencingElements: mutable.ListBuffer[String], owner: String): Int

}
