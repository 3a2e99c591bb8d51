package events

/** When a player event happened. */
class EventStamp(val realtimeMs: Long)
