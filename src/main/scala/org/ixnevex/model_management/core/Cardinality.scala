/*
 * Enumerates whether an association links to one value or many.
 */
package org.ixnevex.model_management.core

object Cardinality extends Enumeration {
  type Cardinality = Value
  val One, Many = Value
}
