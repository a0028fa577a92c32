/*
 * Wires the app's screens into two nested navigation hosts. The outer NavHost, driven by the
 * caller's controller, holds the splash, login, register and main routes, plus full-screen loan,
 * status and payment routes. MainAppScaffold runs an inner NavHost with its own controller for the
 * bottom tabs. Tab screens open detail routes through the root controller, so those screens cover
 * the bottom bar, and switch tabs through the inner controller. The caller's AuthViewModel is
 * shared by the auth and profile screens. Optional route arguments carry fallback values (0, -1,
 * empty) that become null before they reach a screen.
 */
package com.example.swiftloan.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.swiftloan.ui.screens.SplashScreen
import com.example.swiftloan.ui.screens.apply.ApplyLoanScreen
import com.example.swiftloan.ui.screens.auth.LoginScreen
import com.example.swiftloan.ui.screens.auth.RegisterScreen
import com.example.swiftloan.ui.screens.history.HistoryScreen
import com.example.swiftloan.ui.screens.home.HomeScreen
import com.example.swiftloan.ui.screens.loans.ActiveLoansScreen
import com.example.swiftloan.ui.screens.loans.LoanDetailsScreen
import com.example.swiftloan.ui.screens.payment.PayNowScreen
import com.example.swiftloan.ui.screens.profile.ProfileScreen
import com.example.swiftloan.ui.screens.status.ApplicationStatusScreen
import com.example.swiftloan.ui.screens.support.SupportScreen
import com.example.swiftloan.ui.theme.PrimaryNavy
import com.example.swiftloan.ui.viewmodel.ActiveLoansViewModel
import com.example.swiftloan.ui.viewmodel.AuthViewModel
import com.example.swiftloan.ui.viewmodel.HistoryViewModel
import com.example.swiftloan.ui.viewmodel.HomeViewModel
import com.example.swiftloan.ui.viewmodel.LoanApplicationViewModel
import com.example.swiftloan.ui.viewmodel.LoanDetailsViewModel
import com.example.swiftloan.ui.viewmodel.PaymentViewModel
import com.example.swiftloan.ui.viewmodel.SupportViewModel

@Composable
fun AppNavigation(
    navController: NavHostController,
    authViewModel: AuthViewModel
) {
    // Splash is the start destination, so it always decides first whether the user lands on Main
    // or Login.
    NavHost(
        navController = navController,
        startDestination = Screen.Splash.route
    ) {
        composable(Screen.Splash.route) {
            // Read on every composition of the splash entry. The branch below uses the Boolean
            // that SplashScreen passes back to onTimeout, not this value directly.
            val isLoggedIn = authViewModel.isLoggedIn()
            SplashScreen(
                isLoggedIn = isLoggedIn,
                onTimeout = {
                    if (it) {
                        navController.navigate(Screen.Main.route) {
                            // Removing Splash inclusively means Back from Main or Login leaves the
                            // graph instead of replaying the splash.
                            popUpTo(Screen.Splash.route) { inclusive = true }
                        }
                    } else {
                        navController.navigate(Screen.Login.route) {
                            popUpTo(Screen.Splash.route) { inclusive = true }
                        }
                    }
                }
            )
        }

        composable(Screen.Login.route) {
            LoginScreen(
                viewModel = authViewModel,
                onLoginSuccess = {
                    navController.navigate(Screen.Main.route) {
                        // Login is dropped, so Back from Main cannot return to the sign-in form.
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                },
                onRegisterClick = {
                    navController.navigate(Screen.Register.route)
                }
            )
        }

        composable(Screen.Register.route) {
            RegisterScreen(
                viewModel = authViewModel,
                onRegisterSuccess = {
                    navController.navigate(Screen.Main.route) {
                        // Register sits above Login here, so popping up to Login inclusively
                        // removes both. Main is then the only auth-flow entry left.
                        popUpTo(Screen.Login.route) { inclusive = true }
                    }
                },
                onLoginClick = {
                    navController.popBackStack()
                }
            )
        }

        // The Main back stack entry is the ViewModelStoreOwner for the viewModel() calls inside
        // MainAppScaffold, so the tab view models live as long as this entry stays on the root
        // stack.
        composable(Screen.Main.route) {
            MainAppScaffold(
                rootNavController = navController,
                authViewModel = authViewModel
            )
        }

        // Apply Loan Route
        composable(
            route = Screen.ApplyLoan.route,
            arguments = listOf(navArgument("categoryId") { 
                type = NavType.IntType
                // The default makes categoryId optional. Any value of 0 or less, including this
                // default, is passed to the screen as null.
                defaultValue = 0 
            })
        ) { backStackEntry ->
            val initialCatId = backStackEntry.arguments?.getInt("categoryId") ?: 0
            // Scoped to this ApplyLoan entry, so each new visit starts a fresh form and the state
            // is cleared when the entry is popped.
            val vm: LoanApplicationViewModel = viewModel()
            ApplyLoanScreen(
                viewModel = vm,
                initialCategoryId = if (initialCatId > 0) initialCatId else null,
                onBackClick = { navController.popBackStack() },
                onSubmissionSuccess = { appNo ->
                    navController.navigate(Screen.ApplicationStatus.createRoute(appNo)) {
                        // Non-inclusive pop to Main removes the form (and anything above Main) but
                        // keeps Main. Back from the status screen therefore returns to the tabs,
                        // not to a submitted form.
                        popUpTo(Screen.Main.route)
                    }
                }
            )
        }

        composable(
            route = Screen.ApplicationStatus.route,
            arguments = listOf(navArgument("applicationNo") { 
                type = NavType.StringType
                // An empty default lets the status route open without a number, and blank values
                // are turned into null below.
                defaultValue = ""
            })
        ) { backStackEntry ->
            val appNo = backStackEntry.arguments?.getString("applicationNo") ?: ""
            ApplicationStatusScreen(
                applicationNo = appNo.ifBlank { null },
                onBackClick = { navController.popBackStack() }
            )
        }

        // Loan Details Route
        composable(
            route = Screen.LoanDetails.route,
            arguments = listOf(navArgument("loanNo") { type = NavType.StringType })
        ) { backStackEntry ->
            val loanNo = backStackEntry.arguments?.getString("loanNo") ?: ""
            // One LoanDetailsViewModel per details entry, cleared when that entry is popped.
            val vm: LoanDetailsViewModel = viewModel()
            // PayNow is pushed above this entry, so PayNow's popBackStack on success lands back on
            // these details.
            LoanDetailsScreen(
                loanNo = loanNo,
                viewModel = vm,
                onBackClick = { navController.popBackStack() },
                onPayInstallmentClick = { no, inst, step ->
                    navController.navigate(Screen.PayNow.createRoute(no, inst, step))
                }
            )
        }

        // Pay Now Route
        composable(
            route = Screen.PayNow.route,
            arguments = listOf(
                navArgument("loanNo") { type = NavType.StringType },
                navArgument("installmentNumber") { 
                    type = NavType.IntType
                    // -1 marks "no installment chosen". The takeIf below turns it, or 0, into
                    // null. For example, a route without installmentNumber gives -1, then null.
                    defaultValue = -1
                },
                navArgument("step") {
                    type = NavType.IntType
                    // Step defaults to 1 when absent from the route. The elvis below only covers a
                    // missing arguments bundle.
                    defaultValue = 1
                }
            )
        ) { backStackEntry ->
            val loanNo = backStackEntry.arguments?.getString("loanNo") ?: ""
            val instNum = backStackEntry.arguments?.getInt("installmentNumber")?.takeIf { it > 0 }
            val step = backStackEntry.arguments?.getInt("step") ?: 1
            // Scoped to this PayNow entry, so a new payment flow never reuses a previous one's
            // state.
            val vm: PaymentViewModel = viewModel()
            // Back and success both pop a single entry, returning to whichever screen pushed
            // PayNow: loan details, the Home tab or the Loans tab.
            PayNowScreen(
                loanNo = loanNo,
                initialInstallmentNo = instNum,
                initialStep = step,
                viewModel = vm,
                onBackClick = { navController.popBackStack() },
                onPaymentSuccess = { navController.popBackStack() }
            )
        }
    }
}

@Composable
fun MainAppScaffold(
    rootNavController: NavHostController,
    authViewModel: AuthViewModel
) {
    // A separate controller for the tab graph, remembered in this composition. Tab history
    // therefore exists only while Main is composed.
    val bottomNavController = rememberNavController()
    // These view models are created once here rather than inside each tab destination, so tab data
    // survives switching tabs. supportViewModel is also reached from Home's callbacks to preselect
    // a Support sub-tab.
    val homeViewModel: HomeViewModel = viewModel()
    val supportViewModel: SupportViewModel = viewModel()
    val activeLoansViewModel: ActiveLoansViewModel = viewModel()
    val historyViewModel: HistoryViewModel = viewModel()

    // The list order is the left-to-right order of the bar items.
    val tabs = listOf(
        BottomTab.Home,
        BottomTab.Loans,
        BottomTab.History,
        BottomTab.Support,
        BottomTab.Profile
    )

    Scaffold(
        bottomBar = {
            val navBackStackEntry by bottomNavController.currentBackStackEntryAsState()
            val currentRoute = navBackStackEntry?.destination?.route

            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface
            ) {
                // A tab is highlighted when the inner back stack's current route equals its route.
                // Selection always follows actual navigation, including navigation started from
                // Home's shortcuts.
                tabs.forEach { tab ->
                    val isSelected = currentRoute == tab.route
                    NavigationBarItem(
                        selected = isSelected,
                        onClick = {
                            if (currentRoute != tab.route) {
                                // Only runs when the tapped tab is not already current, so
                                // reselecting a tab does nothing.
                                bottomNavController.navigate(tab.route) {
                                    // Pops back to Home while saving the popped tabs' state. For
                                    // example, Home, then Loans, then History leaves the stack as
                                    // Home, History, with Loans' state saved for later.
                                    popUpTo(bottomNavController.graph.findStartDestination().id) {
                                        saveState = true
                                    }
                                    // launchSingleTop prevents stacking a second copy of a tab
                                    // already on top.
                                    launchSingleTop = true
                                    // restoreState brings back any state saved when this tab was
                                    // earlier popped.
                                    restoreState = true
                                }
                            }
                        },
                        icon = {
                            Icon(
                                imageVector = if (isSelected) tab.selectedIcon else tab.unselectedIcon,
                                contentDescription = tab.title,
                                modifier = Modifier.size(22.dp)
                            )
                        },
                        label = {
                            Text(text = tab.title, fontSize = 11.sp)
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = PrimaryNavy,
                            selectedTextColor = PrimaryNavy,
                            indicatorColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    )
                }
            }
        }
    ) { paddingValues ->
        NavHost(
            navController = bottomNavController,
            startDestination = BottomTab.Home.route,
            modifier = Modifier.fillMaxSize().padding(paddingValues)
        ) {
            composable(BottomTab.Home.route) {
                // Home's detail actions use the root controller. Its Support and Profile shortcuts
                // push plainly onto the tab stack, so Back from them returns to Home.
                HomeScreen(
                    viewModel = homeViewModel,
                    onApplyLoan = { catId ->
                        rootNavController.navigate(Screen.ApplyLoan.createRoute(catId))
                    },
                    onNavigateToStatus = { appNo ->
                        rootNavController.navigate(Screen.ApplicationStatus.createRoute(appNo))
                    },
                    onPayInstallment = { loanNo, step ->
                        rootNavController.navigate(Screen.PayNow.createRoute(loanNo, null, step))
                    },
                    onNavigateToSupport = {
                        bottomNavController.navigate(BottomTab.Support.route)
                    },
                    onNavigateToProfile = {
                        bottomNavController.navigate(BottomTab.Profile.route)
                    },
                    onViewAllApplications = {
                        supportViewModel.selectTab(1)
                        bottomNavController.navigate(BottomTab.Support.route) {
                            // selectTab is called before navigating, so SupportScreen sees the
                            // chosen sub-tab when it appears. The same pop, single-top and restore
                            // options as the bar keep the tab stack shaped alike.
                            popUpTo(bottomNavController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onViewAllLoans = {
                        supportViewModel.selectTab(2)
                        bottomNavController.navigate(BottomTab.Support.route) {
                            // Same as above, but preselects sub-tab index 2.
                            popUpTo(bottomNavController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onViewAllActiveLoans = {
                        bottomNavController.navigate(BottomTab.Loans.route) {
                            // Reaches the Loans tab with the bar's options, so it behaves like
                            // tapping the Loans item.
                            popUpTo(bottomNavController.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            restoreState = true
                        }
                    }
                )
            }

            // Tab 2: Active Loans
            composable(BottomTab.Loans.route) {
                // Details and payment open on the root stack over the bar. onApplyNow passes a
                // null category, so the form starts without a preselected category.
                ActiveLoansScreen(
                    viewModel = activeLoansViewModel,
                    onLoanClick = { loanNo ->
                        rootNavController.navigate(Screen.LoanDetails.createRoute(loanNo))
                    },
                    onPayInstallment = { loanNo, step ->
                        rootNavController.navigate(Screen.PayNow.createRoute(loanNo, null, step))
                    },
                    onApplyNow = {
                        rootNavController.navigate(Screen.ApplyLoan.createRoute(null))
                    }
                )
            }

            // Tab: History
            composable(BottomTab.History.route) {
                // Both taps open root-level screens, so History's own tab state is kept underneath
                // them.
                HistoryScreen(
                    viewModel = historyViewModel,
                    onApplicationClick = { appNo ->
                        rootNavController.navigate(Screen.ApplicationStatus.createRoute(appNo))
                    },
                    onLoanClick = { loanNo ->
                        rootNavController.navigate(Screen.LoanDetails.createRoute(loanNo))
                    }
                )
            }

            composable(BottomTab.Support.route) {
                // Receives the hoisted view model, so a sub-tab chosen from Home persists here.
                SupportScreen(viewModel = supportViewModel)
            }

            composable(BottomTab.Profile.route) {
                // The customer is read from authViewModel whenever this destination composes.
                ProfileScreen(
                    customer = authViewModel.getCurrentCustomer(),
                    viewModel = authViewModel,
                    onLogoutSuccess = {
                        rootNavController.navigate(Screen.Login.route) {
                            // Popping Main inclusively removes its entry, which clears the hoisted
                            // tab view models, and leaves Login as the destination that Back exits
                            // from.
                            popUpTo(Screen.Main.route) { inclusive = true }
                        }
                    }
                )
            }
        }
    }
}
