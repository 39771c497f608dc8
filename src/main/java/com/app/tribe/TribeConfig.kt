package com.app.tribe

object TribeConfig {
    /**
     * Web client ID of the app's OAuth client; sign-in stays off while it holds the YOUR_ placeholder.
     */
    const val GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
}
