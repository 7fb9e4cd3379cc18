/*
 * Defines the navigation destinations: login, a home tab index, and one photo group.
 */
package com.bravetra.tv

/** Экраны навигации. */
sealed class Screen {
    object Login : Screen()
    data class Home(val tab: Int = 0) : Screen()
    data class GroupPhotos(val groupId: Int, val groupName: String) : Screen()
}
