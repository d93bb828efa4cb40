package net.galbevio.app

/** An update offered by /config: its version name, APK URL, notes, and whether it is forced. */
data class AppUpdate(
    val name: String,
    val url: String,
    val notes: String,
    val force: Boolean
)
