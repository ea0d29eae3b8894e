/*
 * Declares the First and Coalesce strategies that deduplicateColumns uses to merge same-named
 * columns.
 */
package dev.dranelio

package object handyspark {
  object DeduplicateStrategy extends Enumeration {
    val First, Coalesce = Value
  }
}
