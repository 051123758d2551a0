/*
 * Holds a multiply colour and an add colour as a saved effect: getKey and getValue give the key
 * "color" and the text form, the String constructor rebuilds both ints from such data through the
 * inherited extractValue and parseInt, and apply passes them to the view's setColors, multiply
 * first.
 */
package com.mobile.bizo.tattoolibrary;

public class ColorUndoEffect extends EffectProperty {
    private static final String COLOR_SEPARATOR = ",";
    private int mulColor;
    private int addColor;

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
        // Stored as "mul,add", which the String constructor reads back.
        return formatInt(mulColor) + COLOR_SEPARATOR + formatInt(addColor);
    }

    @Override
    public void apply(EffectView view) {
        view.setColors(this.getMulColor(), this.getAddColor());
    }

    /**
     * Builds the effect from ints directly; unlike the String constructor it passes nothing up, so
     * the superclass's no-argument constructor runs.
     */
    public ColorUndoEffect(int mulColor, int addColor) {
        this.mulColor = mulColor;
        this.addColor = addColor;
    }

    public ColorUndoEffect(String data) throws IllegalArgumentException {
        super(data);
        String value = extractValue(data);
        // Limit 2 keeps any further commas in the add part. Data without a comma throws
        // ArrayIndexOutOfBoundsException.
        String[] params = value.split(COLOR_SEPARATOR, 2);

        mulColor = parseInt(params[0].trim());
        addColor = parseInt(params[1].trim());
    }

    public int getAddColor() {
        return addColor;
    }

    public int getMulColor() {
        return mulColor;
    }
}
