/*
 * Empty abstract class with no fields or methods.
 */
package org.ixnevex.model_management.sync.procedures.data

abstract class ClientChangeRecordsList
