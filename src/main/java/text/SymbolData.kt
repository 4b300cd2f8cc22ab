package text

/** How a text is written: in the font [font], [size] pixels high. */
class SymbolData(val font: String, val size: Int)
