/*
 * Tests the util helpers: CSV output of performance records, duplicate detection and the listing
 * of changed references in a ClientChangeRecord.
 */
package org.ixnevex.model_management

import java.nio.file.Files

import org.ixnevex.model_management.util.{DuplicateValidator, PerformanceCounter, PerformanceInformation, RsyncOnlyPerformanceInformation}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class UtilTest {

  @Test def performanceRecordsAreWrittenWithHeader(): Unit = {
    val path = Files.createTempFile("perf", ".csv")
    PerformanceCounter.writeRecords(Seq(PerformanceInformation(1, 2, "m", 3, 4, 5), PerformanceInformation(6, 0, "n", 7, 8, 1)), path.toString)
    // The header row names the PerformanceInformation fields in constructor order, and each record
    // becomes one comma-separated row.
    assertEquals(Seq("thread,lockFailures,name,time,numElements,threads", "1,2,m,3,4,5", "6,0,n,7,8,1"), Files.readAllLines(path).asScala)
    PerformanceCounter.writeRsyncRecords(Seq(RsyncOnlyPerformanceInformation("m", 3, 4)), path.toString)
    // The second write replaces the file's contents, since only the new header and row remain.
    assertEquals(Seq("name,time,numElements", "m,3,4"), Files.readAllLines(path).asScala)
    Files.delete(path)
  }

  @Test def duplicatesAreFound(): Unit = {
    assertTrue(DuplicateValidator.containsDuplicates(Seq(1, 2, 1)))
    assertFalse(DuplicateValidator.containsDuplicates(Seq(1, 2)))
  }

  @Test def changedReferencesListAddedThenDeletedPairs(): Unit = {
    val change = ClientChangeRecord("m", "g", 1, 1, Map(), Map("a" -> Set("x", "y")), Map("b" -> Set("z")), "g", "o", refonly = true)
    // Added pairs come before deleted ones, each as a (field, guid) pair.
    assertEquals(Seq(("a", "x"), ("a", "y"), ("b", "z")), change.changedReferences.toSeq)
  }
}
