/*
 * Holds a JSON-mapped retail record: identifier, version, name, images, contact details, address
 * parts and coordinates. The static helpers hand lists to JsonReflector, either wrapped under the
 * key "retails" or as a bare JSON array. Equality and hashing use only the identifier.
 * getCompletedAddress joins the non-empty address parts into a single line. The isLoaded flag is
 * the only field without a JsonField annotation.
 */
package com.nornera.android.location.models;

import android.text.TextUtils;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.serialization.json.JsonReflector;
import com.nornera.android.core.serialization.json.JsonableModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Retail extends JsonableModel {

    private static final long serialVersionUID = 2342105754399677354L;

    @JsonField(key="id")
    private String identifier;

    @JsonField(key="version")
    private long version;

    @JsonField(key="name")
    private String name;

    @JsonField(key="img_thumb_url")
    private String thumbnailUrl;

    @JsonField(key="img_url")
    private String imageUrl;

    @JsonField(key="desc")
    private String description;

    @JsonField(key="website")
    private String website;

    @JsonField(key="phone")
    private String phone;

    /**
     * Read from the JSON key "store_count".
     */
    @JsonField(key="store_count")
    private int areasAmount;

    @JsonField(key="street")
    private String street;

    @JsonField(key="number")
    private String number;

    @JsonField(key="city")
    private String city;

    @JsonField(key="state")
    private String state;

    @JsonField(key="country")
    private String country;

    /**
     * Primitive doubles, so the coordinates read 0.0 rather than null when never set.
     */
    @JsonField(key="lat")
    private double lat;

    @JsonField(key="lng")
    private double lng;

    @JsonField(key="neighbourhood")
    private String neighbourhood;

    /**
     * A local flag set through setLoaded.
     */
    private boolean isLoaded;

    public Retail() {
        super();
    }

    /**
     * Fields are assigned through the setters; anything not passed keeps its default.
     */
    public Retail(String identifier, long version, String name) {
        super();
        setId(identifier);
        setVersion(version);
        setName(name);
    }

    public Retail(String id, String name, String street, String city, String state) {
        super();
        setId(id);
        setName(name);
        setCity(city);
        setStreet(street);
        setState(state);
    }

    /**
     * Fills the fields through the inherited parseFromJSON, which can throw
     * InvalidMappingException.
     */
    public Retail(JSONObject jsonObject) throws InvalidMappingException {
        parseFromJSON(jsonObject);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so missing parts are skipped. The separator is
     * written only once something precedes it, so a missing first part leaves no leading
     * separator.
     */
    private void appendAddressComponent(StringBuffer completeAddress, String separator, String component) {
        if (!TextUtils.isEmpty(component)) {
            if (completeAddress.length() > 0) {
                completeAddress.append(separator);
            }

            completeAddress.append(component);
        }
    }

    /**
     * Protected factory returning an empty instance.
     */
    protected static Retail getInstance() {
        return new Retail();
    }

    /**
     * Reads the array stored under "retails"; the raw List cast adapts the reflector's result to
     * List<Retail>.
     */
    public static List<Retail> parseListFromJSON(JSONObject jsonObject) throws InvalidMappingException {
        return (List) JsonReflector.parseCollectionFromJSON(jsonObject, Retail.class,
                "retails", new ArrayList<Retail>());
    }

    /**
     * Works on a bare array with no wrapping key.
     */
    public static List<Retail> parseListFromJSONArray(JSONArray jsonArray) throws InvalidMappingException {
        return (List) JsonReflector.parseCollectionFromJSONArray(jsonArray, Retail.class, new ArrayList<Retail>());
    }

    public static JSONObject parseListToJSON(List<Retail> stores) throws InvalidMappingException {
        return JsonReflector.parseCollectionToJSON(stores, "retails");
    }

    public static JSONArray parseListToJSONArray(List<Retail> stores) throws InvalidMappingException {
        return JsonReflector.parseCollectionToJSONArray(stores);
    }

    /**
     * Compares identifiers only; two records with null identifiers are equal.
     */
    @Override
    public boolean equals(Object object) {
        boolean equal = true;
        if (this == object) {
            return true;
        } else if (object == null) {
            return false;
        } else if (getClass() != object.getClass()) {
            return false;
        } else {
            Retail store = (Retail) object;
            if (identifier == null) {
                if (store.identifier != null) {
                    equal = false;
                }

            } else if (!identifier.equals(store.identifier)) {
                equal = false;
            }

            return equal;
        }
    }

    public int getAreasAmount() {
        return this.areasAmount;
    }

    public String getCity() {
        return this.city;
    }

    /**
     * Street comes first, then the parts joined by ", ", with " - " before the country. Street
     * "Main St", number "", city "Springfield", state "IL" and country "US" give "Main St,
     * Springfield, IL - US". If every part is empty, the result is "".
     */
    public String getCompletedAddress() {
        StringBuffer completeAddress = new StringBuffer();
        appendAddressComponent(completeAddress, "", street);
        appendAddressComponent(completeAddress, ", ", number);
        appendAddressComponent(completeAddress, ", ", neighbourhood);
        appendAddressComponent(completeAddress, ", ", city);
        appendAddressComponent(completeAddress, ", ", state);
        appendAddressComponent(completeAddress, " - ", country);

        return completeAddress.toString();
    }

    public String getCountry() {
        return this.country;
    }

    public String getDescription() {
        return this.description;
    }

    public String getId() {
        return this.identifier;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public double getLatitude() {
        return this.lat;
    }

    public double getLongitude() {
        return this.lng;
    }

    public String getName() {
        return this.name;
    }

    public String getNeighbourhood() {
        return this.neighbourhood;
    }

    public String getNumber() {
        return this.number;
    }

    public String getPhone() {
        return this.phone;
    }

    public String getState() {
        return this.state;
    }

    public String getStreet() {
        return this.street;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public long getVersion() {
        return this.version;
    }

    public String getWebsite() {
        return this.website;
    }

    /**
     * Gives 31 plus the identifier's hash, or 31 when it is null, which matches equals.
     */
    @Override
    public int hashCode() {
        int column = 31;

        if (identifier != null) {
            column += identifier.hashCode();
        }

        return column;
    }

    public boolean isLoaded() {
        return this.isLoaded;
    }

    public void setAreasAmount(int areasAmount) {
        this.areasAmount = areasAmount;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String identifier) {
        this.identifier = identifier;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLatitude(double lat) {
        this.lat = lat;
    }

    public void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    public void setLongitude(double lng) {
        this.lng = lng;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeighbourhood(String neighbourhood) {
        this.neighbourhood = neighbourhood;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public String toString() {
        // Produces "id:name"; missing values print as "null".
        return identifier + ":" + getName();
    }

}
