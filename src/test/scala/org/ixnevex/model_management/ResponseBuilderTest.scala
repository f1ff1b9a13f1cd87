/*
 * Tests ResponseBuilder.buildResponse, which compares the client's entire records with the
 * server's notes for the requesting owner. It returns the data, reference-only and deletion
 * records the client should receive.
 */
package org.ixnevex.model_management

import org.ixnevex.model_management.Models._
import org.ixnevex.model_management.sync.lock.{ElementLock, ElementLockProvider}
import org.ixnevex.model_management.sync.procedures.data.ClientEntireRecord
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ResponseBuilderTest {

  @Test def recordsAreSentForNewerAndUnknownOwnElementsOnly(): Unit = {
    val newer = newNote("requester", ts = 3)
    val same = newNote("requester", ts = 2)
    val unknown = newNote("requester", ts = 1, links = same.guid)
    val foreign = newNote("someone-else", ts = 1)
    // newer is sent because server ts 3 beats the client's 2, and unknown is sent because the
    // client lacks it. same is skipped at an equal ts, and foreign belongs to another owner.
    // unknown also gets a refonly record that carries its link to same.
    val cer = Seq(ClientEntireRecord(newer.guid, 2, 1, note), ClientEntireRecord(same.guid, 2, 1, note))
    val records = ResponseBuilder.buildResponse(Set(note), Map(), cer, Set(), "requester").values.flatten
    val data = records.filter(r => !r.refonly)
    assertEquals(Set((newer.guid, 3), (unknown.guid, 1)), data.map(r => (r.guid, r.ts)).toSet)
    assertEquals(unknown.serialize(), data.find(r => r.guid == unknown.guid).get.fields)
    assertTrue(records.toSeq.contains(ServerChangeRecord(note, unknown.guid, 1, 1, refonly = true, "", "", Map("refs" -> same.guid))))
    assertFalse(records.exists(r => r.guid == foreign.guid))
  }

  @Test def deletionRecordsAreSentOnceAndOnlyForMissingElements(): Unit = {
    val held = newNote("remapper", ts = 2)
    val mapped = newNote("remapper", ts = 2)
    ElementLockProvider.TIMEOUT = 50
    try {
      // held is locked by another run within TIMEOUT 50 ms and is not reported deleted. "local"
      // maps to mapped and is sent under the client's local id. Only "gone", matched by neither an
      // element nor a mapping, gets a ts 0 deletion record.
      held.lock = ElementLock("other-run", System.nanoTime())
      val cer = Seq(ClientEntireRecord(held.guid, 1, 1, note), ClientEntireRecord("local", 1, 1, note), ClientEntireRecord("gone", 1, 1, note))
      val records = ResponseBuilder.buildResponse(Set(note), Map("local" -> mapped.guid), cer, Set(), "remapper").values.flatten
      assertEquals(Seq("gone"), records.filter(r => !r.refonly && r.ts == 0).map(r => r.guid).toSeq)
      assertEquals("local", records.find(r => r.guid == mapped.guid && !r.refonly).get.lokalId)
    } finally ElementLockProvider.TIMEOUT = 0
  }
}
