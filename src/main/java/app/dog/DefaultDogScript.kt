/*
 * Each time it enters, it adds a WalkDog activity.
 */
package app.dog

/** The dog's default script: it idles on where it is (WalkDog), again and again. */
class DefaultDogScript : DogBase("defaultDog") {
    override fun onEnter() {
        addActivity(WalkDog())
    }
}
