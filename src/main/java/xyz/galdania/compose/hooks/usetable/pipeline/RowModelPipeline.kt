/*
 * Runs the features in list order, each on the output of the one before, so a sorting step sees
 * only the rows that an earlier filter kept. An empty list returns the rows as given, and an
 * exception from any feature propagates out of execute.
 */
package xyz.galdania.compose.hooks.usetable.pipeline

import xyz.galdania.compose.hooks.usetable.core.ColumnDef
import xyz.galdania.compose.hooks.usetable.core.Row
import xyz.galdania.compose.hooks.usetable.core.TableFeature
import xyz.galdania.compose.hooks.usetable.state.TableState

/**
 * Hands the rows through each feature in the order of [features].
 */
class RowModelPipeline(private val features: List<TableFeature>) {
    fun <T> execute(rows: List<Row<T>>, state: TableState, columns: List<ColumnDef<T, *>>): List<Row<T>> =
        features.fold(rows) { acc, feature -> feature.process(acc, state, columns) }
}
