/*
 * Tests ModelInformation: field lists inherited by a subclass, association types, conversion
 * between elements and guid strings, and resolving and removing associations.
 */
package org.ixnevex.model_management

import org.ixnevex.model_management.Models._
import org.ixnevex.model_management.core.ModelInformation
import org.ixnevex.model_management.example.Note
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.reflect.classTag

class ModelInformationTest {

  @Test def subclassInheritsFieldsAndAssociationTypes(): Unit = {
    assertEquals(Set("text", "links", "extra"), ModelInformation.fieldsByName(classOf[SubNote].getName).map(f => f.name))
    assertEquals(note, ModelInformation.getAssociationFieldType(note, "links"))
  }

  @Test def guidsRoundTrip(): Unit = {
    val a = newNote("info", ts = 1)
    val b = newNote("info", ts = 1)
    // The null element does not come back, and the two notes survive the round trip; an empty guid
    // string yields no elements and no single element.
    assertEquals(Set(a, b), ModelInformation.fromGuids(classTag[Note], ModelInformation.getGuids(Set(a, b, null))))
    assertTrue(ModelInformation.fromGuids(classTag[Note], "").isEmpty)
    assertNull(ModelInformation.fromGuid(""))
  }

  @Test def referencesResolveAndAreRemovedThroughTheOtherSide(): Unit = {
    val b = newNote("info", ts = 1)
    val c = newNote("info", ts = 1)
    val a = newNote("info", ts = 1, links = b.guid)
    assertEquals(Set(b), a.getAssociated.values.flatten.toSet)
    assertEquals(Set(b), a.getReferenced(Set("links")))

    // Removing the link to b runs the field's remove hook registered in Models, which records the
    // pair; removing c, which a does not link to, throws.
    a.removeAssociation(b)
    assertTrue(Models.removed.contains((a.guid, b.guid)))
    assertThrows(classOf[RuntimeException], () => a.removeAssociation(c))
  }
}
