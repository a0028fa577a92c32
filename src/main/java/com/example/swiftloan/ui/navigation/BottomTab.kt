/*
 * Defines the fixed set of bottom-bar tabs as singletons, each carrying a route string, a visible
 * label and a pair of icons: filled for the selected state and outlined otherwise. Because the
 * class is sealed, a `when` over BottomTab can cover all five tabs without an else branch.
 */
package com.example.swiftloan.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AccountBalanceWallet as OutlinedAccountBalanceWallet
import androidx.compose.material.icons.outlined.HeadsetMic as OutlinedHeadsetMic
import androidx.compose.material.icons.outlined.History as OutlinedHistory
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.material.icons.outlined.Person as OutlinedPerson
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The outlined icons are imported under Outlined-prefixed aliases because their simple names, such
 * as History, would otherwise clash with the filled imports.
 */
sealed class BottomTab(
    val route: String,
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
) {
    /**
     * Tab routes carry a tab_ prefix, which keeps them distinct from Screen routes such as main or
     * login.
     */
    object History : BottomTab(
        route = "tab_history",
        title = "History",
        selectedIcon = Icons.Filled.History,
        unselectedIcon = Icons.Outlined.OutlinedHistory
    )

    object Home : BottomTab(
        route = "tab_home",
        title = "Home",
        selectedIcon = Icons.Filled.Home,
        unselectedIcon = Icons.Outlined.OutlinedHome
    )

    object Loans : BottomTab(
        route = "tab_loans",
        title = "Loans",
        selectedIcon = Icons.Filled.AccountBalanceWallet,
        unselectedIcon = Icons.Outlined.OutlinedAccountBalanceWallet
    )

    object Profile : BottomTab(
        route = "tab_profile",
        title = "Profile",
        selectedIcon = Icons.Filled.Person,
        unselectedIcon = Icons.Outlined.OutlinedPerson
    )

    object Support : BottomTab(
        route = "tab_support",
        title = "Support",
        selectedIcon = Icons.Filled.HeadsetMic,
        unselectedIcon = Icons.Outlined.OutlinedHeadsetMic
    )
}
