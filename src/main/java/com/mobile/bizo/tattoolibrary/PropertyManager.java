/*
 * Converts between a ";"-joined string of serialized EffectProperty entries and a list of property
 * objects. parseProperties reads each entry's key with EffectProperty.extractKey and picks a
 * subclass by prefix. Subclasses that read a value receive the full entry, while erase and both
 * flips carry no value and use no-arg constructors. Unknown keys are logged and skipped, so the
 * list can be shorter than the input. Entries keep their order, because serializeProperties writes
 * in list order and parseProperties appends to a LinkedList.
 */
package com.mobile.bizo.tattoolibrary;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Management of properties by providing factory methods and set storage that allows
 * to restore previous state of tattoo.
 * 
 */
public class PropertyManager
{
    /**
     * Key prefixes tested by parseProperties, in the order of its if-chain.
     */
    public static final String POSITION = "position";
    public static final String ERASE = "erase";
    public static final String TRANSPARENCY = "transparency";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String FLIP_HORIZONTAL = "flipHorizontal";
    public static final String FLIP_VERTICAL = "flipVertical";
    
    public static final String COLOR = "color";
    public static final String CONTRAST = "contrast";
    public static final String BRIGHTNESS = "brightness";
    public static final String BLUR = "blur";
    public static final String ADD = "add";
    
    public static final String PROPERTY_SEPARATOR = ";";
    
    public static LinkedList<EffectProperty> parseProperties(String savedInstance)
    {
        LinkedList<EffectProperty> set = new LinkedList<EffectProperty>();
        // Splitting "" gives [""], which extractKey would reject, so the length check below makes
        // empty input return an empty list. Trailing empty entries are dropped by split, so "a=1;"
        // gives one entry.
        String[] savedSet = savedInstance.split(PROPERTY_SEPARATOR);
        if (savedInstance.length() > 0)
        {
            for (String propertyString : savedSet)
            {
                EffectProperty property = null;
                // An entry with no "=" throws IllegalArgumentException here and aborts the whole
                // parse instead of being skipped.
                String key = EffectProperty.extractKey(propertyString);
                // Keys are matched by prefix in this order and the first match wins, so a key such
                // as "positionX" still builds a PositionProperty.
                if (key.startsWith(POSITION))
                {
                    property = new PositionProperty(propertyString);
                }
                else if (key.startsWith(ERASE))
                {
                    property = new EraseProperty();
                }
                else if (key.startsWith(TRANSPARENCY))
                {
                    property = new TransparencyProperty(propertyString);
                }
                else if (key.startsWith(HEIGHT))
                {
                    property = new HeightProperty(propertyString);
                }
                else if (key.startsWith(WIDTH))
                {
                    property = new WidthProperty(propertyString);
                }
                else if(key.startsWith(FLIP_HORIZONTAL))
                {
                    property = new FlipHorizontalProperty(); 
                }
                else if(key.startsWith(FLIP_VERTICAL))
                {
                    property = new FlipVerticalProperty(); 
                }
                else if (key.startsWith(COLOR))
                {
                    property = new ColorUndoEffect(propertyString);
                }
                else if (key.startsWith(CONTRAST))
                {
                    property = new ContrastProperty(propertyString);
                }
                else if (key.startsWith(BRIGHTNESS))
                {
                    property = new BrightnessEffect(propertyString);
                }
                else if (key.startsWith(BLUR))
                {
                    property = new BlurEffect(propertyString);
                }
                else if (key.startsWith(ADD))
                {
                    property = new AddAction(propertyString);
                }
                else
                {
                    Log.i("TattooPropertyManager", "Unknown property for savedInstance: " + propertyString);
                }
                if (property != null)
                {
                    set.add(property);
                }
            }
        }
        return set;
    }
    
    /**
     * Appends ";" after each entry and then drops the last one, so [a=1, b=2] gives "a=1;b=2" and
     * an empty list gives "". A value containing ";" would be split apart by parseProperties.
     */
    public static String serializeProperties(List<EffectProperty> properties)
    {
        StringBuilder builder = new StringBuilder();
        for (EffectProperty property : properties)
        {
            builder.append(property.serialize());
            builder.append(PROPERTY_SEPARATOR);
        }
        if (builder.length() > 0)
        {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
}
