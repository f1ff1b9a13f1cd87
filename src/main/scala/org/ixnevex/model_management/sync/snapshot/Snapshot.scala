package org.ixnevex.model_management.sync.snapshot

/**
  * Versions of one model element when a response is built
  * @param elementKey Name of the element's model class
  */
case class Snapshot(guid: String, ts: Int, rv: Int, elementKey: String)
