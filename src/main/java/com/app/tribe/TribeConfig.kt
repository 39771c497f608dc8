package com.app.tribe

object TribeConfig {
    /**
     * Compile-time constant, inlined at every use site.
     */
    const val GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
}
