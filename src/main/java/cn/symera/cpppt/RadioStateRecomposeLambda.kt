/*
 * Captures a radio UI state, a permission state, twenty-eight callbacks and three integers as a
 * function of Composer and Int. Calling it passes every captured value, in constructor order, to
 * recomposeRadioState, followed by the composer and change flags it was given. All fields are
 * vals, so each call reuses the references fixed at construction.
 */
package cn.symera.cpppt

import androidx.compose.runtime.Composer
import cn.symera.cpppt.data.RadioUiState

/** Re-runs the captured composable call with the same arguments on recomposition. */
internal class RadioStateRecomposeLambda(
    private val state: RadioUiState,
    private val action1: () -> Unit,
    private val action2: (String?) -> Unit,
    private val action3: (String) -> Unit,
    private val action4: (String?) -> Unit,
    private val action5: (String?) -> Unit,
    private val action6: (Boolean) -> Unit,
    private val action7: (Boolean) -> Unit,
    private val action8: (String?) -> Unit,
    private val action9: (String) -> Unit,
    private val action10: (String?) -> Unit,
    private val action11: (String) -> Unit,
    private val action12: (Float) -> Unit,
    private val action13: (String) -> Unit,
    private val action14: () -> Unit,
    private val action15: () -> Unit,
    private val action16: () -> Unit,
    private val action17: () -> Unit,
    private val action18: () -> Unit,
    private val action19: () -> Unit,
    private val action20: () -> Unit,
    private val action21: () -> Unit,
    private val action22: () -> Unit,
    private val action23: () -> Unit,
    private val action24: () -> Unit,
    private val action25: (String?) -> Unit,
    private val action26: () -> Unit,
    private val permissionState: PermissionState,
    private val action28: () -> Unit,
    private val action29: () -> Unit,
    private val param30: Int,
    private val param31: Int,
    private val param32: Int
) : Function2<Composer, Int, Unit> {
  /**
   * Only the composer and the changed bits come from the caller on each invocation; everything
   * else is the same captured set every time.
   */
  override operator fun invoke(composer: Composer, changed: Int) {
    // Argument order must match recomposeRadioState's parameter list exactly. Many callbacks share
    // a type such as () -> Unit or (String?) -> Unit, so a swapped pair would still compile but
    // would route events to the wrong handler.
    recomposeRadioState(state,
        action1,
        action2,
        action3,
        action4,
        action5,
        action6,
        action7,
        action8,
        action9,
        action10,
        action11,
        action12,
        action13,
        action14,
        action15,
        action16,
        action17,
        action18,
        action19,
        action20,
        action21,
        action22,
        action23,
        action24,
        action25,
        action26,
        permissionState,
        action28,
        action29,
        param30,
        param31,
        param32,composer,changed)
  }
}
