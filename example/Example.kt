package xyz.galdania.compose.example

import app.cash.molecule.RecompositionMode
import app.cash.molecule.launchMolecule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import xyz.galdania.compose.hooks.usetable.TableHolder
import xyz.galdania.compose.hooks.usetable.core.ColumnDef
import xyz.galdania.compose.hooks.usetable.state.TableState
import xyz.galdania.compose.hooks.usetable.useTable

/**
 * The library's example: hooks hosted in a composition on the main thread, as a Compose screen
 * would host them, with Molecule in place of a UI.
 */
fun main(args: Array<String>) = runBlocking {
    tableExample()
}

data class City(val name: String, val country: String, val population: Int)

private val cities = listOf(
    City("Lyon", "FR", 522),
    City("Porto", "PT", 232),
    City("Paris", "FR", 2103),
    City("Lisbon", "PT", 545),
    City("Nice", "FR", 342),
)

private suspend fun tableExample() {
    val columns = listOf(
        ColumnDef<City, String>("name") { it.name },
        ColumnDef<City, String>("country") { it.country },
        ColumnDef<City, Int>("population") { it.population },
    )
    val host = CoroutineScope(Dispatchers.Main)
    // The composition emits the rows on the page with the state they were made from; a step
    // waits for the first emission that differs from the one before.
    val pages = Channel<Pair<List<String>, TableState>>(Channel.UNLIMITED)
    var last: Pair<List<String>, TableState>? = null
    lateinit var table: TableHolder<City>
    host.launchMolecule(RecompositionMode.Immediate, emitter = { page: Pair<List<String>, TableState> ->
        if (page != last) pages.trySend(page).also { last = page }
    }) {
        table = useTable(cities, columns) {
            enableSorting = true
            enableFiltering = true
            enablePagination = true
            enableRowSelection = true
            enableExpansion = true
            enableGrouping = true
            enableColumnSizing = true
            enableColumnVisibility = true
            pageSize = 3
            getRowId = { city, _ -> city.name }
        }
        table.models.value.rows.map { it.original.name } to table.state.value
    }
    println("table: ${pages.receive().first}")
    suspend fun step(label: String, shown: (TableState) -> Any, action: TableHolder<City>.() -> Unit) {
        withContext(Dispatchers.Main) { table.action() }
        val (rows, state) = pages.receive()
        println("$label: page ${state.pagination.pageIndex + 1} $rows | ${shown(state)}")
    }
    step("sort by population, descending", { it.sorting }) { toggleSorting("population", true) }
    step("filter 'o'", { it.filtering }) { setGlobalFilter("o") }
    step("clear filters", { it.filtering }) { clearFilters() }
    step("next page", { it.pagination }) { nextPage() }
    step("select Lyon", { it.rowSelection }) { toggleRowSelection("Lyon") }
    step("expand Paris", { it.expanded }) { toggleRowExpanded("Paris") }
    step("page size 5", { it.pagination }) { setPageSize(5) }
    step("group by country", { it.grouping }) { setGrouping(listOf("country")) }
    step("resize name", { it.columnSizing }) { setColumnSize("name", 120f) }
    step("hide population", { it.columnVisibility }) { setColumnVisibility("population", false) }
    host.cancel()
}
