package app.reflect

/** A reference to a class, as command registries key their creators. */
typealias ClassRef = kotlin.reflect.KClass<*>
