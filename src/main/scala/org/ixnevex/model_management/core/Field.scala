/*
 * Describes a model's named, typed fields: plain primitive values, or associations carrying a
 * cardinality plus add and remove callbacks over two ConflictResolvable values.
 */
package org.ixnevex.model_management.core

import scala.reflect.ClassTag

abstract class Field {
  def name : String
  def typ : ClassTag[_]
}

object Field {
  /**
   * Builds one PrimitiveField per name, all sharing typ; no names gives an empty Seq.
   */
  def primitives(typ : ClassTag[_], names : String*): Seq[Field] = names.map(PrimitiveField(_, typ))
  def association(typ : ClassTag[_], name : String, cardinality : Cardinality.Cardinality,
                  onAdd: (ConflictResolvable, ConflictResolvable) => Unit,
                  onRemove: (ConflictResolvable, ConflictResolvable) => Unit): Field =
    AssociationField(name, typ, cardinality, onAdd, onRemove)
}

case class PrimitiveField(name : String, typ : ClassTag[_]) extends Field
case class AssociationField(name : String, typ : ClassTag[_], cardinality : Cardinality.Cardinality,
                            onAdd: (ConflictResolvable, ConflictResolvable) => Unit,
                            onRemove: (ConflictResolvable, ConflictResolvable) => Unit) extends Field
