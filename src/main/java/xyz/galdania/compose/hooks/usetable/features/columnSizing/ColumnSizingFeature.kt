package xyz.galdania.compose.hooks.usetable.features.columnSizing

import xyz.galdania.compose.hooks.usetable.core.TableFeature

/**
 * The column widths change neither which rows show nor their order, so the rows pass unchanged; the
 * [xyz.galdania.compose.hooks.usetable.state.ColumnSizingState] is read from the table state.
 */
class ColumnSizingFeature : TableFeature
