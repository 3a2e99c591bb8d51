package events

/** When a player event happened. */
class EventStamp
