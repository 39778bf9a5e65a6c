/*
 * Exercises useTable through Molecule on five fixed people and three columns, with one test per
 * feature and one for a throwing accessor. Each test builds a holder, calls its actions, and reads
 * the current page's names or the state. Unconfined dispatch lets each action's recomposition
 * finish before the next assertion. The expected orders below are traced by hand from the data.
 */
package xyz.galdania.compose.hooks.usetable

import androidx.compose.runtime.snapshots.Snapshot
import app.cash.molecule.RecompositionMode
import app.cash.molecule.launchMolecule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import xyz.galdania.compose.hooks.usetable.core.ColumnDef
import xyz.galdania.compose.hooks.usetable.state.SortDescriptor

class UseTableTest {
    data class Person(val name: String, val team: String, val age: Int)

    /**
     * The source order is Dana, alex, Chris, Bea, Eli. The lower-case alex checks case-insensitive
     * matching, and the shared age 25 and shared teams check stable ordering.
     */
    private val people = listOf(
        Person("Dana", "red", 31),
        Person("alex", "blue", 25),
        Person("Chris", "red", 25),
        Person("Bea", "green", 40),
        Person("Eli", "blue", 19),
    )
    /**
     * The age accessor yields an Int, so a column filter of 25 matches by equality.
     */
    private val columns = listOf(
        ColumnDef<Person, String>("name") { it.name },
        ColumnDef<Person, String>("team") { it.team },
        ColumnDef<Person, Int>("age") { it.age },
    )

    // Unconfined: a state change recomposes before the action returns, so each check reads the
    // composition that the action caused.
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    @AfterEach
    fun cancel() = scope.cancel()

    /**
     * .value is the holder from the first composition, and its States and actions are used across
     * the later recompositions.
     */
    private fun table(
        columns: List<ColumnDef<Person, *>> = this.columns,
        options: TableOptions<Person>.() -> Unit,
    ): TableHolder<Person> = scope.launchMolecule(RecompositionMode.Immediate) { useTable(people, columns, options) }.value

    private fun TableHolder<Person>.names() = models.value.rows.map { it.original.name }

    @Test
    fun `sorts, filters and pages the rows`() {
        val table = table {
            enableSorting = true
            enableFiltering = true
            enablePagination = true
            pageSize = 2
        }
        assertEquals(listOf("Dana", "alex"), table.names())
        // Ascending ages are Eli 19, alex 25, Chris 25, Dana 31, Bea 40, and alex stays ahead of
        // Chris because it comes first in the source.
        table.toggleSorting("age", null)
        assertEquals(listOf("Eli", "alex"), table.names())
        table.nextPage()
        assertEquals(listOf("Chris", "Dana"), table.names())
        // Only alex, Dana and Bea contain "a". Page index 1 still holds, so that page shows Bea
        // alone.
        table.setGlobalFilter("A")
        assertEquals(listOf("Bea"), table.names())
        table.setPageIndex(0)
        assertEquals(listOf("alex", "Dana"), table.names())
        assertEquals(3, table.models.value.rowCount)
        // Two actions before one recomposition, as in one click handler: the second keeps the first.
        Snapshot.withMutableSnapshot {
            // Together, the filters are cleared back to five rows and the index moves from 0 to 1,
            // so the page shows Chris, Dana.
            table.clearFilters()
            table.nextPage()
        }
        assertEquals(listOf("Chris", "Dana"), table.names())
    }

    @Test
    fun `toggleSorting cycles ascending, descending, off and appends new columns`() {
        val table = table { enableSorting = true }
        table.toggleSorting("team", null)
        table.toggleSorting("age", null)
        // A new column is appended, so team is primary and age breaks ties.
        assertEquals(listOf(SortDescriptor("team"), SortDescriptor("age")), table.state.value.sorting.sorting)
        // blue: Eli 19, alex 25; green: Bea; red: Chris 25, Dana 31.
        assertEquals(listOf("Eli", "alex", "Bea", "Chris", "Dana"), table.names())
        // The second toggle makes age descending within each team: alex before Eli, and Dana
        // before Chris.
        table.toggleSorting("age", null)
        assertEquals(listOf("alex", "Eli", "Bea", "Dana", "Chris"), table.names())
        // The third toggle removes age, and team alone keeps the source order inside each team.
        table.toggleSorting("age", null)
        assertEquals(listOf(SortDescriptor("team")), table.state.value.sorting.sorting)
        assertEquals(listOf("alex", "Eli", "Bea", "Dana", "Chris"), table.names())
        // Passing true sets descending instead of cycling, so the second call still leaves one
        // descending descriptor.
        table.toggleSorting("team", true)
        table.toggleSorting("team", true)
        assertEquals(listOf(SortDescriptor("team", desc = true)), table.state.value.sorting.sorting)
        table.clearSorting()
        assertEquals(people.map { it.name }, table.names())
    }

    @Test
    fun `global and column filters`() {
        val table = table { enableFiltering = true }
        // Upper-case RED matches team "red".
        table.setGlobalFilter("RED")
        assertEquals(listOf("Dana", "Chris"), table.names())
        table.setGlobalFilter("  ")
        assertEquals(5, table.names().size)
        table.setColumnFilter("age", 25)
        assertEquals(listOf("alex", "Chris"), table.names())
        // This adds to the age filter: a name containing "chr" with age 25 leaves only Chris.
        table.setColumnFilter("name", "CHR")
        assertEquals(listOf("Chris"), table.names())
        // A null value removes only the name filter, and the age filter stays.
        table.setColumnFilter("name", null)
        assertEquals(listOf("alex", "Chris"), table.names())
        table.clearFilters()
        assertEquals(5, table.names().size)
    }

    @Test
    fun `page navigation stops at the bounds and a new page size goes back to the first page`() {
        val table = table {
            enablePagination = true
            pageSize = 2
        }
        // The table is already on the first page, so the index stays 0.
        table.previousPage()
        assertEquals(0, table.state.value.pagination.pageIndex)
        // Five rows at two a page make three pages, so the index stops at 2, whose page holds only
        // Eli.
        repeat(4) { table.nextPage() }
        assertEquals(2, table.state.value.pagination.pageIndex)
        assertEquals(listOf("Eli"), table.names())
        table.setPageSize(4)
        assertEquals(0, table.state.value.pagination.pageIndex)
        assertEquals(listOf("Dana", "alex", "Chris", "Bea"), table.names())
        // flatRows keeps every processed row, while rows holds only the page.
        assertEquals(5, table.models.value.flatRows.size)
    }

    @Test
    fun `selection and expansion toggles and their all and clear actions`() {
        val table = table {
            enableRowSelection = true
            enableExpansion = true
            // Names serve as row ids, so both the toggles and the expected sets use names.
            getRowId = { person, _ -> person.name }
        }
        table.toggleRowSelection("Bea")
        table.toggleRowSelection("Eli")
        table.toggleRowSelection("Bea")
        assertEquals(setOf("Eli"), table.state.value.rowSelection.selectedRowIds)
        // true selects every row, and then null, with every row selected, clears them all.
        table.toggleAllRowsSelected(true)
        assertEquals(people.map { it.name }.toSet(), table.state.value.rowSelection.selectedRowIds)
        table.toggleAllRowsSelected(null)
        assertEquals(emptySet<String>(), table.state.value.rowSelection.selectedRowIds)
        table.toggleRowSelection("Dana")
        table.clearRowSelection()
        assertEquals(emptySet<String>(), table.state.value.rowSelection.selectedRowIds)

        table.toggleRowExpanded("Dana")
        table.toggleRowExpanded("alex")
        // A collapsed row leaves the map rather than staying as false.
        table.toggleRowExpanded("Dana")
        assertEquals(mapOf("alex" to true), table.state.value.expanded.expanded)
        table.expandAll()
        assertEquals(people.associate { it.name to true }, table.state.value.expanded.expanded)
        table.collapseAll()
        assertEquals(emptyMap<String, Boolean>(), table.state.value.expanded.expanded)
        // Selection and expansion change neither the rows nor their order.
        assertEquals(people.map { it.name }, table.names())
    }

    @Test
    fun `grouping keeps groups in first-row order and rows in order inside a group`() {
        val table = table { enableGrouping = true }
        table.setGrouping(listOf("team"))
        assertEquals(listOf("Dana", "Chris", "alex", "Eli", "Bea"), table.names())
        table.setGrouping(listOf("age"))
        // Only alex and Chris share age 25, and they already sit together, so the source order
        // remains.
        assertEquals(listOf("Dana", "alex", "Chris", "Bea", "Eli"), table.names())
    }

    @Test
    fun `toggleAllColumnsVisible hides every column, then shows them all`() {
        val table = table { enableColumnVisibility = true }
        table.setColumnVisibility("age", false)
        // With one column hidden, the toggle hides all three. Toggling again empties the map,
        // since a missing key means visible.
        table.toggleAllColumnsVisible()
        assertEquals(mapOf("name" to false, "team" to false, "age" to false), table.state.value.columnVisibility.columnVisibility)
        table.toggleAllColumnsVisible()
        assertEquals(emptyMap<String, Boolean>(), table.state.value.columnVisibility.columnVisibility)
    }

    @Test
    fun `a feature that throws leaves the unprocessed rows`() {
        // The extra column's accessor always throws.
        val failing = columns + ColumnDef<Person, Int>("broken") { error("no value") }
        val table = table(failing) { enableSorting = true }
        table.toggleSorting("age", null)
        // Sorting by age alone still works.
        assertEquals(listOf("Eli", "alex", "Chris", "Dana", "Bea"), table.names())
        // Appending broken makes sorting throw, and the names return to source order, losing the
        // age sort as well.
        table.toggleSorting("broken", null)
        assertEquals(people.map { it.name }, table.names())
    }
}
