package org.ixnevex.model_management.util

import java.util.UUID

/**
  * Provides a method to get a new unique UUID.
  */
object UuidUtil {
  /**
    * Returns a new unique UUID.
    *
    * @return a new unique UUID.
    */
  def generateUuid(): String = UUID.randomUUID().toString
}
