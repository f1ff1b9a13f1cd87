/*
 * Immutable per-element client record; buildResponse and buildDataChanges receive a Seq of these
 * as cer.
 */
package org.ixnevex.model_management.sync.procedures.data

case class ClientEntireRecord(guid: String, ts: Int, rv: Int, elementType: String)
