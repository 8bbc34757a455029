package printer

// One block of buffered text sharing an alignment (0 left, 1 center) and a font size.
data class PrintLine(val align: Int, val size: Float, val text: String)
