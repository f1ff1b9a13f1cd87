package org.ixnevex.model_management

import org.ixnevex.model_management.Models._
import org.ixnevex.model_management.sync.procedures.data.ClientEntireRecord
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ResponseBuilderTest {

  @Test def recordsAreSentForNewerAndUnknownOwnElementsOnly(): Unit = {
    val newer = newNote("requester", ts = 3)
    val same = newNote("requester", ts = 2)
    val unknown = newNote("requester", ts = 1)
    newNote("someone-else", ts = 1)
    val cer = Seq(ClientEntireRecord(newer.guid, 2, 1, note), ClientEntireRecord(same.guid, 2, 1, note))
    val records = ResponseBuilder.buildResponse(Set(note), Map(), cer, Set(), "requester").values.flatten
    assertEquals(Set((newer.guid, 3), (unknown.guid, 1)), records.map(r => (r.guid, r.ts)).toSet)
    assertEquals(unknown.serialize(), records.find(r => r.guid == unknown.guid).get.fields)
  }
}
