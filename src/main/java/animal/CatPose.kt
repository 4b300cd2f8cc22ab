/*
 * Six poses: standing, sitting and four ways of lying down.
 */
package animal

/** How an animal stands or lies. */
enum class CatPose {
    STAND,
    SIT,
    LIE,
    LIE_SIDE,
    LIE_BACK,
    LIE_ON_PAWS
}
