package inspector

import app.window.MomentModel

/** What the weather inspector shows: the moment's weather of [content]. */
class InspectorData(val content: MomentModel)
