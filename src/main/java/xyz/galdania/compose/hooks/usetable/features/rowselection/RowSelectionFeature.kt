package xyz.galdania.compose.hooks.usetable.features.rowselection

import xyz.galdania.compose.hooks.usetable.core.TableFeature

/**
 * The selected rows change neither which rows show nor their order, so the rows pass unchanged; the
 * [xyz.galdania.compose.hooks.usetable.state.RowSelectionState] is read from the table state.
 */
class RowSelectionFeature : TableFeature
