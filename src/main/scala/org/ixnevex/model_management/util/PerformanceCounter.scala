/*
 * Writes timing records to CSV files: one header row, then one comma-separated row per record in
 * field order, for either the full record type or the reduced name, time and count one.
 */
package org.ixnevex.model_management.util

import java.io.{File, PrintWriter}

case class PerformanceInformation(thread: Long, lockFailures: Int, name: String, time: Long, numElements: Int, threads: Int)
case class RsyncOnlyPerformanceInformation(name: String, time: Long, numElements: Int)

/**
  * Utility object to record performance information.
  */
object PerformanceCounter {

  /**
   * Locks on the object so calls from different threads run one at a time; the PrintWriter
   * replaces any existing file at the path.
   */
  def writeRecords(iterations: Seq[PerformanceInformation], path: String): Unit = synchronized {
    val file = new File(path)
    val printWriter: PrintWriter = new PrintWriter(file)
    printWriter.write("thread,lockFailures,name,time,numElements,threads\n")
    iterations.foreach(p => printWriter.write(s"${p.thread},${p.lockFailures},${p.name},${p.time},${p.numElements},${p.threads}\n"))
    // Closing flushes the buffered rows to the file.
    printWriter.close()
  }

  def writeRsyncRecords(iterations: Seq[RsyncOnlyPerformanceInformation], path: String): Unit = synchronized {
    val file = new File(path)
    val printWriter: PrintWriter = new PrintWriter(file)
    printWriter.write("name,time,numElements\n")
    iterations.foreach(p => printWriter.write(s"${p.name},${p.time},${p.numElements}\n"))
    printWriter.close()
  }

}
