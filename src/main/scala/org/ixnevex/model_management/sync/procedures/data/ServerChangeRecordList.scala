/*
 * Empty abstract class; syncModelToHub declares it as its return type.
 */
package org.ixnevex.model_management.sync.procedures.data

abstract class ServerChangeRecordList
