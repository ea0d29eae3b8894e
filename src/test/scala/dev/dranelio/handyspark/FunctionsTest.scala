/*
 * JUnit tests check each DataFrame extension against small frames built from tuples or from JSON
 * lines. Column names are compared in order, or as sets where a join's column order is not fixed,
 * and collected rows are compared as sequences.
 */
package dev.dranelio.handyspark

import dev.dranelio.handyspark.functions._
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions.col
import org.junit.Assert._
import org.junit.Test

object FunctionsTest {
  /**
   * Kept lazy in the companion object so that one session is built on first use and shared by
   * every test instance, since JUnit creates a fresh instance for each test method.
   */
  lazy val spark: SparkSession = {
    val session = SparkSession.builder.master("local[1]").appName("FunctionsTest").getOrCreate()
    session.sparkContext.setLogLevel("ERROR")
    session
  }
}

class FunctionsTest {
  import FunctionsTest.spark
  import spark.implicits._

  private def rows(df: DataFrame): Seq[Row] = df.collect().toSeq
  /**
   * spark.read.json infers the schema, and JSON integers become longs, which is why expected rows
   * use 1L.
   */
  private def json(lines: String*): DataFrame = spark.read.json(lines.toDS)

  private lazy val people = Seq((1, "Ann"), (2, "Bob")).toDF("id", "name")

  @Test def withColumnPrefixRenamesAllOrGivenColumns(): Unit = {
    val all = people.withColumnPrefix("p_")
    assertEquals(Seq("p_id", "p_name"), all.columns.toSeq)
    assertEquals(rows(people), rows(all))
    // "missing" names no column and is skipped, and unlisted columns keep their names and their
    // order.
    assertEquals(Seq("id", "p_name"), people.withColumnPrefix("p_", "name", "missing").columns.toSeq)
  }

  @Test def withColumnSuffixRenamesAllOrGivenColumns(): Unit = {
    val all = people.withColumnSuffix("_s")
    assertEquals(Seq("id_s", "name_s"), all.columns.toSeq)
    assertEquals(rows(people), rows(all))
    assertEquals(Seq("id", "name_s"), people.withColumnSuffix("_s", "name", "missing").columns.toSeq)
  }

  @Test def duplicatedColumnsFoundAfterJoin(): Unit = {
    val towns = Seq((1, "Ann", "Lyon")).toDF("id", "name", "city")
    val joined = people.join(towns, people("id") === towns("id"))
    assertTrue(joined.hasDuplicatedColumns)
    // Both id and name appear twice after the expression join, and city appears only once.
    assertEquals(Set("id", "name"), joined.getDuplicatedColumns)
    assertFalse(towns.hasDuplicatedColumns)
    assertEquals(Set.empty[String], towns.getDuplicatedColumns)
  }

  @Test def deduplicateColumnsKeepsFirstOrCoalesces(): Unit = {
    // For id 1 the left v is null, so the strategies differ: First keeps the left null, while
    // Coalesce falls back to the right "r1". For id 2 both keep "l".
    val left = Seq[(Int, Option[String])]((1, None), (2, Some("l"))).toDF("id", "v")
    val right = Seq((1, "r1"), (2, "r2")).toDF("id", "v")
    val joined = left.join(right, left("id") === right("id"))

    val first = joined.deduplicateColumns(DeduplicateStrategy.First)
    assertEquals(Set("id", "v"), first.columns.toSet)
    assertEquals(Seq(Row(1, null), Row(2, "l")), rows(first.select("id", "v").orderBy("id")))
    val coalesced = joined.deduplicateColumns(DeduplicateStrategy.Coalesce)
    assertEquals(Set("id", "v"), coalesced.columns.toSet)
    assertEquals(Seq(Row(1, "r1"), Row(2, "l")), rows(coalesced.select("id", "v").orderBy("id")))
  }

  @Test def autoRenameDuplicatedColumnsNumbersRepeats(): Unit = {
    // The aliases leave three columns named id, and the test expects the second and third to
    // become id_1 and id_2.
    val df = Seq((1, "x", 2, 3)).toDF("id", "v", "a", "b")
      .select(col("id"), col("v"), col("a").as("id"), col("b").as("id"))
    val renamed = df.autoRenameDuplicatedColumns(df)
    assertEquals(Seq("id", "v", "id_1", "id_2"), renamed.columns.toSeq)
    assertEquals(Seq(Row(1, "x", 2, 3)), rows(renamed))
    // A frame with no repeated names is expected to come back as the very same instance.
    assertSame(people, people.autoRenameDuplicatedColumns(people))
  }

  @Test def flattenStructureJoinsNestedNames(): Unit = {
    val df = json("""{"a":{"b":{"c":1}},"d":2}""")
    val flat = df.flattenStructure()
    // Nested fields are joined with "_" by default, and top-level d keeps its name.
    assertEquals(Seq("a_b_c", "d"), flat.columns.toSeq)
    assertEquals(Seq(Row(1L, 2L)), rows(flat))
    assertEquals(Seq("a__b__c", "d"), df.flattenStructure("__").columns.toSeq)
  }

  @Test def explodeAndFlattenArraysSplitsArraysOfStructs(): Unit = {
    val frames = json(
      """{"id":1,"tags":["t"],"items":[{"id":10,"info":{"n":"x"}},{"id":11,"info":{"n":"y"}}]}""",
      """{"id":2,"tags":["u"],"items":[]}""")
      .explodeAndFlattenArraysAsDataFrames(Seq("id"))
    // tags holds strings rather than structs, so it gets no frame.
    assertEquals(Set("items"), frames.keySet)
    val items = frames("items")
    // The inner id clashes with the kept key id and is expected as id_nested. Row 2, whose items
    // array is empty, yields no rows.
    assertEquals(Seq("id", "id_nested", "info_n"), items.columns.toSeq)
    assertEquals(Seq(Row(1L, 10L, "x"), Row(1L, 11L, "y")), rows(items))
  }
}
