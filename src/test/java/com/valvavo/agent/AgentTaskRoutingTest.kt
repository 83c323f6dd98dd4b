/*
 * Tests AgentTaskRouting's text rules against plain English requests. The rules decide whether a
 * request needs the autonomous agent and for which reason, which commit actions need confirmation
 * and how many, and which app packages a request involves. Each assertion checks one phrase
 * against one function's result.
 */
package com.valvavo.agent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AgentTaskRoutingTest {
    private fun reason(text: String) = AgentTaskRouting.autonomyDecision(text).reason

    @Test
    fun autonomyDecisionFollowsItsOrderOfReasons() {
        // Polite filler and a wake phrase around "run an agent" still count as an explicit
        // request.
        assertEquals("explicit_agent", reason("Hey Tappr, can you please run an agent"))
        // Negation is checked before an explicit mention, so "run an agent" later in the same
        // sentence still loses.
        assertEquals("negated", reason("don't use an agent, just run an agent test"))
        assertEquals("negated", reason("don't use the ai agent, just write a note in notes for me"))
        assertEquals("teaching", reason("how do i open spotify"))
        // A "how do i" phrasing that spans two apps, with an offer to do it, routes as multi_app
        // instead of teaching.
        assertEquals("multi_app", reason("how do i copy songs from spotify to notes, or just do it for me"))
        assertEquals("compound_actions", reason("open the settings and then search for wifi"))
        assertEquals("write_execution", reason("please write a poem"))
        // Mentioning an agent inside an opinion is not an explicit request.
        assertEquals("conversation", reason("i think you should run an agent"))
        assertEquals("blank", reason("  "))
        assertFalse(AgentTaskRouting.requiresAutonomousAgent("what time is it"))
    }

    @Test
    fun commitRulesCountAndConfirm() {
        // Booking a hotel needs confirmation, while booking a ride in the next line does not.
        assertTrue(AgentTaskRouting.requiresCommitConfirmation("book a hotel in goa"))
        assertFalse(AgentTaskRouting.requiresCommitConfirmation("book an uber to work"))
        // A negated "book" is not a commit action.
        assertFalse(AgentTaskRouting.requiresCommitAction("find flights but don't book anything"))
        // The number word "three" sets the count to 3. A single send counts 1, and no commit verb
        // counts 0.
        assertEquals(3, AgentTaskRouting.requestedCommitCount("send the first three connection requests on linkedin"))
        assertEquals(1, AgentTaskRouting.requestedCommitCount("send hi to mom"))
        assertEquals(0, AgentTaskRouting.requestedCommitCount("open maps"))
        // Social requests are not text entry, even though they are "sent".
        assertFalse(AgentTaskRouting.requiresTextEntry("send the first 3 connection requests"))
    }

    @Test
    fun appGroupsMergeAlternativesInOrder() {
        // "or" merges alternatives into one set, WhatsApp bringing both of its packages, and
        // "then" starts the next group in order.
        val groups = AgentTaskRouting.requiredAppPackageGroups("message on whatsapp or telegram, then play spotify")
        assertEquals(listOf(setOf("com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger"), setOf("com.spotify.music")), groups)
        // Mentioned groups are not merged, so the same phrase gives three groups.
        assertEquals(3, AgentTaskRouting.mentionedAppPackageGroups("whatsapp or telegram, then spotify").size)
        assertTrue(AgentTaskRouting.requiresFactTransfer("read the top songs on spotify and write them in notes"))
        assertTrue(AgentTaskRouting.isReadOnly("read my latest gmail"))
    }
}
