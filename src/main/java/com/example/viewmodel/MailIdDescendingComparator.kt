/*
 * Orders mails by descending id, so ids 5 and 9 sort 9 first.
 */
package com.example.viewmodel

class MailIdDescendingComparator : Comparator<MailItem> {
    override fun compare(a: MailItem, b: MailItem): Int = b.id.compareTo(a.id)
}
