/*
 * Backs the main screen's composable code with small helpers. Most helpers read or write one
 * `State` or `MutableState` value: the account list, settings, pane drag sizes, and the holders
 * for the last undo-send request and the last toast. Others are effect bodies that register
 * dispose handlers, install a key handler or launch a coroutine. The two composable functions near
 * the end draw content for a shared `MainState`: one shows the settings dialog for a section, and
 * the other shows the account wizard or, when none is provided, a "not available" toast. Their
 * callbacks are cached in the composer's remembered slots on first composition and reused on later
 * passes.
 */
package com.zaldera.mail.ui.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.FunctionKeyMeta
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp
import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.ui.WindowChrome
import com.zaldera.mail.ui.resources.Res
import com.zaldera.mail.ui.resources.main_toast_not_available
import com.zaldera.mail.ui.settings.SettingsDialog
import com.zaldera.mail.ui.settings.SettingsSection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Reading `.value` during composition makes the reading scope recompose when the account list is
 * replaced.
 */
private fun titleContextLambda1(accounts: State<List<Account>>): List<Account> {
    return accounts.value
}

private fun panesLambda0(settings: State<AppSettings>): AppSettings {
    return settings.value
}

private fun panesLambda2(dragFolder: MutableState<Dp>): Dp {
    return dragFolder.value
}

/**
 * Stores the new folder-pane width, so a later read through `panesLambda2` returns this `Dp`.
 */
internal fun panesLambda3(dragFolder: MutableState<Dp>, dp: Dp) {
    dragFolder.value = dp
}

private fun panesLambda5(dragList: MutableState<Dp>): Dp {
    return dragList.value
}

internal fun panesLambda6(dragList: MutableState<Dp>, dp: Dp) {
    dragList.value = dp
}

private fun panesLambda8(dragHeight: MutableState<Float>): Float {
    return dragHeight.value
}

/**
 * Unlike the two pane widths, the drag height is a plain `Float` rather than a `Dp`.
 */
internal fun panesLambda9(dragHeight: MutableState<Float>, f: Float) {
    dragHeight.value = f
}

/**
 * Unwraps the animated `Dp` to its raw number, so a state holding 240.dp yields 240f.
 */
private fun panesLambda10(animFolder: State<Dp>): Float {
    return animFolder.value.value
}

private fun undoSendHostLambda1(last: MutableState<UndoSendRequest>): UndoSendRequest {
    return last.value
}

private fun undoSendHostLambda2(last: MutableState<UndoSendRequest>, request: UndoSendRequest) {
    last.value = request
}

private fun toastHostLambda1(last: MutableState<ToastMessage>): ToastMessage {
    return last.value
}

private fun toastHostLambda2(last: MutableState<ToastMessage>, message: ToastMessage) {
    last.value = message
}

/**
 * Calls `Logo_8Feqmps` again with the same size and with bit 1 set in the changed flags before
 * `updateChangedFlags` maps them; the `force` argument is ignored.
 */
private fun logo8FeqmpsLambda0(size: Float, changed: Int, composer: Composer?, force: Int): Unit {
    Logo_8Feqmps(size, composer, updateChangedFlags(changed or 1))
    return Unit
}

/**
 * The returned `DisposableEffectResult` from `mainScreenOnDispose1(state)` runs its cleanup when
 * the effect leaves composition or its keys change.
 */
private fun mainScreenLambda1_0(state: MainState, scope: DisposableEffectScope): DisposableEffectResult {
    return mainScreenOnDispose1(state)
}

/**
 * `launch` returns at once without waiting for the coroutine built by `mainScreen2Launch1`.
 */
private fun mainScreenLambda6_0(scope: CoroutineScope, services: MailServices, dir: Int): Unit {
    scope.launch(block = mainScreen2Launch1(services, dir))
    return Unit
}

/**
 * The key handler is installed before the dispose result is returned, so cleanup through
 * `mainScreenOnDispose10` always follows an installed handler.
 */
private fun mainScreenLambda10_0(chrome: WindowChrome, keyHandler: State<*>, scope: DisposableEffectScope): DisposableEffectResult {
    chrome.setKeyHandler(mainScreen3Handler1(keyHandler))
    return mainScreenOnDispose10(chrome)
}

private fun mainScreenLambda14_0_1_0(state: MainState, email: String): Unit {
    state.setSearchText(email)
    return Unit
}

private fun mainScreenLambda14_0_3_0_0(state: MainState, it: SettingsSection): Unit {
    state.setSettingsSection(it)
    return Unit
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
@FunctionKeyMeta(key = 707774631, startOffset = 9989, endOffset = 10121)
private fun mainScreenLambda14_0_3(
    state: MainState,
    section: SettingsSection,
    composer: Composer,
    changed: Int
): Unit {
    sourceInformation(
        composer,
        "CN(section)165@10042L30,165@10074L32,165@10018L89:MainScreen.kt#d9fq93"
    )
    // When the caller's flags carry no information about `section` (bits in mask 6 clear),
    // `composer.changed` on the enum ordinal sets 4 if the section differs from the last pass and
    // 2 if it is the same.
    var dirty = changed
    if ((changed and 6) == 0) {
        dirty = dirty or (if (composer.changed(section.ordinal)) 4 else 2)
    }
    // The body runs only if `shouldExecute` allows it; otherwise `skipToGroupEnd` keeps the
    // previous output.
    if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(
                707774631, dirty, -1,
                "com.zaldera.mail.ui.main.MainScreen.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:165)"
            )
        }
        var section1 = section
        sourceInformationMarkerStart(composer, 1566589349, "CC(remember):MainScreen.kt#9igjgp")
        val cache = composer
        val cached = cache.rememberedValue()
        val function: (SettingsSection) -> Unit
        // The cache has no keys, so the lambda is created once and keeps the `state` captured on
        // first composition.
        if (cached == Composer.Empty) {
            function = { given0 -> mainScreenLambda14_0_3_0_0(state, given0) }
            cache.updateRememberedValue(function)
        } else {
            function = cached as (SettingsSection) -> Unit
        }
        sourceInformationMarkerEnd(composer)
        val function1 = function
        sourceInformationMarkerStart(composer, 1566590375, "CC(remember):MainScreen.kt#9igjgp")
        val cache1 = composer
        val cached1 = cache1.rememberedValue()
        val function2: () -> Unit
        if (cached1 == Composer.Empty) {
            // Dismissing the dialog clears the section to null.
            function2 = { state.setSettingsSection(null) }
            cache1.updateRememberedValue(function2)
        } else {
            function2 = cached1 as () -> Unit
        }
        sourceInformationMarkerEnd(composer)
        // Only the `section` bits of `dirty` (mask 0xe) are forwarded, and both callbacks are the
        // cached instances, so they compare equal across passes.
        SettingsDialog(section1, function1, function2, composer, 0x1b0 or (0xe and dirty))
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
    return Unit
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
@FunctionKeyMeta(key = 1088025414, startOffset = 10224, endOffset = 10568)
private fun mainScreenLambda14_0_4(state: MainState, it: Unit, composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "CN(it)168@10274L7:MainScreen.kt#d9fq93")
    // The body is skipped unless the flags or the composer require execution.
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(
                1088025414, changed, -1,
                "com.zaldera.mail.ui.main.MainScreen.<anonymous>.<anonymous>.<anonymous> (MainScreen.kt:168)"
            )
        }
        val thisCompositionLocal = LocalAccountWizard
        sourceInformationMarkerStart(composer, 2023513938, "CC(<get-current>):CompositionLocal.kt#9igjgp")
        val o = composer.consume(thisCompositionLocal)
        sourceInformationMarkerEnd(composer)
        // The wizard is a nullable composable function that takes a close callback.
        val wizard = o as (((() -> Unit), Composer, Int) -> Unit)?
        if (wizard != null) {
            // The two branches use different replace-group keys, so switching between wizard and
            // toast replaces that branch's slot contents instead of mixing them.
            composer.startReplaceGroup(1915372969)
            sourceInformation(composer, "169@10325L28,169@10318L35")
            val function = wizard
            sourceInformationMarkerStart(composer, 1915373186, "CC(remember):MainScreen.kt#9igjgp")
            val cache = composer
            val cached = cache.rememberedValue()
            val function1: () -> Unit
            if (cached == Composer.Empty) {
                // Closing the wizard reports back by setting `wizardOpen` to false on the shared
                // state.
                function1 = { state.setWizardOpen(false) }
                cache.updateRememberedValue(function1)
            } else {
                function1 = cached as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            function.invoke(function1, composer, 6)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-752934471)
            sourceInformation(composer, "170@10392L51,171@10485L51,171@10464L72")
            val text = stringResource(
                Res.string.main_toast_not_available,
                composer, 0
            )
            val unit = Unit
            sourceInformationMarkerStart(composer, 1915378329, "CC(remember):MainScreen.kt#9igjgp")
            val cache = composer
            // The effect block is rebuilt when the localized text changes, for example after a
            // language switch.
            val invalid = composer.changed(text)
            val cached = cache.rememberedValue()
            val function: suspend (CoroutineScope) -> Unit
            if (!invalid && cached != Composer.Empty) {
                function = cached as suspend (CoroutineScope) -> Unit
            } else {
                function = { mainScreenLambda14_0_4Effect(state, text) }
                cache.updateRememberedValue(function)
            }
            sourceInformationMarkerEnd(composer)
            // `LaunchedEffect` is keyed only on `Unit`, so a rebuilt block does not restart it;
            // the toast is set once each time this branch enters composition.
            LaunchedEffect(unit, function, composer, 6)
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
    return Unit
}

// Shows the "not available" toast when no account wizard is provided.
private fun mainScreenLambda14_0_4Effect(
    state: MainState,
    text: String,
) {
    // Runs inside the effect's coroutine, after composition rather than during it, and sets the
    // toast to the localized text.
    state.setToast(text)
}
