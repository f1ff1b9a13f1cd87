package org.ixnevex.model_management.core

import org.ixnevex.model_management.sync.lock.SynchronizationAware

import scala.collection.parallel.mutable.ParMap
import scala.reflect.ClassTag

/**
  * Trait providing methods to convert an object to and from a map of objects to string
  */
trait MapSerializable {
  /**
    * Creates a map from this object
    */
  def serialize: Map[String, String] = {
    Map()
  }

  /**
    * Unserializes the data from a map
    * @param data Data to deserialize
    */
  def unserialize(data: Map[String, String]): Unit = {

  }
}

/**
  * Static class for accessing model information
  */
object ModelInformation {

  private val models = ParMap[Class[_], Set[Field]]()
  /**
   * Defaults to null so root classes, which add never stores, end the parent recursion in
   * fieldsByName instead of throwing.
   */
  private val modelsParentClass = ParMap[Class[_], Class[_]]().withDefaultValue(null)

  /**
    * Adds a scala class to the list of known model elements
    * @param m Model information object
    */
  def add(m: ModelInformation*): Unit = this.synchronized(m.foreach(m => {
    models.put(m.c, m.fields.toSet)

    if (m.parentClass != null) {
      modelsParentClass.put(m.c, m.parentClass)
    }
  }))

  /**
    * Gets the type of an association field
    */
  def getAssociationFieldType(typ: String, field: String): String = {
    fieldsByName(typ).find(p => p.name == field).getOrElse(sys.error("Field " + field + " not found for type " + typ)).typ.runtimeClass.getName
  }

  /**
    * Gets all fields of a class
    * @param c Name of class
    * @return All fields for class
    */
  def fieldsByName(c: String): Set[Field] = {
    // Throws if the class is unknown to the class loader or is not a ConflictResolvable subtype.
    val cl = Class.forName(c).asSubclass(classOf[ConflictResolvable])

    val parent: Class[_] = modelsParentClass(cl)

    val parentFields: Set[Field] = if (parent != null) {
      fieldsByName(parent.getName)
    } else {
      Set()
    }

    // Own fields plus every ancestor's; throws if this class itself was never added.
    models(cl) ++ parentFields
  }

  /**
    * Checks if a model exists
    * @param c Name of class
    * @return True if model exists
    */
  def modelExists(c: String): Boolean = {
    models.contains(Class.forName(c))
  }

  /**
    * Gets the guid of an object as string. Null-safe
    * @param c Model element
    * @return Empty string if object null, else guid
    */
  def getGuid(c: SynchronizationAware): String = {
    if (c != null) c.guid else ""
  }

  /**
    * Gets the guids of an object as string, separated by a pipe symbol. Null-safe
    * @param c Model elements
    * @return Guids, separated by a pipe symbol
    */
  def getGuids(c: Set[SynchronizationAware]): String = {
    // Guids must not contain '|', as fromGuids splits on it; null entries are dropped.
    c.filter(p => p != null)
      .map(p => p.guid)
      .mkString("|")
  }

  /**
    * Returns the object representing a guid string
    * @param c Guid string
    * @return Object, if any
    */
  def fromGuid(c: String): SynchronizationAware = {
    // The empty string stands for null, mirroring getGuid.
    if (c != "") {
      ModelElementLists.getElementByGuid(c)
    } else {
      null
    }
  }

  /**
    * Returns the objects representing all guids in a guid string
    * @param c Guid string
    * @return Object, if any
    */
  def fromGuids(t: ClassTag[_], c: String): Set[SynchronizationAware] = {
    val list = ModelElementLists
        .getDirectElementsFromType(t.runtimeClass.getName)
      .map(p => (p.guid, p))
      .toMap

    // Guid lists are pipe-separated: "a|b" yields both elements, and "" splits to one empty token
    // that maps to null and is filtered, giving an empty set. An unknown guid throws.
    c.split('|')
      .map(p => if (p != "") list(p) else null).toSet
      .filter(p => p != null)
  }
}

/**
  * Class used to hold all information necessary for a model
  * @param c Scala class of element
  * @param parentClass Parent class of element, if any (else null)
  * @param fields Fields of the element (for serialization)
  */
case class ModelInformation(c: Class[_], parentClass: Class[_], fields: Seq[Field] = Seq())
