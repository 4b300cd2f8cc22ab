/*
 * Exposes the go-to activity's activityName as a setter for scene code.
 */
package app.scene2

import animal.GoToTargetActivity

/** Sets the way the actor goes to the target: "walk" or "run". */
fun GoToTargetActivity.setActivityName(name: String) {
    activityName = name
}
