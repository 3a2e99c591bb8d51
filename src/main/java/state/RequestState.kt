package state

/** A request: whether it is [active], and what it carries. */
class RequestState(var active: Boolean, var payload: Any?)
