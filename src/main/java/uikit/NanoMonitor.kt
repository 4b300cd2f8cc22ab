package uikit

import rs.lib.mp.ui.UiControl

/** The debug monitor of frame times, shown over the landscape when the debug options ask. */
class NanoMonitor : UiControl()
