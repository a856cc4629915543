/*
 * Counts visits and page views for one interaction and stores them on the visitor's profile. init
 * must run first, because it sets the client, the context and the history key that the other
 * methods read. Each onLoad reads the property names and limits from the parameters, then records
 * exactly one page view. To do that it loads a JSON VisitHistory, decides whether a new session
 * began, updates the counters and any configured profile properties, and saves the history back.
 * State carries over between loads only through that stored profile value.
 */
package com.elrifen.plugin

import com.elrifen.ElriFenClient
import com.elrifen.InteractionContext
import com.elrifen.Plugin
import com.elrifen.impl.configuration.Logger
import com.elrifen.impl.util.NumberUtil
import com.elrifen.plugin.events.ElriFenEventManager
import com.elrifen.plugin.events.ElriFenEventManagerImpl
import com.google.gson.Gson
import java.util.Calendar
import java.util.Date

class VisitListener() : Plugin {
    private lateinit var elriFenClient : ElriFenClient
    private lateinit var interactionContext : InteractionContext
    private val logger = Logger.getInstance("VISIT_LISTENER")

    /**
     * Each property name stays empty when its parameter is absent, and every write to an empty
     * name is skipped, so each output is opt-in.
     */
    private lateinit var visitsProperty: String
    private lateinit var nrVisitsProperty: String
    private lateinit var totalVisitsProperty: String
    private lateinit var lastVisitDateProperty: String
    private lateinit var firstVisitDateProperty: String
    private lateinit var startSessionProperty: String
    private lateinit var nrPageViewsProperty: String
    private lateinit var sessionPageViewsProperty: String
    private lateinit var averageVisitTimeProperty: String
    private lateinit var totalVisitTimeProperty: String
    private lateinit var visitHistoryProperty: String
    /**
     * A page view that comes more than this many minutes after the previous one starts a new
     * visit.
     */
    private val sessionTimeoutMinutes = 30
    /**
     * Caps how many timestamps are kept in visitsProperty; the nr_visits parameter can override
     * it.
     */
    private var maxVisits = 100
    private var visitWindowDays = 30
    private var directVisitsOnly = false

    // Visit history data structure
    data class VisitHistory(
        // Total number of visits
        var visits: Int = 0,
        // Timestamp of the start of the current session
        var sessionStart: Long = 0,

        var firstVisit: Long = 0,

        var lastVisit: Long = 0,

        // Total number of minutes spent during visits
        var totalVisitTime: Double = 0.0,
        // Total number of page views
        var pageViews: Int = 0,
        var sessionPageViews: Int = 0
    )

    /**
     * The history key includes the interaction id, so each interaction keeps its own separate
     * history on the same profile.
     */
    override fun init(client: ElriFenClient, interactionContext: InteractionContext) {
        this.elriFenClient = client
        this.interactionContext = interactionContext

        // Property name for the stored visit history, based on interaction ID
        this.visitHistoryProperty = "_vl_${this.interactionContext.interactionId}"

        // Initialize the event manager for this client
        ElriFenEventManager.getInstance(client)
    }

    /**
     * The cast throws ClassCastException if the manager instance is of another type; handlers are
     * cleared only for this interaction id.
     */
    override fun onDestroy() {
        val eventManager = ElriFenEventManager.getInstance() as ElriFenEventManagerImpl
        eventManager.clearEventHandlers(interactionContext.interactionId)
    }

    override fun onLoad() {
        val visitsParamKey = "visits_property"
        val nrVisitsParamKey = "nr_visits"
        val nrDaysParamKey = "nr_days"
        val nrVisitsPropertyParamKey = "nr_visits_property"
        val totalVisitsPropertyParamKey = "total_visits_property"
        val startSessionPropertyParamKey = "start_session_property"
        val nrPageViewsPropertyParamKey = "nr_page_views_property"
        val sessionPageViewsPropertyParamKey = "session_page_views_property"
        val firstVisitDatePropertyParamKey = "first_visit_date_property"
        val lastVisitDatePropertyParamKey = "last_visit_date_property"
        val averageVisitTimePropertyParamKey = "average_visit_time_property"
        val totalVisitTimePropertyParamKey = "total_visit_time_property"
        val directVisitsOnlyParamKey = "directVisitsOnly"

        // A missing parameter yields an empty name, which turns off writing the list of visit
        // timestamps.
        visitsProperty = interactionContext.parameters.get(visitsParamKey)?.get(0) ?: ""

        // Parse max number of visits to store
        if (interactionContext.parameters.get(nrVisitsParamKey) != null && !NumberUtil.isNaN(interactionContext.parameters.get(nrVisitsParamKey)?.get(0))) {
            // The default of 100 is used when the first element is null or is not a whole
            // number.
            maxVisits = interactionContext.parameters.get(nrVisitsParamKey)?.get(0)?.toIntOrNull() ?: 100
        }

        // Parse visit window days parameter
        if (interactionContext.parameters.get(nrDaysParamKey) != null &&
            !NumberUtil.isNaN(interactionContext.parameters.get(nrDaysParamKey)?.get(0))) {
            // A value that passes the NumberUtil check but is not a whole number, such as 7.5,
            // falls back to 30.
            visitWindowDays = interactionContext.parameters.get(nrDaysParamKey)?.get(0)?.toIntOrNull() ?: 30
        }

        nrVisitsProperty = interactionContext.parameters.get(nrVisitsPropertyParamKey)?.get(0) ?: ""
        totalVisitsProperty = interactionContext.parameters.get(totalVisitsPropertyParamKey)?.get(0) ?: ""
        startSessionProperty = interactionContext.parameters.get(startSessionPropertyParamKey)?.get(0) ?: ""
        nrPageViewsProperty = interactionContext.parameters.get(nrPageViewsPropertyParamKey)?.get(0) ?: ""
        sessionPageViewsProperty = interactionContext.parameters.get(sessionPageViewsPropertyParamKey)?.get(0) ?: ""
        firstVisitDateProperty = interactionContext.parameters.get(firstVisitDatePropertyParamKey)?.get(0) ?: ""
        lastVisitDateProperty = interactionContext.parameters.get(lastVisitDatePropertyParamKey)?.get(0) ?: ""
        averageVisitTimeProperty = interactionContext.parameters.get(averageVisitTimePropertyParamKey)?.get(0) ?: ""
        totalVisitTimeProperty = interactionContext.parameters.get(totalVisitTimePropertyParamKey)?.get(0) ?: ""
        // Only the text true, in any letter case, turns this on; any other value leaves it false.
        directVisitsOnly = interactionContext.parameters.get(directVisitsOnlyParamKey)?.get(0)?.toBoolean() ?: false
        // Called here, so recording depends on every field above already being set.
        recordPageView()
    }

    private fun recordPageView() {
        val now = Calendar.getInstance()

        // Load visit history from profile
        val visitsHistory = loadVisitHistory()

        // Check if this is a new visit (based on session timeout)
        val isNewVisit = if (visitsHistory.lastVisit > 0) {
            // With a last view at 10:00 the timeout is 10:30; a view at 10:31 is a new visit, but
            // one at exactly 10:30 is not, because after is strict.
            val lastVisitTime = Date(visitsHistory.lastVisit)
            val sessionTimeout = Calendar.getInstance()
            sessionTimeout.time = lastVisitTime
            sessionTimeout.add(Calendar.MINUTE, sessionTimeoutMinutes)
            now.after(sessionTimeout) // Current time is after session timeout
        } else {
            true // First visit
        }

        // A skipped visit returns before anything is saved, so lastVisit stays old and the next
        // view is checked as a new visit again.
        if (directVisitsOnly && isNewVisit) {
            val referrerUrl = elriFenClient.getProfileValue("referrerUrl")
            if (referrerUrl!=null && referrerUrl.isNotEmpty()) {
                return // Skip visit tracking for indirect visits
            }
        }

        if (isNewVisit) {
            handleNewVisit(visitsHistory, now)
        } else {
            updateExistingVisit(visitsHistory, now)
        }

        // Update page view count
        visitsHistory.pageViews++

        // Update individual properties
        if (nrPageViewsProperty.isNotEmpty()) {
            elriFenClient.setProfileValue(nrPageViewsProperty, visitsHistory.pageViews.toString())
        }

        // firstVisit is zero only before the first recorded view, so this sets it once.
        if (visitsHistory.firstVisit == 0L) {
            visitsHistory.firstVisit = now.timeInMillis
            if (firstVisitDateProperty.isNotEmpty()) {
                elriFenClient.setProfileValue(firstVisitDateProperty, visitsHistory.firstVisit.toString())
            }
        }
        // lastVisit is updated only after the handlers, because updateExistingVisit measures
        // elapsed time from the previous value.
        visitsHistory.lastVisit = now.timeInMillis
        if (lastVisitDateProperty.isNotEmpty()) {
            elriFenClient.setProfileValue(lastVisitDateProperty, visitsHistory.lastVisit.toString())
        }

        // Saving comes last, so the stored history includes every change above.
        saveVisitHistory(visitsHistory)
    }

    private fun updateExistingVisit(visitsHistory: VisitHistory, now: Calendar) {
        visitsHistory.sessionPageViews++
        if (sessionPageViewsProperty.isNotEmpty()) {
            elriFenClient.setProfileValue(sessionPageViewsProperty, visitsHistory.sessionPageViews.toString())
        }

        // Add time since last visit to total visit time
        val nowMillis = now.timeInMillis
        // Integer division truncates: a 150 second gap adds 2 minutes, and any gap under 60
        // seconds adds 0.
        val minutesSincePreviousPageView = (nowMillis - visitsHistory.lastVisit) / 1000 / 60

        // Update total and, if needed, the average visit time
        visitsHistory.totalVisitTime += minutesSincePreviousPageView
        if (totalVisitTimeProperty.isNotEmpty()) {
            // Math.round on a Double returns a Long, so the property holds whole minutes.
            elriFenClient.setProfileValue(totalVisitTimeProperty, Math.round(visitsHistory.totalVisitTime).toString())
        }
        if (averageVisitTimeProperty.isNotEmpty()) {
            // visits is at least 1 whenever lastVisit was set by this code. For example, 45 total
            // minutes over 2 visits is 22.5, which rounds to 23.
            val averageVisitTime = visitsHistory.totalVisitTime / visitsHistory.visits
            elriFenClient.setProfileValue(averageVisitTimeProperty, Math.round(averageVisitTime).toString())
        }
    }

    /**
     * Starts a new session. It increments the visit count, resets session data and, if configured,
     * maintains the capped list of visit timestamps and the count of visits within the window.
     */
    private fun handleNewVisit(visitsHistory: VisitHistory, now: Calendar) {
        // Update visit counters
        visitsHistory.visits++
        visitsHistory.sessionStart = now.timeInMillis
        // The count is set to 1 because the current view is the first one of the session.
        visitsHistory.sessionPageViews = 1

        // Update individual properties
        if (startSessionProperty.isNotEmpty()) {
            elriFenClient.setProfileValue(startSessionProperty, visitsHistory.sessionStart.toString())
        }
        if (sessionPageViewsProperty.isNotEmpty()) {
            elriFenClient.setProfileValue(sessionPageViewsProperty, visitsHistory.sessionPageViews.toString())
        }
        if (totalVisitsProperty.isNotEmpty()) {
            elriFenClient.setProfileValue(totalVisitsProperty, visitsHistory.visits.toString())
        }

        // Format current time as string for visits property
        if (visitsProperty.isNotEmpty()) {
            val currentVisitTimeStr = now.timeInMillis.toString()
            // The new timestamp goes first in a local copy. If the copy fits within maxVisits,
            // only the new value is appended to the profile. Otherwise the whole list is
            // rewritten.
            var visitTimestamps = elriFenClient.getProfileValues(visitsProperty).toMutableList()
            visitTimestamps.add(0, currentVisitTimeStr)
            if (visitTimestamps.size <= maxVisits) {
                elriFenClient.addProfileValue(visitsProperty, currentVisitTimeStr)
            } else {
                // Sorts newest first, then keeps maxVisits entries. With 100 stored and a cap of
                // 100, the copy holds 101, so the oldest is dropped. Every stored value must parse
                // as a Long.
                if(visitTimestamps.size > 1) visitTimestamps.sortByDescending { it.toLong() }
                val limitedVisits = visitTimestamps.slice(0 until minOf(maxVisits, visitTimestamps.size))
                visitTimestamps = limitedVisits.toMutableList()
                elriFenClient.setProfileValues(visitsProperty, visitTimestamps)
            }

            // Count visits in the defined window
            if (nrVisitsProperty.isNotEmpty()) {
                // Calculate the timestamp X days ago
                val cutoffTime = Calendar.getInstance().apply {
                    // Subtracting calendar days rather than a fixed number of milliseconds means
                    // the window can differ from days times 24 hours across a daylight saving
                    // change.
                    timeInMillis = now.timeInMillis
                    add(Calendar.DAY_OF_MONTH, -visitWindowDays)
                }.timeInMillis

                val windowMillis = now.timeInMillis - cutoffTime

                // Filter visits that are within the window
                val recentVisitCount = visitTimestamps.filter { visitTimeStr ->
                    val visitTime = visitTimeStr.toLong()
                    (now.timeInMillis - visitTime) < windowMillis
                }.size

                elriFenClient.setProfileValue(nrVisitsProperty, recentVisitCount.toString())
            }
        }
    }

    /**
     * A missing or empty stored value gives a history of all zeros, so the first view is treated
     * as a new visit.
     */
    private fun loadVisitHistory(): VisitHistory {
        val historyJson = elriFenClient.getProfileValue(visitHistoryProperty)
        return if (!historyJson.isNullOrEmpty()) {
            Gson().fromJson(historyJson, VisitHistory::class.java)
        } else {
            VisitHistory()
        }
    }

    /**
     * Overwrites the whole stored JSON with the current state of every field.
     */
    private fun saveVisitHistory(visitHistory: VisitHistory) {
        val historyJson = Gson().toJson(visitHistory)
        elriFenClient.setProfileValue(visitHistoryProperty, historyJson)
    }
}
