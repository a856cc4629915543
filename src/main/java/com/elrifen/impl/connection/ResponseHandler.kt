/*
 * Turns server responses into client-side state. The interactions handler sets the client's
 * segments and builds one plugin per interaction whose plugin class is found. The profile handler
 * stores the domain group and zone id, then passes the profile id to handleProfileId. The
 * properties handler copies each returned property into the cache. handleProfileId stores a new
 * profile id per host and domain group and returns true only when the id changed and reads back
 * equal, which the commit log flush uses to decide on a profile reload.
 */
package com.elrifen.impl.connection

import android.app.Activity

import com.elrifen.Plugin
import com.elrifen.impl.ElriFenClientImpl
import com.elrifen.impl.CacheImpl
import com.elrifen.impl.Interaction
import com.elrifen.impl.InteractionContextImpl
import com.elrifen.impl.InteractionRetriever
import com.elrifen.impl.PluginManager
import com.elrifen.impl.ProfileIdManager
import com.elrifen.impl.configuration.Logger

internal object ResponseHandler {
    private val logger = Logger.getInstance("BC_CLIENT")

    fun handleGetInteractionsResponse(
        response: ElriFenResponse?,
        elriFenClient: ElriFenClientImpl,
        pluginManager: PluginManager,
        activity: Activity?,
        callback: InteractionRetriever?
    ) {
        // A null response ends here without calling the callback, so the retriever hears nothing
        // at all for this request.
        if (response == null) {
            return
        }

        // Step 1: Parse related connections and segments
        val relatedConnections = response.connections
        // Segments are stored on the client before the loop below, so they are already in place
        // when each plugin's init runs.
        elriFenClient.segments = response.segments

        // Step 2: Get the interactions
        val interactions: List<Interaction> = response.interactions

        // Step 3: Plugin related logic
        val pluginList = mutableListOf<Plugin>()
        for (interaction in interactions) {
            // Get the plugin based on the plugin class name
            val pluginClass = pluginManager.getPlugin(interaction.pluginClass)
            // An interaction whose plugin class is not registered is logged and skipped; it adds
            // no entry to the list given to the callback.
            if (pluginClass == null) {
                logger.error(
                    "pluginClass '" + interaction.pluginClass + "' not found for type id: " + interaction.interactionTypeId + " and id:" + interaction.id
                )
                continue
            }

            // Create the interaction context for the received interaction from ElriFen
            val interactionContext = InteractionContextImpl(
                interaction,
                relatedConnections.toList(),
                activity,
                elriFenClient.locale
            )

            // A plugin enters the list only after both the no-argument constructor and init
            // return; a failure in either drops just that interaction, and the loop continues with
            // the next.
            try {
                // Initiate a plugin
                val pluginInstance = pluginClass.getDeclaredConstructor().newInstance()
                pluginInstance.init(elriFenClient, interactionContext)
                pluginList.add(pluginInstance)
            } catch (e: Exception) {
                logger.error(
                    "Unable to create plugin instance '" + interaction.interactionTypeId + "':" + e, e
                )
            }
        }

        // The callback gets only the plugins that were created, which is an empty list when every
        // interaction was skipped; it is reached on every non-null response.
        logger.info("Number of related connections: " + relatedConnections.size)

        // Step 4: Pass the created plugins to the callback
        callback?.onInteractionRetrieveSuccess(pluginList)
    }

    fun handleGetProfileResponse(
        response: ElriFenResponse?,
        connector: Connector,
        hostName: String,
        profileIdManager: ProfileIdManager,
        cache: CacheImpl
    ): Boolean {
        if (response == null) {
            return false
        }

        val singleMap = response.singleMap
        // Without a result map holding domainGroupId, the method returns false before touching the
        // cache or the connector.
        val result = response.nestedMap["result"] ?: return false
        val domainGroup = result.get("domainGroupId")
        if (domainGroup == null) return false

        // Domain group and zone id are stored even when the profile id turns out to be missing
        // below, so a false return does not mean nothing was updated.
        cache.setDomainGroup(domainGroup)
        connector.setZoneId(singleMap.get("zoneId"))
        val profileId = singleMap.get("profileId")

        if (profileId.isNullOrEmpty()) return false
        return handleProfileId(profileId, domainGroup, hostName, profileIdManager)
    }

    /**
     * Synchronized on the ResponseHandler object, so two property responses cannot write into the
     * cache through this method at the same time.
     */
    @Synchronized
    fun handleGetPropertiesResponse(
        response: ElriFenResponse?,
        cache: CacheImpl
    ) {
        if (response == null) {
            return
        }

        val directPropertiesMap = response.properties

        // Update the cache with retrieved properties
        for ((key, value) in directPropertiesMap) {
            // Only keys present in the response are written; this loop removes none.
            cache.setProperties(key, value)
        }

        logger.info("Updated properties: " + directPropertiesMap.keys)
    }

    fun handleProfileId(
        profileId: String?,
        domainGroupId: String,
        hostName: String,
        profileIdManager: ProfileIdManager
    ): Boolean {
        // An empty host name is rejected too, since the profile id is stored per host and domain
        // group.
        if (profileId == null || profileId.isEmpty() || hostName.isEmpty()) {
            return false
        }

        val currentProfileId = profileIdManager.getProfileId(hostName, domainGroupId)
        logger.info("profileId: '$profileId' currentProfileId: '$currentProfileId'")

        // An unchanged id returns false, so the caller does not reload the profile.
        if (profileId == currentProfileId) {
            return false
        }

        profileIdManager.setProfileId(profileId, hostName, domainGroupId)

        // The value is read back after storing, and true is returned only when it matches. For
        // example, current 'A', response 'B' and read-back 'B' gives true, while a read-back that
        // differs is logged and gives false.
        val newCurrentProfileId = profileIdManager.getProfileId(hostName, domainGroupId)
        if (profileId == newCurrentProfileId) {
            logger.info("ProfileId changed to'$profileId' and is successfully stored, start reloading the properties.")
            return true
        } else {
            logger.error("Set cookie failed: $profileId != $newCurrentProfileId")
        }

        return false
    }
}
