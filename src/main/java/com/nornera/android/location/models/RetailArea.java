/*
 * Holds a JSON-mapped area: its identifier, svg id, name, parent retail map id, categories,
 * version, and a rectangle given by position, size and angle that is read from the text_rect keys.
 * It can be filled from a JSONObject through the inherited parseFromJSON or built empty and set
 * field by field. Unlike Retail and Category, it does not override equals or hashCode, so two
 * instances are equal only when they are the same object.
 */
package com.nornera.android.location.models;

import com.nornera.android.core.exception.InvalidMappingException;
import com.nornera.android.core.serialization.json.JsonableModel;

import java.util.List;

import org.json.JSONObject;

public class RetailArea extends JsonableModel {

    private static final long serialVersionUID = -4713976452999546654L;

    @JsonField(key = "id")
    private String identifier;

    @JsonField(key = "svg_id")
    private String svgId;

    @JsonField(key = "name")
    private String name;

    @JsonField(key = "retail_map_id")
    private String retailMapId;

    /**
     * Null until set or parsed; the list is kept by reference.
     */
    @JsonField(key = "categories")
    private List<Category> categories;

    /**
     * The rectangle values are primitive floats, so they read 0 when absent.
     */
    @JsonField(key = "text_rect_x")
    private float textRectX;

    @JsonField(key = "text_rect_y")
    private float textRectY;

    @JsonField(key = "text_rect_width")
    private float textRectWidth;

    @JsonField(key = "text_rect_height")
    private float textRectHeight;

    @JsonField(key = "text_rect_angle")
    private float textRectAngle;

    @JsonField(key = "version")
    private long version;

    public RetailArea() {
        super();
    }

    /**
     * Parsing can throw InvalidMappingException when the mapping fails.
     */
    public RetailArea(JSONObject jsonObject) throws InvalidMappingException {
        parseFromJSON(jsonObject);
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this area.
     */
    public List<Category> getCategories() {
        return this.categories;
    }

    public String getId() {
        return this.identifier;
    }

    public String getName() {
        return this.name;
    }

    public String getRetailMapId() {
        return this.retailMapId;
    }

    public String getSvgId() {
        return this.svgId;
    }

    public float getTextRectAngle() {
        return this.textRectAngle;
    }

    public float getTextRectHeight() {
        return this.textRectHeight;
    }

    public float getTextRectWidth() {
        return this.textRectWidth;
    }

    public float getTextRectX() {
        return this.textRectX;
    }

    public float getTextRectY() {
        return this.textRectY;
    }

    public long getVersion() {
        return this.version;
    }

    /**
     * Stores the caller's list without copying; later changes to that list show through
     * getCategories.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public void setId(String identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetailMapId(String retailMapId) {
        this.retailMapId = retailMapId;
    }

    public void setSvgId(String svgId) {
        this.svgId = svgId;
    }

    /**
     * The angle is stored as given; nothing here converts or limits it.
     */
    public void setTextRectAngle(float textRectAngle) {
        this.textRectAngle = textRectAngle;
    }

    public void setTextRectHeight(float textRectHeight) {
        this.textRectHeight = textRectHeight;
    }

    public void setTextRectWidth(float textRectWidth) {
        this.textRectWidth = textRectWidth;
    }

    public void setTextRectX(float textRectX) {
        this.textRectX = textRectX;
    }

    public void setTextRectY(float textRectY) {
        this.textRectY = textRectY;
    }

    public void setVersion(long version) {
        this.version = version;
    }

}
