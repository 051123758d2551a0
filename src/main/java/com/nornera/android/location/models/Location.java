package com.nornera.android.location.models;

import android.graphics.PointF;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.serialization.json.JsonReflector;
import com.nornera.android.core.serialization.json.JsonableModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A class that represents a location. It can be both outdoor and indoor.
 */
public class Location extends JsonableModel {

    private static final long serialVersionUID = -552705204095270197L;

    @JsonField(key = "x")
    private Float x;

    @JsonField(key = "y")
    private Float y;

    /**
     * The floor is read from the "z" key.
     */
    @JsonField(key = "z")
    private Integer floor;

    @JsonField(key = "retail_id")
    private String retailId;

    @JsonField(key = "lat")
    private Double latitude;

    @JsonField(key = "lng")
    private Double longitude;

    @JsonField(key = "ang")
    private Float angle;

    @JsonField(key = "precision")
    private Double precision;

    @JsonField(key = "address")
    private SerializableAddress address;

    /**
     * Primitive longs, so an absent timestamp reads back as 0 rather than null.
     */
    @JsonField(key = "in_ts")
    private long indoorTimestamp;

    @JsonField(key = "out_ts")
    private long outdoorTimestamp;

    public Location() {
    }

    public Location(Float x, Float y,
                     Integer floor, Float angle, Double precision, String retailId,
                     Double latitude, Double longitude, SerializableAddress address,
                     long indoorTimestamp, long outdoorTimestamp) {

        this.x = x;
        this.y = y;
        this.floor = floor;
        this.angle = angle;
        this.precision = precision;
        this.retailId = retailId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.indoorTimestamp = indoorTimestamp;
        this.outdoorTimestamp = outdoorTimestamp;
    }

    /**
     * Reads the list stored under the "locations" key. parseListToJSON writes the same key, so the
     * two calls round-trip.
     */
    public static List<Location> parseListFromJSON(JSONObject jsonObject) throws InvalidMappingException {
        return (List) JsonReflector.parseCollectionFromJSON(jsonObject, Location.class,
                "locations", new ArrayList<Location>());
    }

    public static JSONObject parseListToJSON(List<Location> locations) throws InvalidMappingException {
        return JsonReflector.parseCollectionToJSON(locations, "locations");
    }

    /**
     * Planar distance in indoor x/y units, ignoring floor. Throws if either location lacks x or y.
     * For example, (0,0) to (3,4) gives 5.
     */
    public double distanceTo(Location destination) {
        float dx = destination.x - this.x;
        float dy = destination.y - this.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the {@link SerializableAddress} of the {@link Location}.
     * 
     * @return a {@link SerializableAddress} with the address of the {@link Location}.
     */
    public SerializableAddress getAddress() {
        return address;
    }

    /**
     * The angle the device has been pointing at the moment the location was created (in radians).
     */
    public Float getAngle() {
        return angle;
    }

    /**
     * The floor of the location
     */
    public Integer getFloor() {
        return floor;
    }

    /**
     * The timestamp of the last time it tracked an indoor location.
     */
    public long getIndoorTimestamp() {
        return indoorTimestamp;
    }

    /**
     * Returns the value of the location latitude. Might return null if it
     * is not available.
     * 
     * @return the location latitude or null if not available.
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * Returns the value of the location longitude. Might return null if it
     * is not available.
     * 
     * @return the location longitude or null if not available.
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * The timestamp of the last time it tracked an outdoor location.
     */
    public long getOutdoorTimestamp() {
        return outdoorTimestamp;
    }

    /**
     * Throws on unboxing when x or y is null, for example for outdoor-only locations.
     */
    public PointF getPoint() {
        return new PointF(x, y);
    }

    /**
     * The precision for this location. This means
     * that the true location of the individual could be
     * in a radius of this location.
     */
    public Double getPrecision() {
        return precision;
    }

    public String getRetailId() {
        return retailId;
    }

    /**
     * Return the indoor position X, if any. Might return null if no
     * indoor location is available.
     * 
     * @return indoor location position X or null.
     */
    public Float getX() {
        return x;
    }

    /**
     * Return the indoor position Y, if any. Might return null if no
     * indoor location is available.
     * 
     * @return indoor location position Y or null.
     */
    public Float getY() {
        return y;
    }

    /**
     * Indoor means x, y, floor and retail id are all present; any one missing makes the location
     * outdoor-only.
     */
    public boolean hasIndoorLocation() {
        return x != null && y != null && floor != null && retailId != null;
    }

    @Override
    public String toString() {
        return "Location{" +
                "x=" + x +
                ", y=" + y +
                ", floor=" + floor +
                ", angle=" + angle +
                ", precision=" + precision +
                ", retailId='" + retailId + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", address=" + address +
                ", indoorTimestamp=" + indoorTimestamp +
                ", outdoorTimestamp=" + outdoorTimestamp +
                '}';
    }

    /**
     * Unset boxed fields stay null and unset timestamps stay 0. Setters can be called in any
     * order, and build() may be called repeatedly.
     */
    public static class Builder {

        private Float x;
        private Float y;
        private Integer floor;
        private Float angle;
        private Double precision;
        private String retailId;
        private Double latitude;
        private Double longitude;
        private SerializableAddress address;
        private long indoorTimestamp;
        private long outdoorTimestamp;

        public Builder indoorTimestamp(long indoorTimestamp) {
            this.indoorTimestamp = indoorTimestamp;
            return this;
        }

        public Builder address(SerializableAddress address) {
            this.address = address;
            return this;
        }

        public Builder precision(Double precision) {
            this.precision = precision;
            return this;
        }

        public Builder x(Float x) {
            this.x = x;
            return this;
        }

        public Builder floor(Integer floor) {
            this.floor = floor;
            return this;
        }

        public Builder retailId(String retailId) {
            this.retailId = retailId;
            return this;
        }

        public Location build() {
            return new Location(x, y, floor, angle, precision, retailId,
                    latitude, longitude, address, indoorTimestamp, outdoorTimestamp);
        }

        public Builder outdoorTimestamp(long outdoorTimestamp) {
            this.outdoorTimestamp = outdoorTimestamp;
            return this;
        }

        public Builder latitude(Double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder y(Float y) {
            this.y = y;
            return this;
        }

        public Builder longitude(Double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder angle(Float angle) {
            this.angle = angle;
            return this;
        }

    }
}
