package weather

/** The weather a landscape shows: the wind, in m/s, positive when it blows to the right. */
class WeatherModel {
    var wind = 0f
}
