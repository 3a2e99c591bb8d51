package scheduling

import clock.TimeSource
import provide.ValueSource
import timing.TaggedClock

/** Schedules work on [store] with the clocks, settings and settings source it was built from. */
class WorkScheduler(
    val clock: TaggedClock,
    val timeSource: TimeSource,
    val settings: Settings,
    val store: StoreHandle,
    val settingsSource: ValueSource<*>
)

/** The scheduler's settings. */
class Settings {
    companion object {
        val DEFAULT = Settings()
    }
}

/** The event store that work is scheduled on. */
class StoreHandle
