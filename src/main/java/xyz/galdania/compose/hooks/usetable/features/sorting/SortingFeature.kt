/*
 * Builds one comparator per sort descriptor and chains them, so each later descriptor only breaks
 * the ties left by the earlier ones.
 */
package xyz.galdania.compose.hooks.usetable.features.sorting

import xyz.galdania.compose.hooks.usetable.core.ColumnDef
import xyz.galdania.compose.hooks.usetable.core.Row
import xyz.galdania.compose.hooks.usetable.core.TableFeature
import xyz.galdania.compose.hooks.usetable.state.TableState

/**
 * Sorts the rows by the sort descriptors in order, the first one primary; a descending descriptor
 * reverses its column. Rows with equal values keep their order. Nulls come first ascending, and
 * values that are not comparable with each other are compared as text.
 */
class SortingFeature : TableFeature {
    override fun <T> process(rows: List<Row<T>>, state: TableState, columns: List<ColumnDef<T, *>>): List<Row<T>> {
        // Descriptors that name no column are skipped.
        val comparators = state.sorting.sorting.mapNotNull { descriptor ->
            val column = columns.find { it.id == descriptor.columnId } ?: return@mapNotNull null
            // The accessor runs on both rows at every comparison, so an accessor that throws makes
            // process throw.
            val ascending = Comparator<Row<T>> { a, b -> compareCells(column.accessor(a.original), column.accessor(b.original)) }
            // reversed() flips the null order too, so nulls come last when descending.
            if (descriptor.desc) ascending.reversed() else ascending
        }
        if (comparators.isEmpty()) return rows
        // sortedWith is stable. Sorting the test people by team, then age, gives Eli 19, alex 25,
        // Bea, Chris 25, Dana 31.
        return rows.sortedWith(comparators.reduce { acc, next -> acc.then(next) })
    }

    @Suppress("UNCHECKED_CAST")
    private fun compareCells(a: Any?, b: Any?): Int = when {
        a == null -> if (b == null) 0 else -1
        b == null -> 1
        // Natural order applies only when both values have the same class. Otherwise the values
        // are compared as text, so Int 10 sorts before String "9" because "1" < "9".
        a is Comparable<*> && a::class == b::class -> (a as Comparable<Any>).compareTo(b)
        else -> a.toString().compareTo(b.toString())
    }
}
