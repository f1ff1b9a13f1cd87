/*
 * Wraps a sequence of ClientEntireRecord values in one case class.
 */
package org.ixnevex.model_management.sync.procedures.data

case class ClientEntireRecordsList(records: Seq[ClientEntireRecord])
