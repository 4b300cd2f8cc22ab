/*
 * Builds TextFields from either a TextStyle or a SymbolData's size.
 */
package text

/** Makes the display objects that show text. */
object SymbolFactory {
    fun createTextField(style: TextStyle): TextField = TextField(style)

    fun create(data: SymbolData): TextField = TextField(data)
}
