package text

/** Makes the text fields the app writes with. */
object SymbolFactory {
    fun create(data: SymbolData): TextField = TextField(data)
}
