/*
 * Shows the stations list for the selected place in a plain single-choice ListView, but only once
 * the place's cached record holds station info. onCreate resolves the place id and then either
 * opens at once or opens after a loader refresh. open builds the controller from the place's id
 * and coordinates, and binds the controller's stations to an adapter. It then starts the load. The
 * controller's callbacks redraw the rows and restore the checked row, and a click records the pick
 * both in the controller and in the location manager.
 */
package app.stationlist

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.geolocation.LocationCache
import app.geolocation.LocationInfoLoader
import screen.ScreenArguments
import yo.lib.mp.model.YoModel

/**
 * The station list screen: the weather stations near the selected place, [StationListController]'s
 * rows, the place's current station first and checked, each row with its station's weather once it
 * came. A pick becomes the place's station, whose weather then loads. A place whose record names no
 * station yet is first refreshed from the server ([LocationInfoLoader]), its current station coming
 * from there.
 */
class StationsListActivity : AppCompatActivity() {
    private lateinit var list: ListView
    private lateinit var placeId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        setContentView(list)
        val locationManager = YoModel.locationManager
        // checkNotNull throws if the selected location id resolves to no place, so this screen
        // needs a selected location to exist.
        placeId = checkNotNull(locationManager.resolveLocationId(locationManager.getLocationId()))
        // A record that already names a station skips the server refresh; return open() just
        // returns open's Unit.
        if (LocationCache.find(placeId).getStationInfo() != null) return open()
        val loader = LocationInfoLoader()
        // The loader can finish after the screen has closed; the isDestroyed test keeps open from
        // building views on a destroyed activity.
        loader.onFinish = { if (!isDestroyed) open() }
        loader.onValueChanged(placeId, "stations")
    }

    private fun open() {
        val position = LocationCache.find(placeId).requireCity().getEarthPosition()
        val controller = StationListController(ScreenArguments(Bundle().apply {
            putString("extraCityResolvedId", placeId)
            putDouble("extraLatitudeId", position.getLatitude().toDouble())
            putDouble("extraLongitudeId", position.getLongitude().toDouble())
        }))
        // getView reads each row from controller.stations by position, so notifyDataSetChanged
        // shows whatever the controller holds at that moment.
        val adapter = object : ArrayAdapter<StationItem>(this, android.R.layout.simple_list_item_single_choice, controller.stations) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val item = controller.stations[position]
                // Every row drawn asks the controller for its station's weather;
                // itemChangedCallback redraws the rows once weather arrives.
                controller.requestWeatherFor(item)
                val row = super.getView(position, convertView, parent) as TextView
                // Name and weather are joined by two spaces: a station "A" with weather "B" shows
                // "A  B", and without weather it shows just "A".
                row.text = listOfNotNull(item.name, item.weather?.weather).joinToString("  ")
                return row
            }
        }
        list.adapter = adapter
        // After a load, the first station marked selected gets checked; if none is marked, no row
        // is checked.
        controller.onLoadFinished = {
            adapter.notifyDataSetChanged()
            val selected = controller.stations.indexOfFirst { it.isSelected }
            if (selected != -1) list.setItemChecked(selected, true)
        }
        controller.itemChangedCallback = { adapter.notifyDataSetChanged() }
        list.setOnItemClickListener { _, _, index, _ ->
            val item = controller.stations[index]
            // The pick is stored in the controller first and then made the place's station in the
            // location manager, with its provider.
            controller.selectedStationId = item.id
            YoModel.locationManager.selectStation(placeId, item.stationInfo, item.provider)
        }
        // Started only after the callbacks are set, so a load that finishes at once still updates
        // the list.
        controller.loadStations()
    }
}
