/*
 * Runs each DataFrame extension from functions on small in-memory frames and prints what it
 * returns. It builds two frames whose join repeats the id and city names, then shows renaming,
 * duplicate detection and both ways of resolving the repeats. It then flattens nested structs and
 * splits an array of structs into its own frames, stopping the session at the end.
 */
package dev.dranelio.handyspark

import dev.dranelio.handyspark.functions._
import org.apache.spark.sql.SparkSession

/**
 * Shows a caller's use of each call on small DataFrames
 */
object Example {
  def main(args: Array[String]): Unit = {
    // local[1] runs Spark inside this JVM on one worker thread, and getOrCreate reuses a session
    // that is already active.
    val spark = SparkSession.builder.master("local[1]").appName("Example").getOrCreate()
    spark.sparkContext.setLogLevel("ERROR")
    import spark.implicits._

    val people = Seq((1, "Ann", Some("Paris")), (2, "Bob", None)).toDF("id", "name", "city")
    val towns = Seq((1, "Lyon"), (2, "Nice")).toDF("id", "city")
    people.withColumnPrefix("p_").show()
    people.withColumnPrefix("p_", "name").show()
    people.withColumnSuffix("_s").show()
    people.withColumnSuffix("_s", "id", "city").show()

    // Joining on an expression rather than on a list of names keeps both id columns, so the result
    // has repeated names for the calls below.
    val joined = people.join(towns, people("id") === towns("id"))
    println(s"duplicated: ${joined.hasDuplicatedColumns} ${joined.getDuplicatedColumns}")
    joined.deduplicateColumns(DeduplicateStrategy.First).show()
    joined.deduplicateColumns(DeduplicateStrategy.Coalesce).show()
    joined.autoRenameDuplicatedColumns(joined).show()

    val orders = spark.sql(
      """SELECT 1 AS id, named_struct('name', 'Ann', 'address', named_struct('city', 'Paris')) AS customer,
        |array(named_struct('id', 10, 'item', named_struct('name', 'pen'))) AS lines""".stripMargin)
    orders.flattenStructure().show()
    // The result is walked as pairs of a name and a DataFrame, with one frame per array of
    // structs, here "lines".
    orders.explodeAndFlattenArraysAsDataFrames(Seq("id")).foreach { case (name, lines) =>
      println(name)
      lines.show()
    }
    spark.stop()
  }
}
