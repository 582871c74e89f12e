/*
 * Holds location data read from XML. Latitude, longitude, distance rank and distance are all
 * optional and kept as unparsed strings, so any conversion to numbers is left to callers. The
 * @Order list fixes the element order used when writing.
 */
package com.ralrolor.eprint.ppl.client.data.service.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(strict = false)
@Order(elements =  {"latitude", "longitude", "distancerank", "distance"})
public class GeoLocation {
    @Element(required = false)
    private String latitude;
    @Element(required = false)
    private String longitude;
    @Element(required = false)
    private String distancerank;
    @Element(required = false)
    private String distance;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDistancerank() {
        return distancerank;
    }

    public void setDistancerank(String distancerank) {
        this.distancerank = distancerank;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
