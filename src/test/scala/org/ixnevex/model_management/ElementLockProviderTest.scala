/*
 * Tests ElementLockProvider. Locks held by one id are refused to other ids until they are released
 * or older than TIMEOUT. A list request locks all elements or none, and an unknown guid is
 * reported as deleted. TIMEOUT is shared, so each test sets it and restores 0 in finally.
 */
package org.ixnevex.model_management

import org.ixnevex.model_management.Models._
import org.ixnevex.model_management.sync.lock.ElementLockProvider
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ElementLockProviderTest {

  @Test def heldLocksAreDeniedToOtherIdsUntilReleasedOrStale(): Unit = {
    val b = newNote("locker", ts = 1)
    val a = newNote("locker", ts = 1, links = b.guid)
    ElementLockProvider.TIMEOUT = 60000
    try {
      // Locking a with "first" also holds b, which a links to: an id-less request for b fails
      // while "first" may take b, and releasing a frees b.
      assertTrue(ElementLockProvider.provideLockWithId(a.guid, "first").success)
      assertFalse(ElementLockProvider.provideLock(b.guid).success)
      assertTrue(ElementLockProvider.provideLockWithId(b.guid, "first").success)
      ElementLockProvider.removeLocksFromElement("first", a.guid)
      assertTrue(ElementLockProvider.provideLockWithId(b.guid, "second").success)

      // With TIMEOUT 50 and a 100 ms sleep, the locks held by "second" are stale and another id
      // may take them over.
      ElementLockProvider.TIMEOUT = 50
      Thread.sleep(100)
      assertTrue(ElementLockProvider.provideLockWithId(b.guid, "third").success)
      assertTrue(ElementLockProvider.provideLockWithId(a.guid, "third").success)
      Thread.sleep(100)
      assertTrue(ElementLockProvider.provideLockWithId(b.guid, "fourth").success)
      // b already belongs to "fourth", so releasing a for "third" leaves b's lock in place.
      ElementLockProvider.removeLocksFromElement("third", a.guid)
      assertEquals("fourth", b.lock.getId())
    } finally ElementLockProvider.TIMEOUT = 0
  }

  @Test def listLockIsAllOrNothing(): Unit = {
    val held = newNote("locker", ts = 1)
    val free = newNote("locker", ts = 1)
    ElementLockProvider.TIMEOUT = 60000
    try {
      ElementLockProvider.provideLockWithId(held.guid, "holder")
      // One held element makes the whole request fail with a null lock, and free stays unlocked;
      // once "holder" is released, both elements are locked.
      val res = ElementLockProvider.provideLockWithIdForElementList(Set(free.guid, held.guid), "other")
      assertNull(res.lock)
      assertNull(free.lock)
      ElementLockProvider.removeLocksInAllModels("holder")
      assertEquals(2, ElementLockProvider.provideLockWithIdForElementList(Set(free.guid, held.guid), "other").elements.size)
      assertEquals("other", free.lock.getId())
    } finally ElementLockProvider.TIMEOUT = 0
  }

  @Test def missingElementIsReportedDeleted(): Unit = {
    val res = ElementLockProvider.provideLockWithId("no-such-guid", "any")
    assertTrue(res.wasDeleted)
    assertFalse(res.success)
  }
}
