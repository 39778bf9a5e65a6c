package xyz.galdania.compose.hooks.usetable.features.columnVisibility

import xyz.galdania.compose.hooks.usetable.core.TableFeature

/**
 * The hidden columns change neither which rows show nor their order, so the rows pass unchanged; the
 * [xyz.galdania.compose.hooks.usetable.state.ColumnVisibilityState] is read from the table state.
 */
class ColumnVisibilityFeature : TableFeature
