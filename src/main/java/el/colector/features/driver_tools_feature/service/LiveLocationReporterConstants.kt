/*
 * Settings for the live-location service: its foreground notification channel and id, and its
 * location update intervals in milliseconds.
 */
package el.colector.features.driver_tools_feature.service

internal const val NOTIFICATION_CHANNEL_ID = "LiveLocationReporterChannel"

internal const val NOTIFICATION_CHANNEL_NAME = "Live Location Reporting"

internal const val NOTIFICATION_ID = 12345

internal const val LOCATION_UPDATE_INTERVAL_MS = 10000L // 10 segundos

internal const val FASTEST_LOCATION_UPDATE_INTERVAL_MS = 5000L // 5 segundos
