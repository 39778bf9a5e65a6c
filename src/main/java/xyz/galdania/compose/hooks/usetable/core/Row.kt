package xyz.galdania.compose.hooks.usetable.core

/**
 * A source item as a table row.
 *
 * @property id The id from the table's getRowId.
 * @property original The source item.
 * @property index The item's index in the source data.
 */
data class Row<T>(
    val id: String,
    val original: T,
    val index: Int,
)

/**
 * The rows a table shows.
 *
 * @property rows The rows of the current page.
 * @property flatRows Every processed row, on all pages.
 * @property rowCount The number of processed rows.
 */
data class RowModel<T>(
    val rows: List<Row<T>>,
    val flatRows: List<Row<T>>,
    val rowCount: Int,
)
