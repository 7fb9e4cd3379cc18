/*
 * Suspends until the faces state holds at least one group, then returns true.
 */
package com.bravetra.tv.ui

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Ждёт, пока в состоянии появится хотя бы одна группа.
internal class FacesScreenGroupsLoadedAwait(
    private val fs: FacesState,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * snapshotFlow re-reads the groups on each snapshot change, and first() resumes on the first
     * true.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        snapshotFlow { fs.groups.isNotEmpty() }.first(FacesScreenGroupsReady())
}
