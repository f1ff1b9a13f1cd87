package org.ixnevex.model_management

import org.ixnevex.model_management.util.PerformanceInformation

/**
  * Encapsulates changes made by the server for a given merge request.
  * @param changes list of changes made
  * @param performance information about the performance of the merge
  */
case class ConflictResolutionResponse(changes : Seq[ServerChangeRecord], performance: PerformanceInformation)
