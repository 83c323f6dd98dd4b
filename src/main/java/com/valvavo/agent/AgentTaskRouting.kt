/*
 * Routes a spoken or typed command to a handling mode by matching the normalized text against
 * fixed regular expressions. Every public check lowercases the text and collapses its whitespace
 * before matching. The lower-level checks report read, write, text-entry, commit and deep-analysis
 * wording, as well as which app package groups the command names and in what order.
 * autonomyDecision combines several of these signals in a fixed priority order into a required
 * flag and a reason tag, and requiresAutonomousAgent and isReadOnly build on that decision. The
 * object holds no mutable state, so the calls can be made in any order.
 */
package com.valvavo.agent

object AgentTaskRouting {
    /**
     * Checked in autonomyDecision only after the negation and explicit-agent checks, so "teach me
     * how to run an agent" still returns explicit_agent rather than teaching.
     */
    private val teachingPattern = Regex("\\b(how (?:do|can) i|how to|show me how|guide me|walk me through|teach me)\\b")
    private val strongExecutionOverride = Regex("\\b(do it for me|do this for me|you do it|just do it|perform it for me)\\b")
    /**
     * Anchored with ^, so it matches only when the agent command opens the utterance, after an
     * optional wake word, any run of filler words such as "ok so", and an optional "please".
     */
    private val explicitAgentCommand = Regex(
        "^(?:(?:hey )?tappr[, ]*)?" +
            "(?:(?:okay|ok|alright|all right|yeah|so|then|now|bro)[, ]*)*(?:please[, ]*)?" +
            "(?:" +
            // Optional modal or imperative lead-in before the command verb.
            "(?:(?:can|could|would|will) you (?:please )?|i (?:want|need) you to |(?:let'?s |just |go ahead and ))?" +
            "(?:run|start|use|launch) (?:an? |the |some |my )?(?:autonomous |ai )?agents?\\b" +
            "|(?:have|let) (?:an? |the |some |my )?(?:autonomous |ai )?agents? (?:do|handle|run|take over)\\b" +
            "|(?:switch to|enter|use) (?:the )?agentic (?:mode|workflow)\\b" +
            "|(?:you handle it|take over this task)\\b" +
            ")",
    )
    /**
     * Unanchored, so a negation anywhere in the text wins. autonomyDecision tests it before
     * explicitAgentCommand, which makes "don't use agents" return negated even though "use agents"
     * alone would match.
     */
    private val negativeAgentCommand = Regex(
        "\\b(?:do not|don't|dont|never|should not|shouldn't) (?:run|start|use|launch) (?:an? |the |some |my )?(?:autonomous |ai )?agents?\\b",
    )
    /**
     * Polite or delegating wording. In autonomyDecision, this turns a bare write verb into
     * write_execution even when no app is named.
     */
    private val executionRequestPattern = Regex("\\b(could you|can you|would you|will you|please|i want you to|for me|go ahead and|do it|just)\\b")
    private val imperativeWritePattern = Regex(
        "^(?:hey ?tappr[, ]*)?(?:please )?" +
            "(?:note down|write down|write|text|type|enter|copy|paste|save|create (?:a )?(?:new )?note)\\b",
    )
    private val writePattern = Regex(
        "\\b(note down|write down|write|text|type|enter|fill(?: in| out)?|copy|paste|save|" +
            "create (?:a )?(?:new )?note|add (?:it|this|that|them) to|record (?:it|this|that|them))\\b",
    )
    private val readPattern = Regex("\\b(check|read|scan|look at|inspect|list|note|collect|extract|first|top|playlist|songs?)\\b")
    private val textEntryPattern = Regex(
        "\\b(note down|write down|write|text|type|enter|fill(?: in| out)?|paste|create (?:a )?(?:new )?note|send|message|email|post)\\b",
    )
    /**
     * Removed from the text before the text-entry check, so that "send" in a social request is not
     * counted as typing. For example, "send the first 3 connection requests" is stripped entirely,
     * and requiresTextEntry then returns false.
     */
    private val nonTextSendPattern = Regex(
        "\\b(?:send|accept|make|issue)\\s+(?:(?:the|a|an|first|top)\\s+)*(?:\\d+\\s+)?" +
            "(?:connection|follow|friend)\\s+(?:requests?|invites?)\\b",
    )
    private val actionPattern = Regex(
        "\\b(open|launch|go to|check|read|scan|find|search|select|tap|play|copy|paste|write|text|type|enter|save|" +
            "create|add|send|message|post|delete|book|order|pay)\\b",
    )
    private val commitPattern = Regex(
        "\\b(send|text|message|email|post|publish|comment|delete|pay|payment|purchase|buy|book|booking|" +
            "reserve|reservation|order|connect|follow|invite|connection requests?|friend requests?|" +
            "confirm (?:the )?(?:payment|purchase|booking|order)|place (?:a )?call|call)\\b",
    )
    /**
     * A subset of commitPattern. Send, message and book are absent here, so they need confirmation
     * only through the booking rule.
     */
    private val alwaysConfirmCommitPattern = Regex(
        "\\b(pay|payment|purchase|buy|order|post|comment|publish|delete|connect|follow|invite|" +
            "connection requests?|friend requests?|confirm (?:the )?(?:payment|purchase|order))\\b",
    )
    private val bookingPattern = Regex("\\b(book|booking|reserve|reservation|confirm (?:the )?booking)\\b")
    // Ride-share wording: bookings that mention it don't require a commit confirmation.
    private val rideSharePattern = Regex("\\b(rapido|uber|ola|cab|taxi|auto|bike taxi|ride)\\b")
    /**
     * A bare comma or "and" is enough to match, so autonomyDecision also requires at least two
     * distinct action words before treating the text as compound.
     */
    private val compoundMarker = Regex("(?:,|;|\\bthen\\b|\\band then\\b|\\bafter that\\b|\\band\\b)")
    /**
     * One app mention: the wording that names it and the package names that can satisfy it.
     */
    private data class AppTarget(val pattern: Regex, val packages: Set<String>)

    /**
     * List order does not matter for results, because each lookup sorts its matches by their
     * position in the text.
     */
    private val appTargets: List<AppTarget> = listOf(
        AppTarget(Regex("\\bspotify\\b"), setOf("com.spotify.music")),
        AppTarget(
            Regex("\\b(?:(?:samsung|oneplus|oppo|coloros) )?notes?\\b"),
            setOf(
                "com.oneplus.note",
                "com.coloros.note",
                "com.samsung.android.app.notes",
                "com.android.notes",
            ),
        ),
        AppTarget(Regex("\\bgoogle keep\\b"), setOf("com.google.android.keep")),
        AppTarget(Regex("\\bwhatsapp\\b"), setOf("com.whatsapp", "com.whatsapp.w4b")),
        AppTarget(Regex("\\btelegram\\b"), setOf("org.telegram.messenger")),
        AppTarget(Regex("\\binstagram\\b"), setOf("com.instagram.android")),
        AppTarget(Regex("\\blinkedin\\b"), setOf("com.linkedin.android")),
        AppTarget(Regex("\\bgmail\\b"), setOf("com.google.android.gm")),
        AppTarget(Regex("\\bchrome\\b"), setOf("com.android.chrome")),
        AppTarget(Regex("\\b(?:google )?maps\\b"), setOf("com.google.android.apps.maps")),
        AppTarget(Regex("\\byoutube\\b"), setOf("com.google.android.youtube")),
        AppTarget(Regex("\\bcalendar\\b"), setOf(
            "com.google.android.calendar",
            "com.coloros.calendar",
            "com.android.calendar",
        )),
        AppTarget(Regex("\\bcontacts?\\b"), setOf(
            "com.google.android.contacts",
            "com.android.contacts",
            "com.coloros.contacts",
        )),
        AppTarget(Regex("\\buber\\b"), setOf("com.ubercab")),
        AppTarget(Regex("\\bola\\b"), setOf("com.olacabs.customer")),
        AppTarget(Regex("\\brapido\\b"), setOf("com.rapido.passenger")),
    )

    fun hasWriteIntent(text: String): Boolean =
        writePattern.containsMatchIn(text.normalize())

    fun hasReadIntent(text: String): Boolean =
        readPattern.containsMatchIn(text.normalize())

    fun hasActionIntent(text: String): Boolean =
        actionPattern.containsMatchIn(text.normalize())

    fun isTeachingRequest(text: String): Boolean =
        teachingPattern.containsMatchIn(text.normalize())

    /**
     * For example, "email the report" keeps "email", which is not in nonTextSendPattern, and
     * returns true.
     */
    fun requiresTextEntry(text: String): Boolean {
        val normalized = text.normalize()
        val effective = nonTextSendPattern.replace(normalized, "")
        return textEntryPattern.containsMatchIn(effective)
    }

    /**
     * Needs at least two separate groups. "Read whatsapp or telegram and type it" has only one
     * group, because the two apps joined by "or" merge, so it returns false.
     */
    fun requiresFactTransfer(text: String): Boolean =
        hasReadIntent(text) &&
            requiresTextEntry(text) &&
            requiredAppPackageGroups(text).size >= 2

    private val deepAnalysisPattern = Regex(
        "\\b(should i (keep|sell|hold|exit|buy|switch|upgrade|invest|move|subscribe)|" +
            "how (has|have|is|are) .{0,50}\\b(been going|been doing|performing|performed|trending)|" +
            "do i (really |actually |even )?(need|use) (this|that|my)|what subscriptions|" +
            "all( of)? my subscriptions|" +
            "(deep|proper|full|detailed|thorough|real) (research|analysis|report|dive)|" +
            "(deep.?dive)|(do|run|make|give me|write|prepare) (a |me a |an )?(research|report|analysis)|" +
            "research .{0,60}\\b(report|properly|deeply|thoroughly)|" +
            "is it worth (buying|getting|switching|upgrading|subscribing|investing)|" +
            "pros and cons of|" +
            "(visuali[sz]e|chart|graph|plot) (my|this|that|the|some)|" +
            "(make|build|create|give me) (a |me a |an )?(visuali[sz]ation|chart|graph|dashboard)|" +
            "(this|my|the) (spreadsheet|excel|csv|data ?set)|" +
            "(analy[sz]e|audit|investigate) (my|this|that|the))\\b",
    )

    // Requests for research, analysis, visualization or a keep/sell style
    // decision: "should I keep this membership?", "do I actually use this subscription?".
    fun isDeepAnalysis(text: String): Boolean =
        deepAnalysisPattern.containsMatchIn(text.normalize())

    fun requiresCommitAction(text: String): Boolean {
        val normalized = text.normalize()
        // A statement of restraint is not consent. Strip it before checking for
        // commit verbs so negated consent ("don't buy") is not treated as a commit.
        val effective = negatedCommitPattern.replace(normalized, " ")
        return commitPattern.containsMatchIn(effective)
    }

    // Payments, posts, deletes and social requests always need confirmation;
    // bookings only when they aren't ride-share bookings.
    fun requiresCommitConfirmation(text: String): Boolean {
        // For example, "book an uber" matches booking and ride-share wording, so it returns false.
        // "Book a table" returns true, and "order a cab" returns true through the always-confirm
        // list.
        val normalized = text.normalize()
        return alwaysConfirmCommitPattern.containsMatchIn(normalized) ||
            (bookingPattern.containsMatchIn(normalized) && !rideSharePattern.containsMatchIn(normalized))
    }

    // Number of commits the command asks for:
    //  - not a commit command                         -> 0
    //  - no connection/friend request, or no count    -> 1
    //  - explicit count ("first three")               -> N
    fun requestedCommitCount(text: String): Int {
        val normalized = text.normalize()
        // Negated commits count as no commit here, so "don't connect with anyone" returns 0.
        if (!requiresCommitAction(normalized)) return 0
        // Counts are read only for connection or friend requests. Any other commit returns 1, even
        // when it contains "first 3".
        val requestBearing = Regex("\\b(connection|friend)\\s+requests?\\b|\\bconnect\\b")
            .containsMatchIn(normalized)
        if (!requestBearing) return 1
        // For example, "accept the top 5 friend requests" gives 5 through toIntOrNull, and "first
        // three" gives 3 from the map. getValue cannot fail, because every word the regex allows
        // is a key. Digit runs are not capped at twelve.
        Regex("\\b(?:first|top)\\s+(\\d+|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve)\\b")
            .find(normalized)?.groupValues?.getOrNull(1)?.let { raw ->
                return raw.toIntOrNull() ?: mapOf(
                    "one" to 1, "two" to 2, "three" to 3, "four" to 4,
                    "five" to 5, "six" to 6, "seven" to 7, "eight" to 8,
                    "nine" to 9, "ten" to 10, "eleven" to 11, "twelve" to 12,
                ).getValue(raw)
            }
        // Reached when request wording has no "first" or "top" count, as in "send connection
        // requests".
        return 1
    }

    // Negation + a commit-class verb (or its -ing form), optionally followed by
    // "anything/it/one/a ride/the ride". Covers "don't book a ride",
    // "without paying anything".
    private val negatedCommitPattern = Regex(
        "\\b(do not|don'?t|dont|never|without|no need to|avoid|just don'?t)\\s+" +
            "(actually\\s+)?(book(ing)?|order(ing)?|pay(ing)?|purchas\\w*|buy(ing)?|send(ing)?|post(ing)?|" +
            "delet\\w*|reserv\\w*|call(ing)?|confirm\\w*)\\b(\\s+(anything|it|one|a ride|the ride))?",
    )

    fun mentionedAppCount(text: String): Int {
        val normalized = text.normalize()
        // Counts each target at most once, however often it appears. "Uber" also matches the
        // ride-share wording elsewhere, but here it counts as one app.
        return appTargets.count { target -> target.pattern.containsMatchIn(normalized) }
    }

    fun mentionedAppPackageGroups(text: String): List<Set<String>> {
        val normalized = text.normalize()
        // Uses only the first match of each target. Groups come out in the order the apps are
        // first mentioned, and alternatives joined by "or" are not merged.
        return appTargets
            .mapNotNull { target ->
                target.pattern.find(normalized)?.range?.first?.let { index -> index to target.packages }
            }
            .sortedBy { (index) -> index }
            .map { (_, packages) -> packages }
    }

    fun requiredAppPackageGroups(text: String): List<Set<String>> {
        val normalized = text.normalize()
        // Holds the match start, the exclusive match end and the packages. The end is used to cut
        // out the text between neighbouring mentions.
        val targets = appTargets
            .mapNotNull { target ->
                target.pattern.find(normalized)?.let { match ->
                    Triple(match.range.first, match.range.last + 1, target.packages)
                }
            }
            .sortedBy { (index) -> index }
        if (targets.isEmpty()) {
            return emptyList()
        }

        // Apps joined by "or"/"either" are alternatives and share one group.
        val groups = mutableListOf<MutableSet<String>>()
        // Walks adjacent pairs, merging into current while "or"/"either" sits between them. For
        // example, "open whatsapp or telegram, then gmail" gives two groups: {whatsapp packages +
        // telegram} and {gmail}.
        var current = targets.first().third.toMutableSet()
        targets.zipWithNext().forEach { (first, second) ->
            val between = normalized.substring(first.second, second.first)
            if (Regex("\\b(?:or|either)\\b").containsMatchIn(between)) {
                current.addAll(second.third)
            } else {
                groups += current
                current = second.third.toMutableSet()
            }
        }
        // Flushes the group still open after the last pair. A single mention yields a single group
        // here.
        groups += current
        return groups.map { it.toSet() }
    }

    fun requiresAutonomousAgent(text: String): Boolean = autonomyDecision(text).required

    /**
     * The checks run in priority order: blank, negated, explicit agent command, teaching without a
     * do-it-for-me override, and then the heuristic scoring. The first one that applies returns.
     */
    fun autonomyDecision(text: String): AutonomyDecision {
        val normalized = text.normalize()
        if (normalized.isBlank()) {
            return AutonomyDecision(required = false, reason = "blank")
        }
        // Computed early but only read after the negation and explicit checks have had a chance to
        // return.
        val teaching = teachingPattern.containsMatchIn(normalized)
        if (negativeAgentCommand.containsMatchIn(normalized)) {
            return AutonomyDecision(required = false, reason = "negated")
        }
        if (explicitAgentCommand.containsMatchIn(normalized)) {
            return AutonomyDecision(required = true, reason = "explicit_agent")
        }
        if (teaching && !strongExecutionOverride.containsMatchIn(normalized)) {
            return AutonomyDecision(required = false, reason = "teaching")
        }

        val hasWriteIntent = writePattern.containsMatchIn(normalized)
        // Counts groups, not apps, so alternatives joined by "or" count as one app.
        val appCount = requiredAppPackageGroups(normalized).size
        // Repeated verbs count once. "Open it, then open it again" has a single distinct action,
        // so it is not compound.
        val distinctActionCount = actionPattern.findAll(normalized)
            .map { it.value }
            .distinct()
            .count()
        // For example, "open spotify, play my playlist" has a comma plus "open" and "play", so it
        // is compound.
        val compound = compoundMarker.containsMatchIn(normalized) && distinctActionCount >= 2
        val executionPhrase = executionRequestPattern.containsMatchIn(normalized) ||
            imperativeWritePattern.containsMatchIn(normalized)

        // The first matching branch decides the reason. "Text mom on whatsapp and telegram"
        // returns multi_app even though it also shows write intent.
        val reason = when {
            appCount >= 2 -> "multi_app"
            compound -> "compound_actions"
            hasWriteIntent && (appCount >= 1 || executionPhrase) -> "write_execution"
            else -> "conversation"
        }
        // Only the conversation reason leaves required false, for the heuristic branch.
        return AutonomyDecision(required = reason != "conversation", reason = reason)
    }

    data class AutonomyDecision(val required: Boolean, val reason: String)

    /**
     * Any reason that needs the agent, including explicit_agent, makes this false even when only
     * read words appear.
     */
    fun isReadOnly(text: String): Boolean = hasReadIntent(text) && !hasWriteIntent(text) && !requiresAutonomousAgent(text)

    /**
     * The patterns are written for this form: lowercase, straight apostrophes, dashes turned into
     * spaces, and single spaces. A curly "don’t" must become "don't" for the negation patterns to
     * match. Normalizing text that is already normalized leaves it unchanged, so functions can
     * pass normalized text to one another.
     */
    private fun String.normalize(): String =
        lowercase()
            .replace('’', '\'')
            .replace(Regex("[\\u2010-\\u2015]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
}
