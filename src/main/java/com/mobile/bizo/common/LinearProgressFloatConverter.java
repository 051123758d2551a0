/*
 * Maps an integer progress in 0..progressRange onto a float with two linear pieces: the lower half
 * of the range runs from minValue to middleValue, and the upper half runs from middleValue to
 * maxValue. valueToProgress inverts that mapping.
 */
package com.mobile.bizo.common;

public class LinearProgressFloatConverter implements IProgressValueConverter<Float>
{
    private float minValue;
    private float middleValue;
    private float maxValue;

    public LinearProgressFloatConverter(float minValue, float maxValue)
    {
        // Putting middleValue at the midpoint makes the whole mapping a single straight line.
        this(minValue, (minValue + maxValue) / 2f, maxValue);
    }

    public LinearProgressFloatConverter(float minValue, float middleValue, float maxValue)
    {
        this.minValue = minValue;
        this.middleValue = middleValue;
        this.maxValue = maxValue;
    }

    public float getMaxValue()
    {
        return maxValue;
    }

    public float getMiddleValue()
    {
        return middleValue;
    }

    public float getMinValue()
    {
        return minValue;
    }

    public void setMaxValue(float maxValue)
    {
        this.maxValue = maxValue;
    }

    public void setMiddleValue(float middleValue)
    {
        this.middleValue = middleValue;
    }

    public void setMinValue(float minValue)
    {
        this.minValue = minValue;
    }

    @Override
    public Float progressToValue(int progress, int progressRange)
    {
        float half = progressRange / 2.0f;
        // Example with min 0, middle 10, max 100 and range 100: progress 25 gives 0 + 25*10/50 =
        // 5, and progress 75 gives 100 - 25*90/50 = 55.
        if(progress <= half)
            
        {
            return minValue + Math.max(0, progress * (middleValue - minValue) / half);
        }
        else
        {
            return maxValue - Math.max(0, ((progressRange - progress) * (maxValue - middleValue) / half));
        }
    }

    @Override
    public int valueToProgress(Float value, int progressRange)
    {
        float half = progressRange / 2.0f;
        if(value <= middleValue)
        {
            // The int cast truncates the computed offset. In the example above, value 5 maps back
            // to (int)(5*50/10) = 25, and value 55 maps to 100 - (int)(45*50/90) = 75.
            return (int) Math.max(0, ((value - minValue) * half / (middleValue - minValue)));
        }
        else
        {
            return progressRange - (int) Math.max(0, ((maxValue - value) * half / (maxValue - middleValue)));
        }
    }
}
