/*
 * Computes one page of rows and the page count from the same clamped page size.
 */
package xyz.galdania.compose.hooks.usetable.features.pagination

import xyz.galdania.compose.hooks.usetable.core.Row
import xyz.galdania.compose.hooks.usetable.state.PaginationState

/**
 * Slices processed rows into pages.
 */
object PaginationFeature {
    /** The rows of the page at the state's index; an index past the last page gives none. */
    fun <T> paginate(rows: List<Row<T>>, pagination: PaginationState): List<Row<T>> {
        // A size below 1 counts as 1.
        val size = pagination.pageSize.coerceAtLeast(1)
        // Index 1 at size 2 drops 2 rows and takes the next 2. A negative index gives the first
        // page.
        return rows.drop((pagination.pageIndex * size).coerceAtLeast(0)).take(size)
    }

    /** The number of pages that [rowCount] rows fill at [pageSize] rows a page. */
    fun pageCount(rowCount: Int, pageSize: Int): Int {
        val size = pageSize.coerceAtLeast(1)
        // Rounds up: 5 rows at size 2 give (5+1)/2 = 3 pages, and 0 rows give 0.
        return (rowCount + size - 1) / size
    }
}
