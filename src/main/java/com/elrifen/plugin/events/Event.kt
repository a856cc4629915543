package com.elrifen.plugin.events

/**
 * Something published on the [ElriFenEventManager]; handlers subscribe by the event's class name.
 */
interface Event
