/*
 * Sends one user profile update. It parses the URI from EvmetoRequests.userProfileEndpoint and
 * wraps the advertising ID, profile JSON and user in a UserProfileUpdateRequest. It then encodes
 * that with the shared json instance and posts it with the API-key headers.
 */
package ai.evmeto.ads

import android.net.Uri

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonElement

/** Sends a user profile update to the `/user_profile/update` endpoint. */
internal class UserProfileUpdateJob(
    val adid: String,
    val profileJson: JsonElement,
    val user: User?,
) {
    /**
     * Runs on the calling thread; EvmetoRequests.updateUserProfile starts it on its IO scope.
     */
    fun run() {
        val apiUrl = EvmetoRequests.userProfileEndpoint()
        val uri = Uri.parse(apiUrl)
        if (uri == Uri.EMPTY) return
        val payload = UserProfileUpdateRequest(adid, profileJson, user)
        // Any exception in this block, from encoding or thrown by post2 itself, is caught and
        // printed, so the calling coroutine ends quietly.
        try {
            val body = EvmetoRequests.json.encodeToString(payload)
            println("Sending User Profile Update")

            HttpHelper.post2(
                uri = uri,
                jsonBody = body,
                headers = EvmetoRequests.buildAuthHeaders(),
                onError = { _, e ->
                println("Failed to update user profile: ${e.message}")
            })
        } catch (e: Exception) {
            println("Failed to encode user profile update: ${e.message}")
        }
    }
}
