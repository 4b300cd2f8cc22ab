/*
 * Two-valued enum; the declaration order GRANDPA then GRANDMA sets their ordinals.
 */
package village

/** Which of the two old people takes part in a scene. */
enum class HumanKind {
    GRANDPA,
    GRANDMA
}
