package org.ixnevex.model_management.sync.conflict.systemrules

import org.ixnevex.model_management.core.PlayerSync

/**
 * Both resolve methods signal that no usable element exists by returning null instead of throwing,
 * so callers must check the result. resolveReferenceCounterConflicts is deprecated but still
 * abstract, so every implementation has to provide it.
 */
trait ReferenceConflictSystemRule {

  /**
    * Returns the name of the implemented rule, which can be specified as parameter in SystemRule annotation.
    *
    * @return the rule name
    */
  def getRuleName(): String

  /**
    * Resolves conflicts, which rise from concurrent (DEL-REF) modifications.
    * Note, that this does NOT include (REF-DEL) conflicts.
    *
    * @param guid the identifier of the referenced element
    * @param elementKey the element key to access the object list
    * @return the representation of the referenced element, null otherwise
    */
  def resolveDeletedReferencedElementConflicts(guid: String, elementKey: String): PlayerSync

  /**
    * Resolves conflicts, which rise from concurrent (REF-DEL/REF-MOD) modifications.
    * Note, that this does NOT include (DEL-REF) conflicts.
    *
    * @param guid the identifier of the referencing element
    * @param elementKey the element key to access the object list
    * @return the representation of the referencing element, null otherwise
    */
  def resolveDeletedReferencingElementConflicts(guid: String, elementKey: String): PlayerSync
  /**
    * Concurrent operations on the reference counter need to be resolved, otherwise
    * elements may remain in the model, which are unused.
    * The rule should always reflect the actual number of inter-model references.
    *
    * The function should return true if the remote RV was set successfully,
    * false otherwise.
    *
    * @param rv the reference counter of the potentially modified element
    * @param referencingElement the local element whose reference counter is compared
    * @return true if the remote RV can be set, false otherwise
    */
  @deprecated
  def resolveReferenceCounterConflicts(rv: Int, referencingElement: PlayerSync): Boolean
}
