package headers

import header.Header
import rs.lib.mp.ui.UiManager

/** The header drawn with a glow behind its text, in the look of [uiManager]'s scheme. */
class GlowHeader(val uiManager: UiManager) : Header()
