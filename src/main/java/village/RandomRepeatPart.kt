/*
 * On each enter, advances the script with probability chance (0.5 by default), and always advances
 * once more than 50 enters have been counted. Every activity resolves to PASS.
 */
package village

import util.RandomUtil

abstract class RandomRepeatPart() : ScriptSpineActor("randomRepeat") {
    private var ticks = 0

    protected override fun resolveActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    var chance = 0.5f
    private var chanceScale = 1f
    private var maxTicks = 50

    override fun notifyEnter() {
        super.notifyEnter()
        ticks++
        if (RandomUtil.random.nextFloat() < chance / chanceScale || ticks > maxTicks) {
            advanceScript()
        }
    }


}
