package encoders

/** A field's [name] and its [properties] by annotation class. */
class FieldSpec(val name: String?, val properties: Map<*, *>)
