/*
 * Gives a landscape a wind model, made on first read of windModel from the landscape's current
 * context and play state, then kept in step with play changes and disposed with the landscape.
 */
package landscape

import app.gesture.scroll.Landscape
import wind.WindModel

/**
 * A landscape whose things sway in the wind: its [windModel] follows its context and its play,
 * from the first use on.
 */
abstract class OrientalLandscape : Landscape() {
    private val lazyWindModel = lazy {
        WindModel().apply {
            setContext(context)
            setPlay(isPlay)
        }
    }
    val windModel by lazyWindModel

    /**
     * Before first use nothing is forwarded; creating the model reads isPlay at that moment.
     */
    override fun doPlayChange(play: Boolean) {
        if (lazyWindModel.isInitialized()) windModel.setPlay(play)
    }

    override fun doDispose() {
        if (lazyWindModel.isInitialized()) windModel.dispose()
        super.doDispose()
    }
}
