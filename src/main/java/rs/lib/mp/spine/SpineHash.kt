package rs.lib.mp.spine

/** The key under which a load of one atlas and its skeleton files is shared (see SpineObject.getHash). */
object SpineHash {
    /** Boxed, so that Java code can hand it on as a UInt. */
    @JvmStatic
    @JvmName("of")
    fun of(spineManager: Long, atlasPath: String, skelPaths: List<String>): UInt? =
        (listOf(spineManager.toString(), atlasPath) + skelPaths).joinToString("\n").hashCode().toUInt()
}
