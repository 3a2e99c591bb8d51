package format

object TargetNames {
    private val names = listOf(1 to "PREVIEW", 2 to "VIDEO_CAPTURE", 4 to "IMAGE_CAPTURE")

    /** The names of the use-case targets set in [targets], joined by '|'. */
    fun describe(targets: Int) = names.filter { targets and it.first != 0 }.joinToString("|") { it.second }
}
