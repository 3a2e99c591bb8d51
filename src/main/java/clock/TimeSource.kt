package clock

/** A time source, chosen by [tag]. */
class TimeSource(val tag: Int)
