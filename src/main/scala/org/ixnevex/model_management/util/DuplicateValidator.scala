package org.ixnevex.model_management.util

/**
  * Object to validate a sequence for duplicates.
  */
object DuplicateValidator {

  /**
    * Tests if the sequence a contains duplicates.
    *
    * @param a the sequence to check
    * @tparam T the type of the elements of which the sequence consists
    * @return true if a contains duplicate elements, false otherwise
    */
  def containsDuplicates[T](a: Seq[T]): Boolean = {
    // Equal elements, by equals and hashCode, collapse into one set entry; an empty sequence gives
    // false.
    a.toSet.size < a.size
  }
}
