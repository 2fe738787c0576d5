package com.dordadex.contacts

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.meltetro.mobile.bridge.BridgeFunction
import com.meltetro.mobile.bridge.BridgeResponse
import com.meltetro.mobile.utils.NativeActionCoordinator
import org.json.JSONArray
import org.json.JSONObject

/**
 * Contacts functions for native contacts integration.
 *
 * - Create: Open Contacts app with pre-filled contact form
 */
object ContactsFunctions {
    private const val TAG = "ContactsFunctions"

    // Event constants
    const val CONTACT_OPENED_EVENT = "Native\\Mobile\\Events\\Contacts\\ContactOpened"

    /**
     * Open the device Contacts app with a pre-filled contact form.
     *
     * Opens the system Contacts app with a new contact form pre-populated
     * with the provided information. The user can then review and save the contact.
     *
     * Parameters:
     *   - full_name (optional): Contact's full name
     *   - company (optional): Company/organization name
     *   - job_title (optional): Job title
     *   - phones (optional): Array of phone numbers
     *   - emails (optional): Array of email addresses
     *   - website (optional): Website URL
     *   - address (optional): Physical address
     *
     * Returns: { acknowledged: true } immediately
     * Dispatches: ContactOpened event after the Contacts app is launched, or with opened=false on failure
     */
    class Create(
        private val activity: FragmentActivity
    ) : BridgeFunction {

        override fun execute(parameters: Map<String, Any>): Map<String, Any> {
            // A missing or non-string value becomes "", and blank values are skipped when the
            // intent is built.
            val fullName = parameters["full_name"] as? String ?: ""
            val company = parameters["company"] as? String ?: ""
            val jobTitle = parameters["job_title"] as? String ?: ""
            val website = parameters["website"] as? String ?: ""
            val address = parameters["address"] as? String ?: ""

            // Parse arrays for multiple phones and emails
            val phones = parseStringList(parameters["phones"])
            val emails = parseStringList(parameters["emails"])

            // Failures inside this block are caught here and reported by event, never thrown from
            // execute.
            activity.runOnUiThread {
                try {
                    val intent = Intent(Intent.ACTION_INSERT).apply {
                        type = ContactsContract.RawContacts.CONTENT_TYPE
                        // The contact editor starts in a new task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }

                    // Name
                    if (fullName.isNotBlank()) {
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, fullName)
                    }

                    // Company and Job Title
                    if (company.isNotBlank()) {
                        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company)
                    }
                    if (jobTitle.isNotBlank()) {
                        intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, jobTitle)
                    }

                    // Phone numbers (support multiple phones)
                    if (phones.isNotEmpty()) {
                        // Primary phone
                        phones.getOrNull(0)?.let {
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, it)
                        }
                        // Secondary phones
                        phones.getOrNull(1)?.let {
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, it)
                        }
                        phones.getOrNull(2)?.let {
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, it)
                        }
                    }

                    // Email addresses (support multiple emails)
                    if (emails.isNotEmpty()) {
                        // Primary email
                        emails.getOrNull(0)?.let {
                            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, it)
                        }
                        // Secondary emails
                        emails.getOrNull(1)?.let {
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, it)
                        }
                        emails.getOrNull(2)?.let {
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_EMAIL, it)
                        }
                    }

                    // Notes with website and address
                    val notes = buildList {
                        if (website.isNotBlank()) add("Website: $website")
                        if (address.isNotBlank()) add("Address: $address")
                    }.joinToString("\n")

                    if (notes.isNotBlank()) {
                        intent.putExtra(ContactsContract.Intents.Insert.NOTES, notes)
                    }

                    // This throws when no app handles ACTION_INSERT for raw contacts, and the
                    // catch reports it with opened=false.
                    activity.startActivity(intent)

                    Log.d(TAG, "✅ Contacts app opened for: $fullName")

                    // Dispatch success event after Contacts app is launched
                    val eventPayload = JSONObject().apply {
                        put("opened", true)
                        put("name", fullName)
                    }

                    // The post delays the dispatch until after this block finishes, even though
                    // this already runs on the main thread.
                    Handler(Looper.getMainLooper()).post {
                        NativeActionCoordinator.dispatchEvent(
                            activity,
                            CONTACT_OPENED_EVENT,
                            eventPayload.toString()
                        )
                    }

                } catch (e: Exception) {
                    Log.e(TAG, "❌ Failed to open contacts intent: ${e.message}", e)

                    // Dispatch error event
                    val eventPayload = JSONObject().apply {
                        put("opened", false)
                        // Exception messages can be null, so a fixed fallback keeps the "error"
                        // key present.
                        put("error", e.message ?: "Unknown error")
                    }

                    Handler(Looper.getMainLooper()).post {
                        NativeActionCoordinator.dispatchEvent(
                            activity,
                            CONTACT_OPENED_EVENT,
                            eventPayload.toString()
                        )
                    }
                }
            }

            // Return immediately - the Contacts app UI will handle saving
            return BridgeResponse.success(mapOf("acknowledged" to true))
        }

        /**
         * Parse a parameter that can be a JSON array, a list, or a single string.
         */
        private fun parseStringList(value: Any?): List<String> {
            // Blank strings are dropped for JSONArray and single-string input, but a List keeps
            // its blank strings. For example, ["", "555"] fills the primary phone with "".
            return when (value) {
                is List<*> -> value.filterIsInstance<String>()
                is JSONArray -> {
                    (0 until value.length()).mapNotNull {
                        value.optString(it)?.takeIf { s -> s.isNotBlank() }
                    }
                }
                is String -> if (value.isNotBlank()) listOf(value) else emptyList()
                else -> emptyList()
            }
        }
    }
}
