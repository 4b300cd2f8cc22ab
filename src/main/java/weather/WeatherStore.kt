package weather

/** The weather a stage shows. */
class WeatherStore {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
