package device

/** The screen, under the name the landscape's parts give it. */
typealias ConnectivityChecker = Screen
