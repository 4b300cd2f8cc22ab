package yo.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/** The list preference of the app's settings screens, whose entries the screen binds from its model. */
class CustomListPreference(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs)
