package com.brivatia.meido.core

import android.content.Context
import android.provider.ContactsContract
import com.brivatia.meido.data.Chat
import com.brivatia.meido.data.ChatDao
import com.brivatia.meido.data.ChatKind
import com.brivatia.meido.listener.NotificationParser

/**
 * Imports WhatsApp-linked contacts from the device address book. A single contact may span
 * several rows, so rows are collapsed per account and contact id. Each [Chat] we create is keyed
 * by the WhatsApp JID where known, otherwise by the contact name.
 */
object ContactsImporter {

    /** One address-book contact, with the JID found among its rows, if any. */
    data class WaContact(
        val packageName: String,
        val contactId: Long,
        val name: String,
        val jid: String?,
    )

    /** All WhatsApp-linked address-book entries, one per account and contact id. */
    fun load(context: Context): List<WaContact> {
        val accountTypes = NotificationParser.WHATSAPP_PACKAGES.toTypedArray()
        val projection = arrayOf(
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME_PRIMARY,
            ContactsContract.Data.DATA1,
            ContactsContract.RawContacts.ACCOUNT_TYPE,
        )
        /**
         * One placeholder per package, e.g. two packages give "IN (?, ?)".
         */
        val selection = "${ContactsContract.RawContacts.ACCOUNT_TYPE} IN " +
            "(${accountTypes.joinToString { "?" }})"
        /**
         * Insertion order keeps contacts in the order first seen.
         */
        val people = linkedMapOf<String, WaContact>() // "account|contactId" -> contact
        context.contentResolver.query(
            ContactsContract.Data.CONTENT_URI, projection, selection, accountTypes, null,
        )?.use { c ->
            val iCid = c.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID)
            val iName = c.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME_PRIMARY)
            val iData = c.getColumnIndexOrThrow(ContactsContract.Data.DATA1)
            val iAcc = c.getColumnIndexOrThrow(ContactsContract.RawContacts.ACCOUNT_TYPE)
            while (c.moveToNext()) {
                val account = c.getString(iAcc) ?: continue
                val contactId = c.getLong(iCid)
                // Rows without a usable name are skipped, even if they carry a JID.
                val name = c.getString(iName)?.takeIf { it.isNotBlank() } ?: continue
                val jid = ChatResolver.findJid(c.getString(iData))
                // The same contact id under two account types yields two separate entries.
                val key = "$account|$contactId"
                val existing = people[key]
                // Prefer the row that carries the JID, so one contact never splits across rows.
                if (existing == null || (existing.jid == null && jid != null)) {
                    people[key] = WaContact(account, contactId, name, jid ?: existing?.jid)
                }
            }
        }
        return people.values.toList()
    }

    /**
     * Imports/refreshes the address book into the DB. Returns the number of contacts processed.
     */
    suspend fun import(context: Context, dao: ChatDao): Int {
        val contacts = load(context)
        val now = System.currentTimeMillis()
        for (wa in contacts) {
            val jidKey = wa.jid?.let { ChatResolver.jidKey(wa.packageName, it) }
            val nameKey = ChatResolver.nameKey(wa.packageName, ChatKind.PRIVATE, wa.name)
            // Tries the JID key first, then the name key, so a chat first stored under its name is
            // found and then re-keyed to its JID below.
            val ex = jidKey?.let { dao.getByKey(it) } ?: dao.getByKey(nameKey)
            if (ex == null) {
                dao.insert(
                    Chat(
                        chatKey = jidKey ?: nameKey,
                        packageName = wa.packageName,
                        displayName = wa.name,
                        kind = ChatKind.PRIVATE,
                        jid = wa.jid,
                        phoneNumber = ChatResolver.phoneFromJid(wa.jid),
                        contactId = wa.contactId,
                        source = "contacts",
                        createdAt = now,
                    ),
                )
            } else {
                // Once a JID is known the chat moves to the JID key; a missing JID or phone never
                // clears a stored one.
                val updated = ex.copy(
                    chatKey = jidKey ?: ex.chatKey,
                    displayName = wa.name,
                    jid = wa.jid ?: ex.jid,
                    phoneNumber = ChatResolver.phoneFromJid(wa.jid) ?: ex.phoneNumber,
                    contactId = wa.contactId,
                )
                // A failed update is dropped so one contact cannot abort the rest of the import;
                // an unchanged row is not written.
                if (updated != ex) runCatching { dao.update(updated) }
            }
        }
        // Counts every contact handled, including ones left unchanged.
        return contacts.size
    }
}
