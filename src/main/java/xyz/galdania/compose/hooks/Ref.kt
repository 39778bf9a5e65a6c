/*
 * A value holder that compositions read through current; MutableRef also lets it be set.
 */
package xyz.galdania.compose.hooks

/**
 * A readable reference that keeps its value across recompositions without causing one.
 *
 * @property current The value the reference holds now.
 */
public interface Ref<out T> {
  public val current: T
}

/**
 * A [Ref] whose [current] value can be set.
 */
public class MutableRef<T>(override var current: T) : Ref<T>
