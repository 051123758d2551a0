/*
 * Base for undoable edits that serialize to one "key=value" string. serialize joins getKey and
 * getValue around "=". extractKey reads back the text before the first "=" so a parser can pick
 * the subclass. extractValue hands a subclass the text after it once the key prefix is checked.
 * Helpers convert floats, ints and 3x3 matrices to and from text for use in getValue and in the
 * string constructors.
 */
package com.mobile.bizo.tattoolibrary;

import android.graphics.Matrix;

/**
 * Abstract class defining behaviour of property that is applied on started
 * method, it also supply providing undo operations and serializing itself.
 */
public abstract class EffectProperty
{
    public static final String SEPARATOR = "=";
    
    public EffectProperty()
    {
    }
    
    //Implementation constructor
    public EffectProperty(String savedInstance) throws IllegalArgumentException
    {
    }
    
    protected String formatFloat(float value)
    {
        return String.valueOf(value);
    }
    
    protected String formatInt(int value)
    {
        return String.valueOf(value);
    }
    
    protected float parseFloat(String value)
    {
        return Float.parseFloat(value);
    }
    
    protected int parseInt(String value)
    {
        return Integer.parseInt(value);
    }
    
    /**
     * Parses comma-separated floats into a new Matrix; null input returns null, and a malformed
     * number throws NumberFormatException.
     */
    protected Matrix stringToMatrix(String matrixString)
    {
        float[] array = null;
        Matrix matrix = null;
        if (matrixString != null)
        {
            String[] values = matrixString.split(",");
            array = new float[values.length];
            for (int i = 0; i < values.length; i++)
            {
                array[i] = Float.parseFloat(values[i]);
            }
            matrix = new Matrix();
            matrix.setValues(array);
        }
        return matrix;
    }
    
    /**
     * Writes the nine values comma-joined; for example, identity becomes
     * "1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0". Null gives null.
     */
    protected String matrixToString(Matrix matrix)
    {
        String matrixString = null;
        if (matrix != null)
        {
            float[] array = new float[9];
            matrix.getValues(array);
            StringBuilder builder = new StringBuilder();
            for (float value : array)
            {
                builder.append(value);
                builder.append(",");
            }
            if (builder.length() > 0)
            {
                builder.deleteCharAt(builder.length() - 1);
            }
            matrixString = builder.toString();
        }
        return matrixString;
    }
    
    /**
     * Serialize method used to extract key from saved property
     * 
     * @throws IllegalArgumentException
     */
    public static String extractKey(String savedInstance) throws IllegalArgumentException
    {
        // The limit of 2 makes only the first "=" separate, so "position=a=b" yields key
        // "position". Input without "=" throws IllegalArgumentException.
        if (savedInstance.contains(SEPARATOR))
        {
            String[] temp = savedInstance.split(SEPARATOR, 2);
            return temp[0];
        }
        throw new IllegalArgumentException("Wrong savedInstance");
    }
    
    protected String extractValue(String savedInstance) throws IllegalArgumentException
    {
        // Requires this subclass's exact key followed by "=" at the start. With key "width",
        // "width=2.0" returns "2.0" and "widthX=2.0" throws.
        String startWith = getKey() + SEPARATOR;
        if (savedInstance.startsWith(startWith))
        {
            String[] temp = savedInstance.split(SEPARATOR, 2);
            return temp[1];
        }
        throw new IllegalArgumentException("Wrong savedInstance");
    }
    
    /**
     * Apply provided property.
     */
    public abstract void apply(EffectView effectView);
    
    /**
     * @return identifier of type of property.
     */
    public abstract int getType();
    
    /**
     * @return key associated with property type
     */
    protected abstract String getKey();
    
    /**
     * @return value being used by property
     */
    protected abstract String getValue();
    
    /**
     * Serializes this property
     * 
     * @return string serialized property
     */
    public String serialize()
    {
        return getKey() + SEPARATOR + getValue();
    }
}
