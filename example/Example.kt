/*
 * Runs two demos in a Molecule composition hosted on a main-dispatcher scope. The first drives
 * useTable over five cities through a fixed series of table actions and prints the page and the
 * relevant state after each one. The second is optional: it drives useAgent against a chat API
 * with a single add tool and prints the callbacks and the final messages. Both demos launch the
 * composition, run each action on the main dispatcher, wait for the result and then cancel the
 * scope to end the composition.
 */
package xyz.galdania.compose.example

import app.cash.molecule.RecompositionMode
import app.cash.molecule.launchMolecule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import xyz.galdania.compose.ai.useagent.Tool
import xyz.galdania.compose.ai.useagent.useAgent
import xyz.galdania.compose.ai.usechat.TextPart
import xyz.galdania.compose.hooks.usetable.TableHolder
import xyz.galdania.compose.hooks.usetable.core.ColumnDef
import xyz.galdania.compose.hooks.usetable.state.TableState
import xyz.galdania.compose.hooks.usetable.useTable

/**
 * The library's example: hooks hosted in a composition on the main thread, as a Compose screen
 * would host them, with Molecule in place of a UI.
 *
 * Arguments: none for the table part alone; `BASE_URL API_KEY MODEL` to run the agent part too,
 * and `whole` after them for whole replies instead of streamed ones.
 */
fun main(args: Array<String>) = runBlocking {
    tableExample()
    // The agent demo runs only when at least three arguments are given. Replies stream unless the
    // fourth argument is exactly "whole", so a missing fourth argument also streams, and any
    // further arguments are ignored.
    if (args.size >= 3) agentExample(args[0], args[1], args[2], stream = args.getOrNull(3) != "whole")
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
    /**
     * Both the composition and every step's action run on this scope's dispatcher, so table state
     * is written on the thread that composes it.
     */
    val host = CoroutineScope(Dispatchers.Main)
    // The composition emits the rows on the page with the state they were made from; a step
    // waits for the first emission that differs from the one before.
    val pages = Channel<Pair<List<String>, TableState>>(Channel.UNLIMITED)
    /**
     * Only the emitter reads and writes this value. Because of that, an action that leaves both
     * the rows and the state unchanged sends nothing, and its step's receive keeps waiting, so
     * every step must change one of them.
     */
    var last: Pair<List<String>, TableState>? = null
    lateinit var table: TableHolder<City>
    /**
     * Immediate mode recomposes as soon as snapshot state changes instead of waiting for a frame
     * clock, which this plain JVM program does not have.
     */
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
            // Row ids are city names, which is why the select and expand steps below can name rows
            // such as "Lyon" and "Paris".
            getRowId = { city, _ -> city.name }
        }
        // The composition's value pairs the names of the rows in the current model with the state
        // they came from; the emitter compares whole pairs.
        table.models.value.rows.map { it.original.name } to table.state.value
    }
    /**
     * The first emission happens only after table has been assigned in the composition, so
     * receiving it here also guarantees that the lateinit is set before any step calls it.
     */
    println("table: ${pages.receive().first}")
    suspend fun step(label: String, shown: (TableState) -> Any, action: TableHolder<City>.() -> Unit) {
        withContext(Dispatchers.Main) { table.action() }
        val (rows, state) = pages.receive()
        // pageIndex is zero-based, so an index of 0 prints as "page 1".
        println("$label: page ${state.pagination.pageIndex + 1} $rows | ${shown(state)}")
    }
    /**
     * In descending order of population the cities run Paris 2103, Lisbon 545, Lyon 522, Nice 342,
     * Porto 232, so a three-row first page in that order holds Paris, Lisbon and Lyon.
     */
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

@Serializable
data class AddArguments(val a: Double, val b: Double)

private suspend fun agentExample(baseUrl: String, apiKey: String, model: String, stream: Boolean) {
    /**
     * The schema requires both a and b, matching the fields of AddArguments that the serializer
     * decodes the model's arguments into.
     */
    val add = Tool(
        name = "add",
        description = "Adds two numbers",
        parameters = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("a") { put("type", "number") }
                putJsonObject("b") { put("type", "number") }
            }
            putJsonArray("required") { add("a"); add("b") }
        },
        arguments = AddArguments.serializer(),
    ) { JsonPrimitive(it.a + it.b) }
    val host = CoroutineScope(Dispatchers.Main)
    /**
     * Without an emitter, launchMolecule returns a StateFlow, and its value here is the
     * AgentHolder from the first composition.
     */
    val agent = withContext(Dispatchers.Main) {
        host.launchMolecule(RecompositionMode.Immediate) {
            useAgent {
                this.baseUrl = baseUrl
                this.apiKey = apiKey
                this.model = model
                this.stream = stream
                tools = listOf(add)
                onToolCall = { println("tool call: ${it.toolName} ${it.arguments}") }
                onToolResult = { _, name, result, isError -> println("tool result: $name = $result${if (isError) " (error)" else ""}") }
                onFinish = { message, usage, reason ->
                    println("answer: ${message.content.filterIsInstance<TextPart>().joinToString("") { it.text }} ($reason, $usage)")
                }
                onError = { println("error: $it") }
            }
        }.value
    }
    val text = "Please use add to add 2 and 40."
    println("\nagent (${if (stream) "streamed" else "whole"} replies), user: $text")
    withContext(Dispatchers.Main) { agent.send(listOf(TextPart(text))) }
    /**
     * Polls every 20 ms until the holder no longer reports a running send.
     */
    while (agent.isLoading.value) delay(20)
    agent.messages.value.forEach { println("message: $it") }
    host.cancel()
}
