/*
 * A mutable row model. The id, name and provider are fixed when the row is made, while the
 * station, selection and display fields can be changed later through setters. Only name, provider,
 * station, selection, outdated state and weather have getters.
 */
package app.stationlist;

import app.geolocation.StationInfo;

/**
 * A weather station's row: its name, the provider of its observations, its station, and what the
 * row shows of it (a summary, whether it is a local station, its distance, the age of its weather
 * and whether that is out of date, the weather), and whether it is the selected one.
 */
public class StationItem extends ListItem {
    private final String name;
    private final String provider;
    /**
     * May be null, because StationFactory builds rows whose JSON gave no station.
     */
    private StationInfo stationInfo;
    private boolean selected;
    private String summary;
    private boolean local;
    /**
     * NaN until setDistance is called. An unset distance compares unequal to every number, itself
     * included, so test it with Float.isNaN.
     */
    private float distance = Float.NaN;
    private String age;
    private boolean outdated;
    /**
     * Null until setWeather is called; the row makes no weather object of its own.
     */
    private GlThreadController weather;

    public StationItem(String id, String name, String provider, StationInfo stationInfo) {
        super(id);
        this.name = name;
        this.provider = provider;
        this.stationInfo = stationInfo;
    }

    public String getName() {
        return name;
    }

    public String getProvider() {
        return provider;
    }

    public StationInfo getStationInfo() {
        return stationInfo;
    }

    public void setStationInfo(StationInfo stationInfo) {
        this.stationInfo = stationInfo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public boolean isOutdated() {
        return outdated;
    }

    public void setOutdated(boolean outdated) {
        this.outdated = outdated;
    }

    public GlThreadController getWeather() {
        return weather;
    }

    public void setWeather(GlThreadController weather) {
        this.weather = weather;
    }

    @Override
    public String toString() {
        // Only the id and name appear: an id of 7 and the name Airport give StationItem(7,
        // Airport).
        return "StationItem(" + getId() + ", " + name + ")";
    }
}
