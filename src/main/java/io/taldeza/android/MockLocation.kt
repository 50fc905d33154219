package io.taldeza.android

/** Package names of well-known fake-GPS / mock-location apps. */
val MOCK_LOCATION_PACKAGES = listOf(
    "com.lexa.fakegps",
    "com.incorporateapps.fakegps.fre",
    "com.blogspot.newapphorizons.fakegps",
    "com.theappninjas.fakegpsjoystick",
    "com.rosteam.gpsemulator",
)

/**
 * Mock-location apps among the given installed packages. Collector adds these tells unprefixed,
 * so each carries its own "mock_location/" prefix.
 */
fun detectMockLocation(packages: Set<String>): MockLocationEvidence =
    MockLocationEvidence(packages.intersect(MOCK_LOCATION_PACKAGES.toSet()).map { "mock_location/app:$it" })
