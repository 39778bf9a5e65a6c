/*
 * Gathers one table's state ref and its callbacks in mutable slots, so code holding the instance
 * reaches whatever useTable assigned last. Every slot is lateinit, so reading one before its first
 * assignment throws UninitializedPropertyAccessException. The actions return Unit and change
 * state, while the get-prefixed slots answer queries and change nothing.
 */
package xyz.galdania.compose.hooks.usetable.core

import xyz.galdania.compose.hooks.Ref
import xyz.galdania.compose.hooks.usetable.state.SortDescriptor
import xyz.galdania.compose.hooks.usetable.state.TableState

/**
 * Holds the latest state ref and the operation callbacks of one useTable call; useTable assigns
 * them on each composition.
 */
class TableInstance<T> {
    lateinit var stateRef: Ref<TableState>

    lateinit var setSorting: (List<SortDescriptor>) -> Unit
    lateinit var toggleSorting: (String, Boolean?) -> Unit
    lateinit var clearSorting: () -> Unit

    lateinit var setGlobalFilter: (String) -> Unit
    lateinit var setColumnFilter: (String, Any?) -> Unit
    lateinit var clearFilters: () -> Unit

    lateinit var setPageIndex: (Int) -> Unit
    lateinit var setPageSize: (Int) -> Unit
    lateinit var nextPage: () -> Unit
    lateinit var previousPage: () -> Unit
    /**
     * These three return values worked out when they are called, so a caller asks again after any
     * change rather than caching the answer.
     */
    lateinit var getPageCount: () -> Int
    lateinit var getCanNextPage: () -> Boolean
    lateinit var getCanPreviousPage: () -> Boolean

    lateinit var toggleRowSelection: (String) -> Unit
    lateinit var toggleAllRowsSelection: (Boolean?) -> Unit
    lateinit var clearRowSelection: () -> Unit

    lateinit var toggleRowExpanded: (String) -> Unit
    lateinit var expandAll: () -> Unit
    lateinit var collapseAll: () -> Unit
    lateinit var getIsRowExpanded: (String) -> Boolean

    lateinit var setGrouping: (List<String>) -> Unit

    lateinit var setColumnSize: (String, Float) -> Unit
    lateinit var resetColumnSizing: () -> Unit

    lateinit var setColumnVisibility: (String, Boolean) -> Unit
    lateinit var toggleAllColumnsVisible: () -> Unit
}
