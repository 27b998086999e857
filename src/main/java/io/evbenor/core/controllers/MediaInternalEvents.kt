package io.evbenor.core.controllers

import io.evbenor.core.events.InternalEvents

/**
 * Empty marker class that gives media a distinct InternalEvents type.
 */
class MediaInternalEvents : InternalEvents
