/*
 * Suspends while animating a ScrollState to the pixel offset currently in mediaY.
 */
package net.galbevio.app

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

internal suspend fun animateScrollToMediaY(scroll: ScrollState, mediaY: MutableState<Int>) =
    scroll.animateScrollTo(mediaY.value)
