/*
 * Checks that Contacts.Create opens the system contact editor with an ACTION_INSERT intent filled
 * from the call's parameters, and that its outcome reaches the page as an event. The first case
 * traces each parameter to its Insert extra. The second makes Robolectric resolve activities, so
 * the insert intent finds no handler.
 */
package com.dordadex.contacts

import android.content.Intent
import android.provider.ContactsContract.Intents.Insert
import android.provider.ContactsContract.RawContacts
import com.meltetro.mobile.awaitEvent
import com.meltetro.mobile.call
import com.meltetro.mobile.launchMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsFunctionsTest {
    @Test
    fun createOpensTheContactsEditorPrefilled() {
        val activity = launchMain()
        // Four phones and three emails, one of them blank, are passed, but the editor has only
        // three slots for each.
        val answer = activity.call(
            "Contacts.Create",
            """{"full_name":"Ada Lovelace","company":"Engines","job_title":"Analyst","phones":["1","2","3","4"],
               "emails":["a@x.org","","b@x.org"],"website":"ada.dev","address":"London"}""",
        )
        assertTrue(answer.getJSONObject("data").getBoolean("acknowledged"))

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(RawContacts.CONTENT_TYPE, intent.type)
        assertEquals("Ada Lovelace", intent.getStringExtra(Insert.NAME))
        assertEquals("Engines", intent.getStringExtra(Insert.COMPANY))
        assertEquals("Analyst", intent.getStringExtra(Insert.JOB_TITLE))
        // Phones fill the three slots in order, so the fourth phone "4" is dropped.
        assertEquals(listOf("1", "2", "3"), listOf(Insert.PHONE, Insert.SECONDARY_PHONE, Insert.TERTIARY_PHONE).map(intent::getStringExtra))
        // The blank email is dropped from the JSON array.
        assertEquals(listOf("a@x.org", "b@x.org", null), listOf(Insert.EMAIL, Insert.SECONDARY_EMAIL, Insert.TERTIARY_EMAIL).map(intent::getStringExtra))
        // Website and address have no dedicated extra here, so they are joined into NOTES as
        // labelled lines separated by "\n".
        assertEquals("Website: ada.dev\nAddress: London", intent.getStringExtra(Insert.NOTES))

        val event = activity.awaitEvent()
        assertEquals(ContactsFunctions.CONTACT_OPENED_EVENT, event.getString("event"))
        assertTrue(event.getJSONObject("payload").getBoolean("opened"))
        // The payload echoes full_name as "name" alongside opened true.
        assertEquals("Ada Lovelace", event.getJSONObject("payload").getString("name"))
    }

    @Test
    fun createReportsWhenNoAppTakesTheIntent() {
        val activity = launchMain()
        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // when no activity matches the intent; the payload then carries opened false and an error.
        shadowOf(activity.application).checkActivities(true)
        activity.call("Contacts.Create", """{"full_name":"Ada"}""")

        val payload = activity.awaitEvent().getJSONObject("payload")
        assertFalse(payload.getBoolean("opened"))
        assertTrue(payload.getString("error").isNotEmpty())
        // A failed open carries no "name" key.
        assertNull(payload.optString("name", null))
    }
}
