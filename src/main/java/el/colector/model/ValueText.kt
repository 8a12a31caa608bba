package el.colector.model

// Modelo auxiliar con un valor numérico y su texto

data class ValueText(
    val value: Long = 0,
    val text: String = ""
)
