package futures

/** Told how a future ended. */
interface ResultCallback<T> {
    fun onSuccess(value: T)

    fun onFailure(throwable: Throwable)
}
