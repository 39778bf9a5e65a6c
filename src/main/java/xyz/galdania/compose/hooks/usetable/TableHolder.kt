package xyz.galdania.compose.hooks.usetable

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import xyz.galdania.compose.hooks.usetable.core.ColumnDef
import xyz.galdania.compose.hooks.usetable.core.RowModel
import xyz.galdania.compose.hooks.usetable.state.SortDescriptor
import xyz.galdania.compose.hooks.usetable.state.TableState

/**
 * Object wrapping the rows, columns, state and actions of a table.
 *
 * @property models The processed rows: the current page and all rows.
 * @property columns The column definitions.
 * @property state The table state.
 */
@Stable
data class TableHolder<T>(
    val models: State<RowModel<T>>,
    val columns: State<List<ColumnDef<T, *>>>,
    val state: State<TableState>,
    val setSorting: (List<SortDescriptor>) -> Unit,
    val toggleSorting: (String, Boolean?) -> Unit,
    val clearSorting: () -> Unit,
    val setGlobalFilter: (String) -> Unit,
    val setColumnFilter: (String, Any?) -> Unit,
    val clearFilters: () -> Unit,
    val setPageIndex: (Int) -> Unit,
    val setPageSize: (Int) -> Unit,
    val nextPage: () -> Unit,
    val previousPage: () -> Unit,
    val toggleRowSelection: (String) -> Unit,
    val toggleAllRowsSelected: (Boolean?) -> Unit,
    val clearRowSelection: () -> Unit,
    val toggleRowExpanded: (String) -> Unit,
    val expandAll: () -> Unit,
    val collapseAll: () -> Unit,
    val setGrouping: (List<String>) -> Unit,
    val setColumnSize: (String, Float) -> Unit,
    val resetColumnSizing: () -> Unit,
    val setColumnVisibility: (String, Boolean) -> Unit,
    val toggleAllColumnsVisible: () -> Unit,
)
