/*
 * Declares two functions with very long parameter lists: a RadioUiState, a PermissionState, dozens
 * of callbacks, several Int parameters, a Composer and a changed Int. Both bodies are empty, so
 * every argument is ignored. A call draws nothing, starts no recomposition, invokes no callback
 * and returns Unit immediately. The first takes the state and its callbacks with the permission
 * state part-way through the list. The second starts with both states and has more parameters,
 * including Float and nullable-Boolean callbacks. Any parameter can change without affecting
 * behaviour, as long as the signature still matches its callers.
 */
package cn.symera.cpppt

import androidx.compose.runtime.Composer
import cn.symera.cpppt.data.RadioUiState

// Restart lambdas the Compose compiler generates call these; a source build never does.
internal fun recomposeRadioState(
  state: RadioUiState, action1: () -> Unit, action2: (String?) -> Unit, action3: (String) -> Unit,
  action4: (String?) -> Unit, action5: (String?) -> Unit, action6: (Boolean) -> Unit,
  action7: (Boolean) -> Unit, action8: (String?) -> Unit, action9: (String) -> Unit,
  action10: (String?) -> Unit, action11: (String) -> Unit, action12: (Float) -> Unit,
  action13: (String) -> Unit, action14: () -> Unit, action15: () -> Unit, action16: () -> Unit,
  action17: () -> Unit, action18: () -> Unit, action19: () -> Unit, action20: () -> Unit,
  action21: () -> Unit, action22: () -> Unit, action23: () -> Unit, action24: () -> Unit,
  action25: (String?) -> Unit, action26: () -> Unit, permissionState: PermissionState, action28: () -> Unit,
  action29: () -> Unit, param30: Int, param31: Int, param32: Int, composer: Composer, changed: Int,
) {}

/**
 * Like recomposeRadioState, this has an empty body: none of its callbacks is ever invoked from
 * here, and the Composer is not touched.
 */
internal fun recomposeRadioPermission(
  state: RadioUiState, permissionState: PermissionState, action2: (Float) -> Unit, action3: (String) -> Unit,
  action4: (String?) -> Unit, action5: () -> Unit, action6: () -> Unit, action7: () -> Unit,
  action8: (Boolean, String) -> Unit, action9: (Boolean, String) -> Unit, action10: (String?) -> Unit,
  action11: () -> Unit, action12: () -> Unit, action13: (String?) -> Unit, action14: (String?) -> Unit,
  action15: (String) -> Unit, action16: (String?) -> Unit, action17: (String) -> Unit,
  action18: (Boolean?) -> Unit, action19: (Boolean) -> Unit, action20: (String?) -> Unit,
  action21: (String) -> Unit, action22: (Boolean?) -> Unit, action23: () -> Unit, action24: () -> Unit,
  action25: () -> Unit, action26: () -> Unit, action27: () -> Unit, action28: () -> Unit,
  action29: () -> Unit, action30: () -> Unit, action31: () -> Unit, action32: () -> Unit,
  action33: (Float) -> Unit, action34: (Float) -> Unit, action35: (Float) -> Unit, action36: () -> Unit,
  action37: () -> Unit, action38: () -> Unit, action39: () -> Unit, param40: Int, param41: Int, param42: Int,
  param43: Int, composer: Composer, changed: Int,
) {}
