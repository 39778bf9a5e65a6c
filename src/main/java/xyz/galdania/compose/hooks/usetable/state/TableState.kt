package xyz.galdania.compose.hooks.usetable.state

/**
 * The whole state of a table; each part starts empty.
 */
data class TableState(
    val sorting: SortingState = SortingState(),
    val filtering: FilteringState = FilteringState(),
    val pagination: PaginationState = PaginationState(),
    val rowSelection: RowSelectionState = RowSelectionState(),
    val expanded: ExpandedState = ExpandedState(),
    val grouping: GroupingState = GroupingState(),
    val columnSizing: ColumnSizingState = ColumnSizingState(),
    val columnVisibility: ColumnVisibilityState = ColumnVisibilityState(),
)

/** Sorts by the column of [columnId], descending when [desc] is set. */
data class SortDescriptor(val columnId: String, val desc: Boolean = false)

/** The sort descriptors in order; the first one is primary. */
data class SortingState(val sorting: List<SortDescriptor> = emptyList())

/** A text that any column may contain, and values per column id; a null value filters nothing. */
data class FilteringState(
    val globalFilter: String = "",
    val columnFilters: Map<String, Any?> = emptyMap(),
)

/** The zero-based page shown and the rows per page. */
data class PaginationState(val pageIndex: Int = 0, val pageSize: Int = 10)

/** The ids of the selected rows. */
data class RowSelectionState(val selectedRowIds: Set<String> = emptySet())

/** Expanded rows by id; a missing key is collapsed. */
data class ExpandedState(val expanded: Map<String, Boolean> = emptyMap())

/** The column ids whose values group rows, in order. */
data class GroupingState(val grouping: List<String> = emptyList())

/** Column widths by column id. */
data class ColumnSizingState(val columnSizing: Map<String, Float> = emptyMap())

/** Column visibility by column id; a missing key is visible. */
data class ColumnVisibilityState(val columnVisibility: Map<String, Boolean> = emptyMap())
