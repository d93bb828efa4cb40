package net.galbevio.app

/** App settings parsed from /config. */
data class AppConfig(
    val bannerUrl: String?,   // null = none
    val bannerLink: String?,
    val supportBale: String?,
    val supportPhone: String?,
    val supportHours: String?,
    val termsUrl: String?,
    val pollOpen: Int,
    val pollClosed: Int,
    val remind: Remind?,
    val videoCover: String?,
    val update: AppUpdate?
)
