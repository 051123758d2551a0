/*
 * Persists one tattoo's editing state in its own SharedPreferences file, "tattoo" plus the slot
 * id, for slots up to EffectFragment.MAX_TATTOOS. Scalar settings live under fixed keys, and every
 * getter but getMatrix throws IllegalArgumentException when its key was never saved, so callers
 * can tell missing state from a default. Erase edits form a numbered log (path0, path1, ...):
 * addPath appends to it and replayPaths plays it back in order. pathCount, the last written index,
 * lives only in memory. On a restored tattoo replayPaths must therefore run before any new path
 * entry is added, or writes restart at path0 and overwrite the existing log.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Matrix;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TattooStorage
{
    private static final String PREFS_PREFIX = "tattoo";
    
    private static final String KEY_NAME = "name";
    private static final String KEY_RESTORE_KEY = "restoreKey";
    private static final String KEY_IS_COLORED = "isColored";
    private static final String KEY_MATRIX = "matrix";
    private static final String KEY_TRANSPARENCY = "transparency";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_MUL_COLOR = "mulColor";
    private static final String KEY_ADD_COLOR = "addColor";
    private static final String KEY_CONTRAST = "contrast";
    private static final String KEY_BRIGHTNESS = "brightness";
    private static final String KEY_BLUR = "blur";
    private static final String KEY_MODE = "mode";
    private static final String KEY_UNDO_LIST = "undoList";

    // used for paths
    private static final String KEY_PATH = "path";
    private static final String KEY_UNDO_ERASE = "undoErase";
    private static final String KEY_SAVE_ERASE = "saveErase";
    private static final String KEY_ERASE = "erase";
    private static final String KEY_CLEAR_ERASES = "clearErases";
    private static final String KEY_TRANSFORM_ALL_PATHS = "transformAllPaths";

    private final Context context;
    private final int tattooId;

    /**
     * Index of the last written path entry; -1 means none, so the next addPath writes path0.
     */
    private int pathCount = -1;
    /**
     * Scratch array reused by matrixToString, so saving a matrix does not allocate a new one each
     * time.
     */
    private float[] matrixValues = new float[9];

    public TattooStorage(Context context, int tattooId)
    {
        this.context = context;
        this.tattooId = tattooId;
    }

    /**
     * Clears slots 0 to MAX_TATTOOS-1 with asynchronous apply; the in-memory pathCount of existing
     * instances is not reset.
     */
    public static void clearAll(Context context)
    {
        for (int i = 0; i < EffectFragment.MAX_TATTOOS; ++i)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_PREFIX + i, Context.MODE_PRIVATE);
            prefs.edit().clear().apply();
        }
    }

    // Storage reading getters
    private void checkKeyExists(String key) {
        // Throws IllegalArgumentException without a message when the key is absent.
        if (!getPrefs().contains(key)) {
            throw new IllegalArgumentException();
        }
    }
    /**
     * Because of the existence check, the default passed to getFloat here and in the other checked
     * getters is never returned.
     */
    public float getBlur() throws IllegalArgumentException {
        checkKeyExists(KEY_BLUR);
        return getPrefs().getFloat(KEY_BLUR, 0.01f);
    }

    public int getAddColor() throws IllegalArgumentException {
        checkKeyExists(KEY_ADD_COLOR);
        return getPrefs().getInt(KEY_ADD_COLOR, 0xff000000);
    }
    public float getBrightness() throws IllegalArgumentException {
        checkKeyExists(KEY_BRIGHTNESS);
        return getPrefs().getFloat(KEY_BRIGHTNESS, 0f);
    }
    public float getContrast() throws IllegalArgumentException {
        checkKeyExists(KEY_CONTRAST);
        return getPrefs().getFloat(KEY_CONTRAST, 1f);
    }

    public float getHeight() throws IllegalArgumentException {
        checkKeyExists(KEY_HEIGHT);
        return getPrefs().getFloat(KEY_HEIGHT, 1f);
    }

    /**
     * The only getter without an existence check: a missing matrix returns null.
     */
    public Matrix getMatrix() {
        return stringToMatrix(getPrefs().getString(KEY_MATRIX, null));
    }

    public EffectFragment.Mode getMode() throws IllegalArgumentException {
        checkKeyExists(KEY_MODE);
        // The stored int goes to Mode.fromValue; the -1 default cannot be reached after the check.
        return EffectFragment.Mode.fromValue(getPrefs().getInt(KEY_MODE, -1));
    }

    public int getMulColor() throws IllegalArgumentException {
        checkKeyExists(KEY_MUL_COLOR);
        return getPrefs().getInt(KEY_MUL_COLOR, 0xffffffff);
    }

    /**
     * Reads path0, path1, ... until the first missing index, so a gap ends replay early. Each
     * entry is "key" or "key;data"; for example "erase;12.500000,30.000000,8.000000" calls
     * addCircle(12.5, 30, 8). Unrecognized keys are skipped but still use up an index.
     */
    public void replayPaths(EffectEditor effect) {
        String path = getPrefs().getString(KEY_PATH + "0", null);
        int i = 0;
        while (path != null) {
            String[] data = path.split(";");
            String key = data[0];
            if (key.equals(KEY_ERASE)) {
                String[] circle = data[1].split(",");
                effect.addCircle(Float.parseFloat(circle[0]), Float.parseFloat(circle[1]), Float.parseFloat(circle[2]));
            } else if (key.equals(KEY_UNDO_ERASE)) {
                effect.removeLastPath();
            } else if (key.equals(KEY_SAVE_ERASE)) {
                effect.commitPath();
            } else if (key.equals(KEY_CLEAR_ERASES)) {
                effect.startNewPath();
            } else if (key.equals(KEY_TRANSFORM_ALL_PATHS)) {
                effect.transformPaths(stringToMatrix(data[1]));
            }
            path = getPrefs().getString(KEY_PATH + (++i), null);
        }

        // Sets path counter to last added path index
        pathCount = i - 1;
    }

    public boolean isColored() throws IllegalArgumentException {
        checkKeyExists(KEY_IS_COLORED);
        return getPrefs().getBoolean(KEY_IS_COLORED, false);
    }

    public String getName() throws IllegalArgumentException {
        checkKeyExists(KEY_NAME);
        return getPrefs().getString(KEY_NAME, null);
    }

    public String getRestoreKey() throws IllegalArgumentException {
        checkKeyExists(KEY_RESTORE_KEY);
        return getPrefs().getString(KEY_RESTORE_KEY, null);
    }

    public float getTransparency() throws IllegalArgumentException {
        checkKeyExists(KEY_TRANSPARENCY);
        return getPrefs().getFloat(KEY_TRANSPARENCY, 0.8f);
    }

    /**
     * An empty stored string parses to an empty list.
     */
    public LinkedList<EffectProperty> getUndoList() throws IllegalArgumentException {
        checkKeyExists(KEY_UNDO_LIST);
        return PropertyManager.parseProperties(getPrefs().getString(KEY_UNDO_LIST, ""));
    }

    public float getWidth() throws IllegalArgumentException {
        checkKeyExists(KEY_WIDTH);
        return getPrefs().getFloat(KEY_WIDTH, 1f);
    }

    // Storage setters
    private boolean addPath(String string) {
        pathCount++;
        return getPrefs().edit().putString(KEY_PATH + pathCount, string).commit();
    }
    /**
     * Setters use commit, which writes synchronously and reports whether the write succeeded.
     */
    public boolean saveBlur(float blur) {
        return getPrefs().edit().putFloat(KEY_BLUR, blur).commit();
    }

    public boolean saveAddColor(int color) {
        return getPrefs().edit().putInt(KEY_ADD_COLOR, color).commit();
    }
    public boolean saveBrightness(float value) {
        return getPrefs().edit().putFloat(KEY_BRIGHTNESS, value).commit();
    }
    public boolean saveContrast(float value) {
        return getPrefs().edit().putFloat(KEY_CONTRAST, value).commit();
    }

    public boolean saveHeight(float height) {
        return getPrefs().edit().putFloat(KEY_HEIGHT, height).commit();
    }

    public boolean saveMatrix(Matrix matrix) {
        return getPrefs().edit().putString(KEY_MATRIX, matrixToString(matrix)).commit();
    }

    public boolean saveMode(EffectFragment.Mode mode) {
        return getPrefs().edit().putInt(KEY_MODE, mode.getValue()).commit();
    }

    public boolean saveMulColor(int color) {
        return getPrefs().edit().putInt(KEY_MUL_COLOR, color).commit();
    }

    public boolean addClearErases() {
        return addPath(KEY_CLEAR_ERASES);
    }

    public boolean addErase(float x, float y, float radius) {
        // Locale.US keeps "." as the decimal mark so Float.parseFloat in replayPaths can read it
        // back. %f writes six decimals, so 12.5 becomes "12.500000", and the ";" and ","
        // separators match the splits in replayPaths.
        return addPath(String.format(Locale.US, "%s;%f,%f,%f", KEY_ERASE, x, y, radius));
    }

    public boolean addSaveErase() {
        return addPath(KEY_SAVE_ERASE);
    }

    public boolean addTransformAllPaths(Matrix matrix) {
        return addPath(String.format(Locale.US, "%s;%s", KEY_TRANSFORM_ALL_PATHS, matrixToString(matrix)));
    }

    public boolean addUndoErase() {
        return addPath(KEY_UNDO_ERASE);
    }

    public boolean saveRestoreKey(String restoreKey) {
        return getPrefs().edit().putString(KEY_RESTORE_KEY, restoreKey).commit();
    }
    public boolean saveIsColored(boolean isColored) {
        return getPrefs().edit().putBoolean(KEY_IS_COLORED, isColored).commit();
    }

    public boolean saveName(String tattooName) {
        return getPrefs().edit().putString(KEY_NAME, tattooName).commit();
    }
    public boolean saveTransparency(float transparency) {
        return getPrefs().edit().putFloat(KEY_TRANSPARENCY, transparency).commit();
    }

    public boolean saveUndoList(List<EffectProperty> undoList) {
        return getPrefs().edit().putString(KEY_UNDO_LIST, PropertyManager.serializeProperties(undoList)).commit();
    }

    public boolean saveWidth(float width) {
        return getPrefs().edit().putFloat(KEY_WIDTH, width).commit();
    }

    private SharedPreferences getPrefs()
    {
        return context.getSharedPreferences(PREFS_PREFIX + tattooId, Context.MODE_PRIVATE);
    }

    /**
     * Same text format as EffectProperty.matrixToString: the nine matrix values joined by commas.
     */
    private String matrixToString(Matrix matrix)
    {
        if (matrix == null)
            return null;
        
        matrix.getValues(matrixValues);
        
        StringBuilder builder = new StringBuilder();
        
        for (float value : matrixValues)
        {
            builder.append(value);
            builder.append(",");
        }
        if (builder.length() > 0)
        {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
    /**
     * Inverse of matrixToString; null gives null, and a malformed number throws
     * NumberFormatException.
     */
    private Matrix stringToMatrix(String matrixString)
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

    public void clear() {
        // apply writes asynchronously. The path counter starts again, so new paths go to path0
        // where replayPaths begins.
        getPrefs().edit().clear().apply();
        pathCount = -1;
    }
}
