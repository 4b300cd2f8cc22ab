package diagnostics

/** The crash-report log under the name the HUD uses. */
typealias CrashLog = logging.Logger
