package sky

import weather.WeatherModel

/** What a [Sky] shows: the landscape's weather. */
class SkyModel(val weatherModel: WeatherModel)
