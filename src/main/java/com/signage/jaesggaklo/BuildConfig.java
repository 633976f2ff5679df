package com.signage.jaesggaklo;

/**
 * Build constants of the app. ACRA reads every field of this class into the crash report's
 * BUILD_CONFIG section (the Application class hands it to ACRA as buildConfigClass).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.signage.jaesggaklo";
}
