package dev.dranelio.handyspark

import org.apache.spark.sql.catalyst.plans.logical.Project
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{ArrayType, StructType}

//noinspection ScalaStyle
object functions {
  /**
   * Names are compared as exact strings; only names appearing two or more times are returned.
   */
  private def getDuplicatedExpressions(expressions: Seq[NamedExpression]): Set[String] = expressions
    .map { _.name }
    .groupBy(identity)
    .filter { _._2.size > 1 }
    .keySet

  /**
   * Enriches a DataFrame with some handy functionalities
   * @param df the DataFrame
   */
  implicit class HandyDataFrameFunctions(df: DataFrame) {
    /**
     * Prefixes all columns with given prefix
     * @param prefix prefix string to add to the column name
     * @return DataFrame with renamed columns
     */
    def withColumnPrefix(prefix: String): DataFrame = withColumnPrefix(prefix, df.columns:_*)
    /**
     * Prefixes given columns with given prefix
     * @param prefix prefix string to add to the column name
     * @param columns columns to add prefix to
     * @return DataFrame with renamed columns
     */
    def withColumnPrefix(prefix: String, columns: String*): DataFrame = {
      // Each rename applies to the previous result, so a name produced by an earlier rename can be
      // matched by a later one.
      columns.foldLeft(df) {
        (acc, column) => acc.withColumnRenamed(column, prefix.concat(column))
      }
    }
    /**
     * Suffixes all columns with given suffix
     * @param suffix suffix string to add to the column name
     * @return DataFrame with renamed columns
     */
    def withColumnSuffix(suffix: String): DataFrame = withColumnSuffix(suffix, df.columns:_*)
    /**
     * Suffixes given columns with given suffix
     * @param suffix suffix string to add to the column name
     * @param columns columns to add suffix to
     * @return DataFrame with renamed columns
     */
    def withColumnSuffix(suffix: String, columns: String*): DataFrame = {
      columns.foldLeft(df) {
        (acc, column) => acc.withColumnRenamed(column, column.concat(suffix))
      }
    }

    def hasDuplicatedColumns: Boolean = getDuplicatedColumns.nonEmpty

    def getDuplicatedColumns: Set[String] = {
      // The analyzed plan of select("*") is matched as a Project so each column keeps its own
      // expression even when names repeat; any other plan node throws MatchError.
      val Project(expressions, _) = df.select("*").queryExecution.analyzed
      getDuplicatedExpressions(expressions)
    }
    /**
     * Remove duplicated columns from a joining for example.
     * `First` strategy simply picks the first columns and drops others with the same name.
     * `Coalesce` strategy tries to coalesce values from the duplicated columns*.
     *
     * \* When there are more than two columns with the same name, result might not be as expected.
     */
    def deduplicateColumns(strategy: DeduplicateStrategy.Value = DeduplicateStrategy.First): DataFrame = {
      val fdf = df.select("*")
      val Project(expressions, _) = fdf.queryExecution.analyzed
      // The output column order follows this Map's iteration, so it may differ from the input
      // order.
      val colMap = expressions.groupBy(_.name)
        .map {
          case (name, Seq(expr)) => name -> new Column(expr).as(name)
          case (name, exprs) => strategy match {
            // groupBy keeps plan order within a group, so head is the leftmost column with that
            // name.
            case DeduplicateStrategy.First => name -> new Column(exprs.head).as(name)
            // Per row, takes the first non-null value from left to right; the column types must be
            // compatible.
            case DeduplicateStrategy.Coalesce => name -> coalesce(exprs.map(new Column(_)):_*).as(name)
          }
        }
      fdf.select(colMap.values.toSeq:_*)
    }
    /**
     * Check for duplicated column names and automatically rename duplicated ones as `col1`, `col1_1`, etc.
     */
    def autoRenameDuplicatedColumns(df: DataFrame): DataFrame = {
      val Project(expressions, _) = df.select("*").queryExecution.analyzed
      val duplicatedColumns = getDuplicatedExpressions(expressions)

      if (duplicatedColumns.isEmpty) {
        df
      } else {
        // A counter per duplicated name builds the aliases: columns (id, v, id, id) become id, v,
        // id_1, id_2. Unique names keep their expression unaliased.
        val (_, columns) = expressions.foldLeft((Map.empty[String, Int], Seq.empty[Column]))({
          case ((counts, cols), exp) =>
            if (duplicatedColumns(exp.name)) {
              val i = counts.getOrElse(exp.name, 0)
              val aliasName = if (i == 0) exp.name else s"${exp.name}_$i"

              (counts + (exp.name -> (i + 1)), cols :+ new Column(exp).as(aliasName))
            } else (counts, cols :+ new Column(exp))
        })
        df.select(columns:_*)
      }
    }

    def explodeAndFlattenArraysAsDataFrames(keys: Seq[String], sep: String="_"): Map[String, DataFrame] = {
      /**
       * Explodes all ArrayType columns into different DataFrames
       * @param keys set of columns to keep as keys when exploding
       * @return a map of DataFrames with array name as key
       */
      def explodeArraysAsDataFrames(df: DataFrame, keys: Seq[String]): Map[String, DataFrame] = df.schema.fields.flatMap(f => {
        f.dataType match {
          // Only arrays of structs are split out; explode emits no row for a null or empty array.
          case ArrayType(st: StructType, _) =>
            Some(
              f.name ->
                df.select(keys.map(col) :+ explode(col(f.name)):_*)
                  .select(keys.map(col) ++ st.fields.map(sf =>
                    col(s"col.${sf.name}")
                      .as(if (keys.contains(sf.name)) s"${sf.name}_nested" else sf.name))
                  :_*)
            )
          case _ => None
        }
      }).toMap

      explodeArraysAsDataFrames(df, keys).mapValues(_.flattenStructure(sep))
    }
    /**
     * Flatten a nested structure
     * @return a flat DataFrame
     */
    def flattenStructure(sep: String="_"): DataFrame = {
      /**
       * Retrieves schema and explodes it (gets all nested fields as columns)
       * @param schema schema to be exploded
       * @param colPrefix used for the recursion to get prefix for nested columns
       * @param aliasPrefix used for the recursion to get alias prefix for nested columns
       * @return an exploded schema
       */
      def getFlatSchemaExpr(schema: StructType, sep: String, colPrefix: String = null, aliasPrefix: String = null): Array[Column] = {
        schema.fields.flatMap(f => {
          // Null prefixes mark the top level. Paths use "." for lookup and sep for the alias, so
          // a{b{c}} becomes col("a.b.c").as("a_b_c").
          val colName = if (colPrefix == null) f.name else (colPrefix + "." + f.name)
          val aliasName = if (aliasPrefix == null) f.name else (aliasPrefix + sep + f.name)

          f.dataType match {
            case st: StructType => getFlatSchemaExpr(st, sep, colName, aliasName)
            case _ => Array(col(colName).as(aliasName))
          }
        })
      }

      df.select(getFlatSchemaExpr(df.schema, sep):_*)
    }
  }
}
