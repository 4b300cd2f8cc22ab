package village

import app.gesture.scroll.LandscapePart

/** The layer the app's own controls show in, over the landscape, at the front of its depths. */
class NativeUi : LandscapePart("native_ui")
