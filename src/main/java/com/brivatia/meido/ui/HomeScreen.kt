/*
 * Builds the home screen as one scrolling column: a breathing mascot portrait with a mood headline
 * from HomeMood.resolve, then rows of capabilities that open a talk when tapped, then rows of
 * things not yet possible, each with a button that hands its title to ClaudeBridge.forward. Each
 * recomposition rebuilds the mood input from the view model's state, the voice's speaking flow,
 * and two values that rememberOnResume re-reads: listener permission and battery. The speaking
 * flag sets the breathing depth and tempo. The resolved mood keys the portrait crossfade. The
 * small composables below supply the top bar, section headings, bracketed buttons, list rows and
 * the crossfade transform.
 */
package com.brivatia.meido.ui

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.text.format.DateUtils
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivatia.meido.core.ClaudeBridge
import com.brivatia.meido.voice.MeidoVoice

/**
 * HOME — mascot portrait with a rule-based mood headline (see [HomeMood])
 * followed by the "can do" and "not yet" capability lists.
 */
@Composable
fun HomeScreen(
    onNavigate: (String) -> Unit,
    model: HomeViewModel = viewModel(),
) {
    // The context is the remember key for the two lambdas below, so they are rebuilt only when the
    // context itself changes.
    val context = LocalContext.current
    // st can be null before the first state arrives; every field read from it below falls back to
    // null, false, 0 or the current time, so a mood still resolves.
    val st by model.state.collectAsStateWithLifecycle()
    val speaking by MeidoVoice.speaking.collectAsStateWithLifecycle()
    val launcher = rememberTalkLauncher(onNavigate)

    // Re-checked on every resume so returning from system settings updates it.
    val hasListener =
        rememberOnResume(remember(context) { { Permission.isListenerEnabled(context) } })

    // Read-only battery state from the sticky ACTION_BATTERY_CHANGED broadcast:
    // (percent or null, charging).
    val battery = rememberOnResume(remember(context) {
        {
            // Passing a null receiver registers nothing and only returns the current sticky
            // intent; if that is null, battery is null, so batteryPercent is null and charging is
            // false.
            context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { batt ->
                val level = batt.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                // A missing scale defaults to 100, so level is read as a percent; for example
                // level 37 with scale 50 gives 37 * 100 / 50 = 74, while a missing level (-1)
                // gives a null percent.
                val scale = batt.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                val status = batt.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery also counts as charging, so a plugged-in device at 100% reports
                // charging = true.
                val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL
                (if (level >= 0 && scale > 0) level * 100 / scale else null) to charging
            }
        }
    })

    // Portrait mood and headline line derived from the current state.
    val (mood, headline) = HomeMood.resolve(
        MoodInput(
            listenerOn = hasListener,
            batteryPercent = battery?.first,
            charging = battery?.second == true,
            recentVip = st?.recentVip,
            updateVersion = st?.updateVersion,
            busy = st?.busy == true,
            todayMessages = st?.todayMessages ?: 0,
            todayChats = st?.todayChats ?: 0,
            hour = HomeMood.hourOf(st?.now ?: System.currentTimeMillis()),
            daysAway = VoiceGreeter.previousOpenedAt.takeIf { it > 0 }
                ?.let { (System.currentTimeMillis() - it) / DateUtils.DAY_IN_MILLIS },
        ),
    )

    // Gentle breathing scale; deeper and quicker while she's speaking.
    val breathe = rememberInfiniteTransition(label = "breathe")
    // Animates back and forth between 1 and the target. While speaking, it goes 1 → 1.04 in 260 ms
    // and back; otherwise 1 → 1.015 in 1800 ms. When speaking flips, the target and duration
    // change on the next recomposition.
    val scale by breathe.animateFloat(
        1f,
        if (speaking) 1.04f else 1.015f,
        infiniteRepeatable(tween(if (speaking) 260 else 1800), RepeatMode.Reverse),
        label = "scale",
    )

    // The Scaffold's padding is applied to the column, so the first item starts below the
    // MeidoLogo top bar.
    Scaffold(
        topBar = { MeidoLogo() },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            horizontalAlignment = Alignment.CenterHorizontally,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 32.dp),
        ) {
            // The portrait, headline and spacers share one item, so they scroll as a single block.
            item {
                // Crossfade the portrait when the mood changes instead of a hard swap.
                @OptIn(ExperimentalAnimationApi::class)
                AnimatedContent(
                    targetState = mood,
                    transitionSpec = { crossfade() },
                    modifier = Modifier.fillMaxWidth(),
                    label = "avatar-mood",
                ) { m ->
                    // Breathing scale is applied in the graphics layer; tapping opens a talk.
                    Image(
                        painter = painterResource(m.res),
                        contentDescription = "Meido-chan. Ketuk untuk ngobrol.",
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .size(240.dp)
                            .graphicsLayer {
                                // scale is read inside the graphicsLayer block, so each animation
                                // frame only updates the layer. Because the scaling happens at
                                // draw time, the 240 dp layout size never changes and the list
                                // does not reflow.
                                scaleX = scale; scaleY = scale
                            }
                            .clickable { launcher.open(true, null) },
                    )
                }

                // Short line in which Meido-san describes her current mood.
                Spacer(Modifier.height(6.dp))
                // The headline is not animated. It switches as soon as the mood resolves, while
                // the portrait above is still fading.
                Text(
                    text = headline,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                Spacer(Modifier.height(16.dp))
            }

            item {
                Spacer(Modifier.height(4.dp))
                // This heading introduces the canDo rows that follow.
                SectionMarker("> izin-kamu")
            }

            // Rows keep the order of Capabilities.canDo. They have no key, so Compose tracks them
            // by position.
            items(Capabilities.canDo) { capability ->
                CanDoItem(capability, launcher)
            }

            item {
                // The weight(1f) text takes the leftover width, which pins the BracketButton to
                // the end at its natural size.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 18.dp, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "/ini bisa karena kamu kasih izin.   ",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.weight(1f),
                    )
                    // Opens the AUTOMATION link through AppLinks with this screen's context.
                    BracketButton("Atur izin", onClick = { AppLinks.open(context, AppLinks.AUTOMATION) })
                }
                SectionMarker("> belum-diajarin")
            }

            // Each row gets the context because its button passes it to ClaudeBridge.forward.
            items(Capabilities.notYet) { capability ->
                NotYetItem(capability, context)
            }
        }
    }
}

/** The home top bar: the app's name as a wordmark. */
@Composable
fun MeidoLogo() {
    // statusBarsPadding keeps the wordmark below the status bar, since the Scaffold places the top
    // bar at the very top.
    Text(
        "Meido-chan",
        modifier = Modifier.statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A terminal-style heading such as "> izin-kamu". */
@Composable
fun SectionMarker(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        style = MaterialTheme.typography.labelLarge.copy(fontFamily = FontFamily.Monospace),
        color = MaterialTheme.colorScheme.primary,
    )
}

/**
 * A monospace text button whose label is wrapped in square brackets, matching the terminal look of
 * SectionMarker.
 */
@Composable
fun BracketButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("[ $text ]", fontFamily = FontFamily.Monospace) }
}

/** A capability; tapping it opens the talk dialog with its example phrase. */
@Composable
fun LazyItemScope.CanDoItem(item: Capabilities.Item, launcher: TalkLauncher) {
    // When example is null, supportingContent is null and the row shows only its title. A tap then
    // calls launcher.open with false and no phrase, whereas the portrait passes true.
    ListItem(
        headlineContent = { Text(item.title) },
        supportingContent = item.example?.let { { Text("\"$it\"", style = MaterialTheme.typography.bodySmall) } },
        modifier = Modifier.clickable { launcher.open(false, item.example) },
    )
}

/** Something Meido-chan cannot do yet; the wish can be forwarded to Claude. */
@Composable
fun LazyItemScope.NotYetItem(title: String, context: Context) {
    // The row itself is not clickable; only the trailing button acts, forwarding the title with
    // the given context.
    ListItem(
        headlineContent = { Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        trailingContent = {
            TextButton(onClick = { ClaudeBridge.forward(context, title) }) { Text("Minta Claude") }
        },
    )
}

/** Fades the old portrait out while the new one fades in. */
fun <S> AnimatedContentTransitionScope<S>.crossfade(): ContentTransform =
    fadeIn(tween(400)) togetherWith fadeOut(tween(400))
