/*
 * Returns its argument unchanged, so first() with it waits for true.
 */
package com.bravetra.tv.ui

// Предикат для first(): пропускает значение, когда группы уже загружены.
internal class FacesScreenGroupsReady : suspend (Boolean) -> Boolean {
    override suspend fun invoke(ready: Boolean) = ready
}
