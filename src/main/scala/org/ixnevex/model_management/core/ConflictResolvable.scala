package org.ixnevex.model_management.core

import org.ixnevex.model_management.sync.lock.{ElementLock, SynchronizationAware}

/**
  * Abstract class providing basic methods for model element synchronization
  * @param lock Locking information
  * @param guid Globally unique identifier
  * @param owner Guid of the owner of this element
  */
abstract class ConflictResolvable(lock: ElementLock, guid: String, owner: String) extends SynchronizationAware(lock, guid, owner) with MapSerializable {

  /**
    * Method used to synchronize associations to other models
    * At the time of calling the local element was already updated, however no changes
    * where propagated to other models to ensure bidirectional behavior on associations
    */
  def syncFieldsToOtherModels(): Unit

  /**
    * Default [[equals]] implementation
    */
  override def equals(other: Any): Boolean = other match {
    // Identity is the guid alone, so two instances with the same guid are equal; the contains
    // check in removeAssociation depends on this.
    case that: ConflictResolvable =>
      this.guid.equals(that.guid)
    case _ => false
  }

  /**
    * Default [[hashCode]] implementation
    */
  override def hashCode(): Int = {
    // Must stay guid-based to agree with equals, or elements get lost in the hash sets built by
    // getAssociated.
    guid.hashCode
  }

  /**
   * Association values are read from this map by field name, so each association needs a key here
   * or the lookup throws.
   */
  override def serialize(): Map[String, String] = {
    Map(
      "guid" -> guid,
      "owner" -> owner
    )
  }

  /**
    * Gets all associations for a class
    * @return All associations a class has
    */
  def getAssociations: Set[AssociationField] = {
    ModelInformation.fieldsByName(this.getClass.getName).filter(p => p match {
      case _: AssociationField => true
      case _ => false
    }).map(p => p.asInstanceOf[AssociationField])
  }

  /**
    * Gets all associated objects of this model
    * @return All objects associated with this object
    */
  def getAssociated: scala.collection.mutable.Map[AssociationField, scala.collection.mutable.Set[ConflictResolvable]] = {
    val data = this.serialize
    val result = scala.collection.mutable.Map[AssociationField, scala.collection.mutable.Set[ConflictResolvable]]()

    for (k <- getAssociations) {
      result.put(k,
        scala.collection.mutable.Set(ModelInformation.fromGuids(k.typ, data(k.name))
          .map(p => p.asInstanceOf[ConflictResolvable]).toSeq:_*)
      )
    }

    result
  }

  /**
    * Accesses all referenced objects of certain fields of this object
    * @param associations Set of field names for which to get all referenced objects
    * @return All objects referenced by the set of given associations
    */
  def getReferenced(associations: Set[String]): Set[ConflictResolvable] = {
    val data = this.serialize()
    associations
      .flatMap(f => {
        // Looks elements up under each field's own type, as getAssociated does.
        ModelInformation.fromGuids(getAssociations.find(a => a.name == f).get.typ, data(f))}
      )
      .map(p => p.asInstanceOf[ConflictResolvable])
  }

  /**
    * Gets this object and all objects its associations name
    * @return This object and the associated objects, null where a guid no longer resolves
    */
  override def getRelatedObjects(): Set[SynchronizationAware] = {
    val data = this.serialize()
    getAssociations.flatMap(a => data(a.name).split('|').filter(p => p != "").map(ModelInformation.fromGuid)) + this
  }

  /**
    * Removes an an association "intelligently", without producing invalid states
    * @param element Object to remove the association to
    */
  def removeAssociation(element: ConflictResolvable): Unit = {
    for ((k, v) <- this.getAssociated) {
      if (v.contains(element)) {
        //First, get name of field of other element
        //TODO: Ignores subclasses!
        val field = ModelInformation
          .fieldsByName(element.getClass.getName)
          .find(p => p.name == k.name)
          .get
          .asInstanceOf[AssociationField]

        //Remove field "bidirectonally"
        field.onRemove(this, element)
        // Only the first association holding the element is removed.
        return
      }
    }

    // Reached only when no association of this element refers to the given one.
    sys.error("Not found")
  }
}
