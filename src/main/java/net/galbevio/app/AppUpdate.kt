package net.galbevio.app

/** Bir güncelleme bilgisi */
data class AppUpdate(
    val name: String,
    val url: String,
    val notes: String,
    val force: Boolean
)
