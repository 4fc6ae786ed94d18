/*
 * Holds one pending ad markup with its raw text, optional billing URI, ad object and bid id, and
 * gives it value semantics, so equality and hashing cover all five fields, nullable ones included.
 */
package ai.evmeto.ads

import android.net.Uri

internal class PendingEntry(
    val adm: AdMarkup,
    val admRaw: String,
    val billingUrl: Uri?,
    val adObject: AdObject?,
    val bidId: String?
) {
    override fun toString(): String {
        return "PendingEntry(adm=$adm, admRaw=$admRaw, billingURL=$billingUrl, adObject=$adObject, bidId=$bidId)"
    }

    override fun hashCode(): Int {
        // Uses the usual 31-multiplier hash, where each null field adds 0, so two entries equal
        // under equals always hash alike.
        var result = adm.hashCode()
        result = 31 * result + admRaw.hashCode()
        result = 31 * result + (billingUrl?.hashCode() ?: 0)
        result = 31 * result + (adObject?.hashCode() ?: 0)
        result = 31 * result + (bidId?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingEntry) return false

        if (adm != other.adm) return false
        if (admRaw != other.admRaw) return false
        if (billingUrl != other.billingUrl) return false
        if (adObject != other.adObject) return false
        if (bidId != other.bidId) return false

        return true
    }
}
