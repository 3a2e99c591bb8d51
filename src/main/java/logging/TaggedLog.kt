package logging

/** A log's tag. */
class TaggedLog(val tag: String)
