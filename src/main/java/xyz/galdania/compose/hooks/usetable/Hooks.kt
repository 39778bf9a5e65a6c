/*
 * Keeps one TableState for a list of items and exposes actions that change it, then derives the
 * rows to show from that state. Every action lambda is stored on a single remembered TableInstance
 * and reads the newest state through stateRef, which setState updates before the state value is
 * set. Rows are built from the data, passed through the enabled features by RowModelPipeline, cut
 * to the current page and wrapped in a RowModel. The returned TableHolder reads model, columns and
 * state through State objects and forwards each action to the instance field at call time.
 * Pagination navigation is set up after the page count is known, because those actions read it
 * through pageCountRef.
 */
package xyz.galdania.compose.hooks.usetable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import xyz.galdania.compose.hooks.useLatestRef
import xyz.galdania.compose.hooks.usestate.useStateImpl
import xyz.galdania.compose.hooks.usetable.core.ColumnDef
import xyz.galdania.compose.hooks.usetable.core.Row
import xyz.galdania.compose.hooks.usetable.core.RowModel
import xyz.galdania.compose.hooks.usetable.core.TableInstance
import xyz.galdania.compose.hooks.usetable.features.columnSizing.ColumnSizingFeature
import xyz.galdania.compose.hooks.usetable.features.columnVisibility.ColumnVisibilityFeature
import xyz.galdania.compose.hooks.usetable.features.expansion.ExpansionFeature
import xyz.galdania.compose.hooks.usetable.features.filtering.FilteringFeature
import xyz.galdania.compose.hooks.usetable.features.grouping.GroupingFeature
import xyz.galdania.compose.hooks.usetable.features.pagination.PaginationFeature
import xyz.galdania.compose.hooks.usetable.features.rowselection.RowSelectionFeature
import xyz.galdania.compose.hooks.usetable.features.sorting.SortingFeature
import xyz.galdania.compose.hooks.usetable.pipeline.RowModelPipeline
import xyz.galdania.compose.hooks.usetable.state.ColumnSizingState
import xyz.galdania.compose.hooks.usetable.state.ColumnVisibilityState
import xyz.galdania.compose.hooks.usetable.state.ExpandedState
import xyz.galdania.compose.hooks.usetable.state.FilteringState
import xyz.galdania.compose.hooks.usetable.state.GroupingState
import xyz.galdania.compose.hooks.usetable.state.PaginationState
import xyz.galdania.compose.hooks.usetable.state.RowSelectionState
import xyz.galdania.compose.hooks.usetable.state.SortDescriptor
import xyz.galdania.compose.hooks.usetable.state.SortingState
import xyz.galdania.compose.hooks.usetable.state.TableState

/**
 * Default row id function: uses the row index as string id.
 */
private val defaultTableRowId: (Any, Int) -> String = { _, index ->
    index.toString()
}

/**
 * One shared lambda serves every T because it never reads its first argument, so the unchecked
 * cast never touches an item.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> defaultTableRowId(): (T, Int) -> String = defaultTableRowId as (T, Int) -> String

/**
 * A composable hook to manage table state, sorting, filtering, pagination, and row selection.
 *
 * Example usage:
 * ```kotlin
 * val table = useTable(
 *     data = billboardList,
 *     columns = columns,
 * ) {
 *     enableSorting = true
 *     enablePagination = true
 *     pageSize = 10
 * }
 * ```
 *
 * @param data The source data list.
 * @param columns The column definitions.
 * @param optionsOf Optional builder block to configure [TableOptions].
 * @return A [TableHolder] providing the processed data, state, and actions.
 */
@Composable
fun <T> useTable(
    data: List<T>,
    columns: List<ColumnDef<@UnsafeVariance T, *>>,
    optionsOf: TableOptions<T>.() -> Unit = {},
): TableHolder<T> {
    // The same options object survives recompositions, so it is reset before the builder runs;
    // otherwise an option the block stopped setting would keep its last value, e.g. enableSorting
    // set true once and later omitted would stay true.
    val opts = remember { TableOptions<T>() }.also {
        it.reset()
        it.optionsOf()
    }

    // ========== Data + options refs for stable callbacks ==========
    val dataRef = useLatestRef(data)
    // The remembered actions below read columns and options through these refs rather than
    // capturing them, so they see the latest values without being recreated.
    val columnsRef = useLatestRef(columns)
    val optionsRef = useLatestRef(opts)

    // ========== 状态管理 ==========
    val initialState = opts.initialState ?: TableState(
        pagination = PaginationState(pageSize = opts.pageSize),
    )
    val (state, setStateValue) = useStateImpl(initialState)
    val stateRef = useLatestRef(state)
    // Each action builds on stateRef, so the ref takes a new state at once: a second action in the
    // same frame then builds on the first instead of dropping it.
    val setState = remember(stateRef) {
        { newState: TableState ->
            stateRef.current = newState
            setStateValue(newState)
        }
    }

    // ========== TableInstance: sub-feature entry points ==========
    // Create a single TableInstance once; all operation callbacks are
    // pre-created and stored in it.
    val instance = remember { TableInstance<T>() }
    // The instance is created once, but its stateRef is assigned again on every composition.
    instance.stateRef = stateRef

    // ========== Pipeline features ==========
    // Only the enabled features are included; the list is rebuilt
    // when a feature toggle changes.
    val features = remember(
        opts.enableSorting, opts.enableFiltering, opts.enablePagination,
        opts.enableRowSelection, opts.enableExpansion, opts.enableGrouping,
        opts.enableColumnSizing, opts.enableColumnVisibility,
    ) {
        // The list order is the order handed to RowModelPipeline: visibility, filtering, sorting,
        // grouping, expansion, selection, then sizing.
        buildList {
            if (opts.enableColumnVisibility) add(ColumnVisibilityFeature())
            if (opts.enableFiltering) add(FilteringFeature())
            if (opts.enableSorting) add(SortingFeature())
            if (opts.enableGrouping) add(GroupingFeature())
            if (opts.enableExpansion) add(ExpansionFeature())
            if (opts.enableRowSelection) add(RowSelectionFeature())
            if (opts.enableColumnSizing) add(ColumnSizingFeature())
        }
    }


    // ========== Sorting operations (instance-based) ==========
    instance.setSorting = remember(setState, stateRef) {
        { sorting: List<SortDescriptor> ->
            setState(stateRef.current.copy(sorting = SortingState(sorting)))
        }
    }

    // Handles three cases. With no entry for the column, it appends one (ascending unless desc
    // says otherwise). With desc null, ascending becomes descending and descending removes the
    // entry. With desc given, it sets that direction. Example: null, null, null on column "a" goes
    // ascending, descending, removed.
    instance.toggleSorting = remember(stateRef, instance) {
        { colId: String, desc: Boolean? ->
            val currentSorting = stateRef.current.sorting.sorting
            val existing = currentSorting.find { it.columnId == colId }
            val newSorting = if (existing == null) {
                currentSorting + SortDescriptor(colId, desc ?: false)
            } else if (desc == null) {
                if (!existing.desc) {
                    currentSorting.map { if (it.columnId == colId) it.copy(desc = true) else it }
                } else {
                    currentSorting.filter { it.columnId != colId }
                }
            } else {
                currentSorting.map { if (it.columnId == colId) it.copy(desc = desc) else it }
            }
            // Goes through the instance field, so it runs whichever setSorting lambda is stored at
            // call time.
            instance.setSorting(newSorting)
        }
    }

    // Reads instance.setSorting when called, so it needs no other keys.
    instance.clearSorting = remember(instance) {
        { instance.setSorting(emptyList()) }
    }

    // ========== Filtering actions (instance-based) ==========
    instance.setGlobalFilter = remember(stateRef, setState) {
        { value: String ->
            val current = stateRef.current
            setState(
                current.copy(
                    filtering = current.filtering.copy(globalFilter = value),
                ),
            )
        }
    }

    instance.setColumnFilter = remember(stateRef, setState) {
        { colId: String, value: Any? ->
            val current = stateRef.current
            // Adding a pair to the map replaces any earlier filter for the same column; a null
            // value is stored under the key rather than removing it.
            val newFilters = current.filtering.columnFilters + (colId to value)
            setState(
                current.copy(
                    filtering = current.filtering.copy(columnFilters = newFilters),
                ),
            )
        }
    }

    instance.clearFilters = remember(setState, stateRef) {
        {
            setState(
                stateRef.current.copy(filtering = FilteringState()),
            )
        }
    }

    // ========== Pagination actions (instance-based) ==========
    instance.setPageIndex = remember(stateRef, setState) {
        { index: Int ->
            val current = stateRef.current
            setState(
                current.copy(pagination = current.pagination.copy(pageIndex = index)),
            )
        }
    }

    instance.setPageSize = remember(stateRef, setState) {
        { size: Int ->
            val current = stateRef.current
            // The page index goes back to 0 with a new size, so it cannot point past the new last
            // page; e.g. index 4 at size 10 over 100 rows would be past the 2 pages at size 50.
            setState(
                current.copy(pagination = current.pagination.copy(pageIndex = 0, pageSize = size)),
            )
        }
    }

    // ========== Row selection actions (instance-based) ==========
    instance.toggleRowSelection = remember(stateRef, setState) {
        { rowId: String ->
            val current = stateRef.current
            // Membership decides the toggle: a present id is removed, an absent one added.
            val currentSelection = current.rowSelection.selectedRowIds
            val newSelection = if (currentSelection.contains(rowId)) {
                currentSelection - rowId
            } else {
                currentSelection + rowId
            }
            setState(
                current.copy(rowSelection = RowSelectionState(newSelection)),
            )
        }
    }

    instance.toggleAllRowsSelection = remember(dataRef, optionsRef, setState, stateRef) {
        { checked: Boolean? ->
            val currentData = dataRef.current
            val currentOpts = optionsRef.current
            // Only true selects all rows; false and null both clear the selection.
            val allSelected = checked == true
            val newSelection = if (allSelected) {
                // Ids come from getRowId over the full source data, not the filtered or paged
                // rows; duplicate ids collapse into one set entry.
                currentData.indices.map { currentOpts.getRowId(currentData[it], it) }.toSet()
            } else {
                emptySet()
            }
            setState(
                stateRef.current.copy(rowSelection = RowSelectionState(newSelection)),
            )
        }
    }

    instance.clearRowSelection = remember(setState, stateRef) {
        {
            setState(
                stateRef.current.copy(rowSelection = RowSelectionState()),
            )
        }
    }

    // ========== Row expansion actions (instance-based) ==========
    instance.toggleRowExpanded = remember(stateRef, setState) {
        { rowId: String ->
            val current = stateRef.current
            val currentExpanded = current.expanded.expanded
            // A missing key and false both count as collapsed; collapsing removes the key instead
            // of storing false.
            val newExpanded = if (currentExpanded[rowId] == true) {
                currentExpanded - rowId
            } else {
                currentExpanded + (rowId to true)
            }
            setState(
                current.copy(expanded = ExpandedState(newExpanded)),
            )
        }
    }

    instance.expandAll = remember(dataRef, optionsRef, setState, stateRef) {
        {
            val currentData = dataRef.current
            val currentOpts = optionsRef.current
            // Every source row gets an id mapped to true; rows sharing an id leave one map entry.
            val newExpanded = currentData.indices.map { currentOpts.getRowId(currentData[it], it) }
                .associateWith { true }
            setState(
                stateRef.current.copy(expanded = ExpandedState(newExpanded)),
            )
        }
    }

    instance.collapseAll = remember(setState, stateRef) {
        {
            setState(
                stateRef.current.copy(expanded = ExpandedState()),
            )
        }
    }

    // Reads the ref, so it reflects a change made earlier in the same frame.
    instance.getIsRowExpanded = remember(stateRef) {
        { rowId: String ->
            stateRef.current.expanded.expanded[rowId] == true
        }
    }

    // ========== Grouping ==========
    instance.setGrouping = remember(setState, stateRef) {
        { columnIds: List<String> ->
            setState(
                stateRef.current.copy(grouping = GroupingState(columnIds)),
            )
        }
    }

    // ========== Column sizing actions (instance-based) ==========
    instance.setColumnSize = remember(stateRef, setState) {
        { columnId: String, size: Float ->
            val current = stateRef.current
            // Overwrites any earlier width for the column and keeps the others.
            val newSizing = current.columnSizing.columnSizing + (columnId to size)
            setState(
                current.copy(columnSizing = ColumnSizingState(newSizing)),
            )
        }
    }

    instance.resetColumnSizing = remember(setState, stateRef) {
        {
            setState(
                stateRef.current.copy(columnSizing = ColumnSizingState()),
            )
        }
    }

    // ========== Column visibility actions (instance-based) ==========
    instance.setColumnVisibility = remember(stateRef, setState) {
        { columnId: String, visible: Boolean ->
            val current = stateRef.current
            val newVisibility = current.columnVisibility.columnVisibility + (columnId to visible)
            setState(
                current.copy(
                    columnVisibility = ColumnVisibilityState(newVisibility),
                ),
            )
        }
    }

    instance.toggleAllColumnsVisible = remember(stateRef, columnsRef, setState) {
        {
            val current = stateRef.current
            val currentColumns = columnsRef.current
            // Counts a column as hidden only when its entry is explicitly false; a missing entry
            // counts as shown. With an empty column list all() is true, so the map is cleared.
            val allHidden =
                currentColumns.all { current.columnVisibility.columnVisibility[it.id] == false }
            // If every column is hidden, the map is cleared so each column falls back to its
            // default; otherwise every column is set to false. Example: one shown column among
            // three gives all three false.
            val newVisibility = if (allHidden) {
                emptyMap()
            } else {
                currentColumns.associate { it.id to false }
            }
            setState(
                current.copy(
                    columnVisibility = ColumnVisibilityState(newVisibility),
                ),
            )
        }
    }

    // ========== 管道执行 ==========
    val coreRows = remember(data) {
        // Keyed on data alone, so rows and their ids are rebuilt only when data changes; a new
        // getRowId takes effect on the next data change.
        data.mapIndexed { index, item ->
            Row(id = opts.getRowId(item, index), original = item, index = index)
        }
    }

    // 只有状态变了才重新执行管道
    val sorting = state.sorting
    // Only sorting, filtering and grouping are pipeline keys; changes to selection, expansion,
    // visibility or sizing reuse the old result, which was computed with the state from the
    // composition in which the block last ran.
    val filtering = state.filtering
    val grouping = state.grouping

    // On a pipeline failure the unprocessed rows are used
    val processedRows = remember(
        coreRows,
        sorting,
        filtering,
        grouping,
        columns,
        features,
    ) {
        // A new pipeline is built each time the block runs, from the current features list.
        val pipeline = RowModelPipeline(features)
        // Any exception thrown by the pipeline is caught here and the rows are returned unsorted
        // and unfiltered.
        runCatching {
            pipeline.execute(coreRows, state, columns)
        }.getOrElse {
            coreRows
        }
    }

    // 分页切片
    val pagination = state.pagination
    // With pagination off, every processed row is shown and the page state is ignored.
    val paginatedRows = remember(processedRows, pagination, opts.enablePagination) {
        if (opts.enablePagination) {
            PaginationFeature.paginate(processedRows, state.pagination)
        } else {
            processedRows
        }
    }

    // 分页计算
    val pageCount = PaginationFeature.pageCount(processedRows.size, state.pagination.pageSize)
    // nextPage and getCanNextPage read the count through this ref, so they use the count from the
    // latest composition.
    val pageCountRef = useLatestRef(pageCount)

    // Pagination navigation (instance-based)
    instance.nextPage = remember(stateRef, pageCountRef, instance) {
        {
            val currentIndex = stateRef.current.pagination.pageIndex
            // Moves only while a later page exists; with 3 pages index 2 stays put, and with 0
            // pages 0 < -1 is false, so nothing happens.
            if (currentIndex < pageCountRef.current - 1) {
                instance.setPageIndex(currentIndex + 1)
            }
        }
    }
    // Stops at page 0; a negative index is never produced here.
    instance.previousPage = remember(stateRef, instance) {
        {
            val currentIndex = stateRef.current.pagination.pageIndex
            if (currentIndex > 0) {
                instance.setPageIndex(currentIndex - 1)
            }
        }
    }
    instance.getPageCount = remember(pageCountRef) {
        { pageCountRef.current }
    }
    instance.getCanNextPage = remember(stateRef, pageCountRef) {
        { stateRef.current.pagination.pageIndex < pageCountRef.current - 1 }
    }
    instance.getCanPreviousPage = remember(stateRef) {
        { stateRef.current.pagination.pageIndex > 0 }
    }

    // 构建输出模型
    val rowModel = remember(paginatedRows, processedRows) {
        // rows holds the current page, while flatRows and rowCount cover all processed rows, so
        // rowCount counts filtered rows rather than the source data.
        RowModel(
            rows = paginatedRows,
            flatRows = processedRows,
            rowCount = processedRows.size,
        )
    }

    // ========== rememberUpdatedState + TableHolder ==========
    // The holder reads the latest model, columns and state through the
    // State objects from rememberUpdatedState; its actions forward to the instance.
    val updatedModel = rememberUpdatedState(rowModel)
    // rememberUpdatedState returns the same State object each composition with a new value, so
    // these stay stable as keys for the holder below.
    val updatedColumns = rememberUpdatedState(columns)
    val updatedState = rememberUpdatedState(state)

    // The keys do not change after the first composition, so one holder is kept; each action looks
    // up the instance field when invoked, picking up lambdas stored later.
    return remember(
        instance,
        updatedModel,
        updatedColumns,
        updatedState,
    ) {
        TableHolder(
            models = updatedModel,
            columns = updatedColumns,
            state = updatedState,
            setSorting = { s -> instance.setSorting(s) },
            toggleSorting = { id, d -> instance.toggleSorting(id, d) },
            clearSorting = { instance.clearSorting() },
            setGlobalFilter = { v -> instance.setGlobalFilter(v) },
            setColumnFilter = { id, v -> instance.setColumnFilter(id, v) },
            clearFilters = { instance.clearFilters() },
            setPageIndex = { i -> instance.setPageIndex(i) },
            setPageSize = { s -> instance.setPageSize(s) },
            nextPage = { instance.nextPage() },
            previousPage = { instance.previousPage() },
            toggleRowSelection = { id -> instance.toggleRowSelection(id) },
            toggleAllRowsSelected = { b -> instance.toggleAllRowsSelection(b) },
            clearRowSelection = { instance.clearRowSelection() },
            toggleRowExpanded = { id -> instance.toggleRowExpanded(id) },
            expandAll = { instance.expandAll() },
            collapseAll = { instance.collapseAll() },
            setGrouping = { ids -> instance.setGrouping(ids) },
            setColumnSize = { id, size -> instance.setColumnSize(id, size) },
            resetColumnSizing = { instance.resetColumnSizing() },
            setColumnVisibility = { id, v -> instance.setColumnVisibility(id, v) },
            toggleAllColumnsVisible = { instance.toggleAllColumnsVisible() },
        )
    }
}

/**
 * Options of [useTable]. Every feature starts off.
 *
 * @property pageSize Rows per page, used when [initialState] is null.
 * @property initialState The state the table starts with; null starts from an empty state.
 * @property getRowId Gives a row's id from its item and source index; the index by default.
 */
class TableOptions<T> {
    var enableSorting = false
    var enableFiltering = false
    var enablePagination = false
    var enableRowSelection = false
    var enableExpansion = false
    var enableGrouping = false
    var enableColumnSizing = false
    var enableColumnVisibility = false
    var pageSize = 10
    var initialState: TableState? = null
    /**
     * By default a row's id is its source index as a string, whatever the item.
     */
    var getRowId: (T, Int) -> String = defaultTableRowId()

    /** Puts every option back to its default. */
    fun reset() {
        // Must match the defaults above; any option added to the class needs a line here, or a
        // value set once would persist across recompositions.
        enableSorting = false
        enableFiltering = false
        enablePagination = false
        enableRowSelection = false
        enableExpansion = false
        enableGrouping = false
        enableColumnSizing = false
        enableColumnVisibility = false
        pageSize = 10
        initialState = null
        getRowId = defaultTableRowId()
    }
}
