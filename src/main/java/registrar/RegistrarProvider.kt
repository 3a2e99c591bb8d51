package registrar

/** Provides the component registrar of class [className]. */
class RegistrarProvider(val className: String, val tag: Int)
