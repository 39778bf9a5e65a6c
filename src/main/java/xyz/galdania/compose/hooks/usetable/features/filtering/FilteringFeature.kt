/*
 * Applies the global text filter and the per-column filters in one pass over the rows, keeping the
 * rows' order.
 */
package xyz.galdania.compose.hooks.usetable.features.filtering

import xyz.galdania.compose.hooks.usetable.core.ColumnDef
import xyz.galdania.compose.hooks.usetable.core.Row
import xyz.galdania.compose.hooks.usetable.core.TableFeature
import xyz.galdania.compose.hooks.usetable.state.TableState

/**
 * Keeps the rows that pass the global filter and every column filter.
 *
 * The global filter keeps a row when any column's value contains its text, case ignored; a blank
 * one keeps all. A column filter keeps a row when its value in that column matches: a text by
 * containment, case ignored, any other value by equality. A null filter value filters nothing.
 */
class FilteringFeature : TableFeature {
    override fun <T> process(rows: List<Row<T>>, state: TableState, columns: List<ColumnDef<T, *>>): List<Row<T>> {
        val global = state.filtering.globalFilter
        // Resolves each column filter to its column once. Entries with a null value or with an id
        // that matches no column are dropped, so they filter nothing.
        val columnFilters = state.filtering.columnFilters.mapNotNull { (id, value) ->
            val column = columns.find { it.id == id }
            if (value == null || column == null) null else column to value
        }
        // A row must pass both parts: for global "RED", Dana's team "red" passes the any-column
        // check, and every remaining column filter must then match too.
        return rows.filter { row ->
            (global.isBlank() || columns.any { matches(it.accessor(row.original), global) }) &&
                columnFilters.all { (column, value) -> matches(column.accessor(row.original), value) }
        }
    }

    /**
     * A text filter tests the cell's toString, so age 25 matches "2", and a null cell never passes
     * it. Any other filter needs cell == filter, so Int 25 matches only a cell equal to 25.
     */
    private fun matches(cell: Any?, filter: Any): Boolean =
        if (filter is String) cell?.toString()?.contains(filter, ignoreCase = true) == true else cell == filter
}
