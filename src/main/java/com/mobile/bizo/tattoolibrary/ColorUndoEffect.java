package com.mobile.bizo.tattoolibrary;

public class ColorUndoEffect extends EffectProperty {
    private static final String COLOR_SEPARATOR = ",";
    private int firstColor;
    private int secondColor;

    @Override
    protected String getKey() {
        return "color";
    }

    @Override
    public int getType() {
        return AppResources.StringRes.effect_undo_color;
    }

    @Override
    protected String getValue() {
        // Stored as "first,second", which the String constructor reads back.
        return formatInt(firstColor) + COLOR_SEPARATOR + formatInt(secondColor);
    }

    @Override
    public void apply(EffectView view) {
        view.setColors(this.getFirstColor(), this.getSecondColor());
    }

    public ColorUndoEffect(int firstColor, int secondColor) {
        this.firstColor = firstColor;
        this.secondColor = secondColor;
    }

    public ColorUndoEffect(String data) throws IllegalArgumentException {
        super(data);
        String value = extractValue(data);
        // Limit 2 keeps any further commas in the second part. Data without a comma throws
        // ArrayIndexOutOfBoundsException.
        String[] params = value.split(COLOR_SEPARATOR, 2);

        firstColor = parseInt(params[0].trim());
        secondColor = parseInt(params[1].trim());
    }

    public int getSecondColor() {
        return secondColor;
    }

    public int getFirstColor() {
        return firstColor;
    }
}
