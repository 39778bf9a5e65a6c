/*
 * Reorders the rows so that rows with equal grouping keys sit together, without dropping any.
 */
package xyz.galdania.compose.hooks.usetable.features.grouping

import xyz.galdania.compose.hooks.usetable.core.ColumnDef
import xyz.galdania.compose.hooks.usetable.core.Row
import xyz.galdania.compose.hooks.usetable.core.TableFeature
import xyz.galdania.compose.hooks.usetable.state.TableState

/**
 * Brings together the rows with equal values in the grouping columns. Groups come in the order of
 * their first row, and the rows inside a group keep their order.
 */
class GroupingFeature : TableFeature {
    override fun <T> process(rows: List<Row<T>>, state: TableState, columns: List<ColumnDef<T, *>>): List<Row<T>> {
        // Ids that match no column are left out.
        val groupColumns = state.grouping.grouping.mapNotNull { id -> columns.find { it.id == id } }
        // With no grouping the rows come back as given.
        if (groupColumns.isEmpty()) return rows
        // groupBy keeps its keys in first-seen order and compares them as value lists. Grouping
        // Dana red, alex blue, Chris red, Bea green, Eli blue by team gives Dana, Chris, alex,
        // Eli, Bea.
        return rows.groupBy { row -> groupColumns.map { it.accessor(row.original) } }.values.flatten()
    }
}
