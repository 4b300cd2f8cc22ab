/*
 * Pairs the action bar's shown flag with a bit mask of the actions it offers. Each action constant
 * is one bit, so several can be or-ed into visible and tested with hasFlag. titleFor turns a
 * single action into its localized title.
 */
package app.ui.model

import i18n.Localizer

/**
 * The state of a list's contextual action bar: whether it is shown ([active]) and which actions it
 * offers ([visible], a mask of [COPY], [DELETE], [SHARE] and [FAVORITE]).
 */
data class ActionModeState(val active: Boolean, val visible: Int) {
    companion object {
        /**
         * Each constant is a distinct power of two: COPY or SHARE gives 4097, and
         * 4097.hasFlag(SHARE) is true.
         */
        const val COPY = 1
        const val DELETE = 16
        const val SHARE = 4096
        const val FAVORITE = 268435456

        /** The localized title of [action]. */
        fun titleFor(action: Int): String = Localizer.get(
            when (action) {
                // Only single actions have a title; a combined mask such as 4097 throws
                // IllegalStateException.
                COPY -> "Copy"
                DELETE -> "Delete"
                SHARE -> "Share"
                FAVORITE -> "Favorite"
                else -> error("unknown action $action")
            }
        )
    }
}
