package provide

import di.InstanceProvider

/** A source of a value: an instance provider. */
typealias ValueSource<T> = InstanceProvider<T>
