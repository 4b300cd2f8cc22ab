package app.report

/** The crash-report log under the name the window code uses. */
typealias CrashReporter = logging.Logger
