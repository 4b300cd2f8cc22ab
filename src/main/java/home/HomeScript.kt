package home

/** Grandma's way through the house door. */
object HomeScript {
    /** Her clips going into the house and coming out of it. */
    val animations = listOf("home_in", "home_out")
}
