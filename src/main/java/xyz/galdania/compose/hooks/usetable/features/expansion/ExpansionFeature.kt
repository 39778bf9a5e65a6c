package xyz.galdania.compose.hooks.usetable.features.expansion

import xyz.galdania.compose.hooks.usetable.core.TableFeature

/**
 * The expanded rows change neither which rows show nor their order, so the rows pass unchanged; the
 * [xyz.galdania.compose.hooks.usetable.state.ExpandedState] is read from the table state.
 */
class ExpansionFeature : TableFeature
