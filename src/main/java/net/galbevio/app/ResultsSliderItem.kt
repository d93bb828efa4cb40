package net.galbevio.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Wraps ResultsSlider so the results can appear as one lazy-list item.
 */
private class ResultsSliderItem(private val results: List<ResultItem>) {
    @Composable
    fun LazyItemScope.Content() { ResultsSlider(results) }
}
