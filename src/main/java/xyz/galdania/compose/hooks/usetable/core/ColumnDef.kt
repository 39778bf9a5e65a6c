package xyz.galdania.compose.hooks.usetable.core

/**
 * A table column.
 *
 * @property id The column id that sorting, filtering, grouping, sizing and visibility refer to.
 * @property accessor Reads a row's value for this column.
 */
data class ColumnDef<T, V>(
    val id: String,
    val accessor: (T) -> V,
)
