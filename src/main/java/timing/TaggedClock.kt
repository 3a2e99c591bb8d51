package timing

/** A clock, chosen by [tag]. */
class TaggedClock(val tag: Int)
