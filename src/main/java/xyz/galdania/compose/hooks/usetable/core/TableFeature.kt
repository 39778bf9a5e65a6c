/*
 * Defines the one step that row-model features implement: it reads the rows, the table state and
 * the columns, and returns the rows to hand on.
 */
package xyz.galdania.compose.hooks.usetable.core

import xyz.galdania.compose.hooks.usetable.state.TableState

/**
 * One step of the row model pipeline: takes the rows from the step before and returns the rows
 * for the next one. A feature whose state changes neither which rows show nor their order keeps
 * the default, which hands the rows on unchanged.
 */
interface TableFeature {
    fun <T> process(rows: List<Row<T>>, state: TableState, columns: List<ColumnDef<T, *>>): List<Row<T>> = rows
}
