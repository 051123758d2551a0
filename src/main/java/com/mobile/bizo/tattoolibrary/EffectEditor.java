/*
 * Keeps one tattoo's editing state in memory, and its setters also write each change to a
 * TattooStorage for the same id. A fresh editor starts from defaults and wipes that storage. The
 * id-only constructor reads the storage back instead: it loads the bitmap from the restore key,
 * passes itself to storage.replayPaths, and then loads the remaining values. Erase strokes live in
 * pathHistory, whose last Path is the one being drawn, and undo entries live in actionHistory;
 * each list is trimmed before a new entry is added. Blur is rendered with RenderScript from a copy
 * of the picture back into sourceBitmap, and releaseResources frees the bitmaps and RenderScript
 * objects when the picture changes or the editor is released.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Holds the editing state for one tattoo: look settings, transform, erase paths and undo history.
 * When persistChanges is true, each change is also written through to a TattooStorage keyed by id.
 */
public class EffectEditor {
	/**
	 * addAction trims the undo history while it holds more than this many entries and then appends
	 * one, so the history can reach 51 entries; pathHistory follows the same rule with
	 * DEFAULT_PATH_LIMIT.
	 */
	public static final int DEFAULT_UNDO_LIMIT = 50;
	public static final int DEFAULT_PATH_LIMIT = 50;

	public static final float DEFAULT_TRANSPARENCY = 0.8f;
	public static final float DEFAULT_SIZE_SCALE = 1f;

	public static final int COLOR_WHITE = Color.WHITE;
	public static final int COLOR_BLACK = Color.BLACK;
	public static final float DEFAULT_CONTRAST = 1f;
	public static final float DEFAULT_BRIGHTNESS = 0f;

	public static final float DEFAULT_BLUR_RADIUS = 0.01f;
	/**
	 * applyBlur re-renders only when the new radius differs from the current one by more than
	 * this. For example, 0.01 to 0.2 is a change of 0.19 and is ignored, while 0.01 to 0.5 is a
	 * change of 0.49 and blurs.
	 */
	public static final float BLUR_CHANGE_THRESHOLD = 0.3f;

	/**
	 * Prefixes tag the restore key by picture source, and restoreFromKey switches on them, so a
	 * new source needs a matching branch in both buildRestoreKey and restoreFromKey.
	 */
	private static final String ASSET_KEY_PREFIX = "asset=";
	private static final String FILE_KEY_PREFIX = "file=";
	private static final String RESOURCE_KEY_PREFIX = "resource=";
	private Matrix transform;
	/**
	 * Reused buffer filled by getInverseMatrix, so every caller gets this same instance and the
	 * next call overwrites it.
	 */
	private Matrix inverseMatrix = new Matrix();
	private float transparency;
	private float height;
	private int id;
	private String pictureId;
	private Bitmap sourceBitmap;
	private String restoreKey;
	private boolean colored;
	private float width;
	/**
	 * setMode compares this previous value with the new mode to decide which way to map the erase
	 * paths.
	 */
	private EffectFragment.Mode mode = EffectFragment.Mode.MOVE;
	private int mulColor;
	private int addColor;
	private float contrast;
	private float brightness;
	private Context context;
	/**
	 * Copy of the picture made on the first blur after a release. The blur input is built from it,
	 * so each radius is rendered from this copy and not from the already blurred sourceBitmap.
	 */
	private Bitmap blurredBitmap;
	private float blurRadius;
	private ScriptIntrinsicBlur blurScript;
	private RenderScript renderScript;
	private Allocation inputAllocation;
	private Allocation outputAllocation;
	private TattooStorage storage;
	/**
	 * Gate for the storage writes in the setters and path methods. It is false only while the
	 * restoring constructor runs.
	 */
	private boolean persistChanges = true;
	/**
	 * True only while setPicture is swapping the bitmap.
	 */
	private boolean loading;
	public EffectEditor(Context context, int id, Tattoo picture) {
		// The Tattoo's fields are read, and buildRestoreKey may throw for an unsupported subclass,
		// before the delegated constructor runs.
		this(context, id, picture.getName(), picture.getBitmap(), buildRestoreKey(picture), picture.isColored(), picture.isRecyclable());
	}

	/**
	 * Rebuilds an editor from storage. persistChanges stays false throughout, so replaying paths and
	 * setting fields does not write the same data back to storage. Throws if the stored key yields
	 * no bitmap.
	 */
	public EffectEditor(Context context, int id) throws IllegalArgumentException {
		persistChanges = false;
		this.context = context;
		this.id = id;
		storage = new TattooStorage(context, id);
		this.pictureId = storage.getName();
		this.restoreKey = storage.getRestoreKey();
		// Fills sourceBitmap and bitmapRecyclable. A resource key whose number does not parse
		// throws NumberFormatException, which is a kind of IllegalArgumentException.
		restoreFromKey(context, restoreKey);
		if (sourceBitmap == null) {
			throw new IllegalArgumentException("Bitmap cannot be restored, probably id is incorrect");
		}
		colored = storage.isColored();

		storage.replayPaths(this);

		transform = storage.getMatrix();
		transparency = storage.getTransparency();
		height = storage.getHeight();
		width = storage.getWidth();
		mulColor = storage.getMulColor();
		addColor = storage.getAddColor();
		contrast = storage.getContrast();
		brightness = storage.getBrightness();
		blurRadius = storage.getBlur();
		// blurRadius keeps the stored value even when it lies within BLUR_CHANGE_THRESHOLD of the
		// default, in which case no blur is rendered.
		applyBlur(blurRadius, DEFAULT_BLUR_RADIUS);
		mode = storage.getMode();
		// The stored undo list replaces the empty list made by the field initializer.
		actionHistory = storage.getUndoList();
		persistChanges = true;
	}

	/**
	 * Example: a FilePicture whose file is /x/a.png yields "file=/x/a.png", which restoreFromKey
	 * turns back into a FilePicture.
	 */
	public static String buildRestoreKey(Tattoo picture) {
		String restoreKey;
		if (picture instanceof AssetPicture) {
			AssetPicture assetPicture = (AssetPicture) picture;
			restoreKey = ASSET_KEY_PREFIX + assetPicture.getAssetPath();
		} else if (picture instanceof FilePicture) {
			FilePicture filePicture = (FilePicture) picture;
			restoreKey = FILE_KEY_PREFIX + filePicture.getFile().getAbsolutePath();
		} else if (picture instanceof ResourcePicture) {
			ResourcePicture resourcePicture = (ResourcePicture) picture;
			restoreKey = RESOURCE_KEY_PREFIX + resourcePicture.getResourceId();
		} else {
			throw new IllegalArgumentException("This subclass of AbstractPicture is not supported");
		}

		return restoreKey;
	}

	public boolean isColored() {
		return colored;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean isBitmapRecyclable() {
		return bitmapRecyclable;
	}

	public boolean hasMultiplePaths() {
		// getCurrentPath recreates an empty Path whenever the list is empty, so a single entry is
		// just the path being drawn.
		return pathHistory.size() > 1;
	}

	public boolean canUndo() {
		return !actionHistory.isEmpty();
	}

	/**
	 * Returns true whenever the change passes the threshold, even if RenderScript then fails and
	 * the failure is only logged. The RenderScript context, allocations and script are built once
	 * after each release and reused for later radii, and the output is copied straight into
	 * sourceBitmap.
	 */
	private boolean applyBlur(float newValue, float oldValue) {
		if (Math.abs(newValue - oldValue) > BLUR_CHANGE_THRESHOLD) {
			if (blurredBitmap == null) {
				// getConfig can return null for some bitmaps, so ARGB_8888 is used in that case.
				Bitmap.Config config = sourceBitmap.getConfig() != null ? sourceBitmap.getConfig() : Bitmap.Config.ARGB_8888;
				blurredBitmap = sourceBitmap.copy(config, true);
			}
			if (blurredBitmap != null) {
				try {
					if (blurredBitmap != null && renderScript == null) {
						renderScript = RenderScript.create(context);
						inputAllocation = Allocation.createFromBitmap(renderScript, blurredBitmap);
						outputAllocation = Allocation.createTyped(renderScript, inputAllocation.getType());
						blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
						blurScript.setInput(inputAllocation);
					}
					blurScript.setRadius(newValue);
					blurScript.forEach(outputAllocation);
					outputAllocation.copyTo(sourceBitmap);
				} catch (RSRuntimeException e) {
					Log.e("TattooLoadTask", "Blur failed", e);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	public void setPicture(Tattoo picture, boolean clearErasePaths) {
		// loading stays raised for the whole swap. releaseResources(false) keeps the context, so
		// the blur below can create RenderScript again.
		loading = true;
		releaseResources(false);
		if (clearErasePaths) {
			pathHistory.clear();
			// Erase undo entries are dropped together with the paths they would undo, and all
			// other undo entries stay.
			Iterator<EffectProperty> actionIter = actionHistory.iterator();
			while (actionIter.hasNext()) {
				if (actionIter.next() instanceof EraseProperty) {
					actionIter.remove();
				}
			}

			// storage.clear wipes everything stored for this id, and only the name, restore key
			// and colored flag are written back below.
			storage.clear();
		}

		pictureId = picture.getName();
		storage.saveName(pictureId);
		sourceBitmap = picture.getBitmap();
		restoreKey = buildRestoreKey(picture);
		storage.saveRestoreKey(restoreKey);
		colored = picture.isColored();
		storage.saveIsColored(colored);

		// Reapplies the current radius to the new bitmap when it is far enough from the default,
		// starting from a fresh copy because blurredBitmap was released.
		applyBlur(blurRadius, DEFAULT_BLUR_RADIUS);
		loading = false;
	}

	public void reset() {
		resetDefaults();
	}

	protected boolean loadPicture(Context context, Tattoo picture) {
		return PictureLoader.loadTattoo(context, picture);
	}

	/**
	 * The picture is loaded through the overridable loadPicture, and its boolean result is not
	 * checked. A failed load leaves sourceBitmap null, which the restoring constructor reports,
	 * and a key matching no prefix throws.
	 */
	protected void restoreFromKey(Context context, String restoreKey) {
		if (restoreKey.startsWith(ASSET_KEY_PREFIX)) {
			String assetPath = restoreKey.substring(ASSET_KEY_PREFIX.length());
			Tattoo picture = new AssetPicture(context.getAssets(), assetPath, "dummyName", true, 0, false, false);
			loadPicture(context, picture);
			sourceBitmap = picture.getBitmap();
			bitmapRecyclable = picture.isRecyclable();
		} else if (restoreKey.startsWith(FILE_KEY_PREFIX)) {
			File file = new File(restoreKey.substring(FILE_KEY_PREFIX.length()));
			Tattoo picture = new FilePicture(file, "dummyName", true, 0, false, false);
			loadPicture(context, picture);
			sourceBitmap = picture.getBitmap();
			bitmapRecyclable = picture.isRecyclable();
		} else if (restoreKey.startsWith(RESOURCE_KEY_PREFIX)) {
			int resourceId = Integer.parseInt(restoreKey.substring(RESOURCE_KEY_PREFIX.length()));
			Tattoo picture = new ResourcePicture(resourceId, "dummyName", true, 0, false, false);
			loadPicture(context, picture);
			sourceBitmap = picture.getBitmap();
			bitmapRecyclable = picture.isRecyclable();
		} else {
			throw new IllegalArgumentException("This restoreKey is not supported");
		}
	}

	/**
	 * Writes every value back by calling each setter with its own current value. setBlurRadius
	 * then sees a difference of 0, so it skips the blur and only saves. The mode and undo list go
	 * straight to storage.
	 */
	public void saveStateToStorage() {
		storage.saveRestoreKey(restoreKey);
		setTransform(transform);
		setTransparency(transparency);
		setHeight(height);
		setWidth(width);
		setColors(mulColor, addColor);
		setContrast(contrast);
		setBrightness(brightness);
		setBlurRadius(blurRadius);
		storage.saveMode(mode);
		storage.saveUndoList(actionHistory);
	}

	private LinkedList<Path> pathHistory = new LinkedList<Path>();

	/**
	 * Appends a copy of the current path, so the stroke just drawn becomes second to last and the
	 * copy becomes the new current path. The trim runs first: with 51 paths the oldest is dropped,
	 * and the copy brings the count back to 51.
	 */
	public void commitPath() {
		while (pathHistory.size() > DEFAULT_PATH_LIMIT) {
			pathHistory.removeFirst();
		}
		pathHistory.addLast(new Path(getCurrentPath()));

		// Appended to actionHistory directly, without the trim that addAction applies.
		actionHistory.add(new EraseProperty());

		if (persistChanges) {
			storage.addSaveErase();
		}
	}

	private LinkedList<EffectProperty> actionHistory = new LinkedList<EffectProperty>();

	public void recordAddAction() {
		addAction(new AddAction());
	}

	/**
	 * Each record method stores the value held at the moment of the call as a new undo entry,
	 * through addAction.
	 */
	public void recordBlurAction() {
		addAction(new BlurEffect(blurRadius));
	}

	public void recordBrightnessAction() {
		addAction(new BrightnessEffect(brightness));
	}

	public void recordColorAction() {
		addAction(new ColorUndoEffect(mulColor, addColor));
	}

	public void recordContrastAction() {
		addAction(new ContrastProperty(contrast));
	}

	public void recordFlipHorizontalAction() {
		addAction(new FlipHorizontalProperty());
	}

	public void recordFlipVerticalAction() {
		addAction(new FlipVerticalProperty());
	}

	public void recordHeightAction() {
		addAction(new HeightProperty(height));
	}

	public void recordTransformAction() {
		// The transform is copied so that later changes to the live Matrix do not alter the
		// recorded entry.
		addAction(new PositionProperty(new Matrix(transform)));
	}

	public void recordTransparencyAction() {
		addAction(new TransparencyProperty(transparency));
	}

	public void recordWidthAction() {
		addAction(new WidthProperty(width));
	}

	public void setBlurRadius(float blurRadius) {
		// blurRadius changes only when the blur actually ran, and the radius in effect is what is
		// saved to storage.
		if(applyBlur(blurRadius, this.blurRadius)) {
			this.blurRadius = blurRadius;
		}

		if (persistChanges) {
			storage.saveBlur(this.blurRadius);
		}
	}

	/**
	 * Like the other plain setters, it stores the value and writes it to storage only while
	 * persistChanges is true.
	 */
	public void setBrightness(float brightness) {
		this.brightness = brightness;

		if (persistChanges) {
			storage.saveBrightness(brightness);
		}
	}

	public void setColors(int mulColor, int addColor) {
		this.mulColor = mulColor;
		this.addColor = addColor;

		if (persistChanges) {
			storage.saveMulColor(mulColor);
			storage.saveAddColor(addColor);
		}
	}

	public void setContrast(float contrast) {
		this.contrast = contrast;

		if (persistChanges) {
			storage.saveContrast(contrast);
		}
	}

	protected void addAction(EffectProperty action) {
		// Trim, then append: at 51 entries the oldest one goes, and the new entry brings the count
		// back to 51.
		while (actionHistory.size() > DEFAULT_UNDO_LIMIT) {
			actionHistory.removeFirst();
		}
		actionHistory.addLast(action);
	}

	public void setHeight(float height) {
		this.height = height;

		if (persistChanges) {
			storage.saveHeight(height);
		}
	}

	public void setTransform(Matrix transform) {
		// The Matrix is kept by reference, not copied, so saveStateToStorage and
		// recordTransformAction read this same instance.
		this.transform = transform;

		if (persistChanges) {
			storage.saveMatrix(transform);
		}
	}

	/**
	 * With a transform set, going from MOVE to ERASE maps every path through the transform, and
	 * going from ERASE to MOVE maps them back through its inverse. Any other pair, such as ERASE
	 * to ERASE, passes null and leaves the paths as they are; with no transform, nothing is
	 * mapped.
	 */
	public void setMode(EffectFragment.Mode mode) {
		Matrix matrix = transform;
		if (matrix != null) {
			if ((this.mode != EffectFragment.Mode.MOVE || mode != EffectFragment.Mode.ERASE)) {
				if (this.mode == EffectFragment.Mode.ERASE && mode == EffectFragment.Mode.MOVE) {
					matrix = getInverseMatrix();
				} else {
					matrix = null;
				}
			}
			transformPaths(matrix);
		}

		this.mode = mode;

		if (persistChanges) {
			storage.saveMode(mode);
		}
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;

		if (persistChanges) {
			storage.saveTransparency(transparency);
		}
	}

	public void startNewPath() {
		// commitPath pushes a copy of the current path as the new current one, and reset empties
		// that copy, which leaves the finished stroke intact as the previous entry.
		commitPath();
		getCurrentPath().reset();

		if (persistChanges) {
			storage.addClearErases();
		}
	}

	public void setWidth(float width) {
		this.width = width;

		if (persistChanges) {
			storage.saveWidth(width);
		}
	}

	/**
	 * A full release also drops the context and clears the stored state.
	 */
	public void release() {
		releaseResources(true);
	}

	/**
	 * Bitmaps that cannot be recycled go back to MainActivity's pool instead. context becomes
	 * null only on a full release, so setPicture can still blur the new picture.
	 */
	private void releaseResources(boolean releaseStoredEffect) {
		if (releaseStoredEffect) {
			context = null;
		}

		if (sourceBitmap != null) {
			if (bitmapRecyclable) {
				sourceBitmap.recycle();
			} else {
				MainActivity.getBitmapPool().recyclePoolItem(sourceBitmap);
			}
		}

		if (blurredBitmap != null) {
			blurredBitmap.recycle();
			blurredBitmap = null;
		}

		if (renderScript != null) {
			// Each destroy is guarded on its own, so one failure still lets the rest be freed and
			// each field be set to null.
			try {
				renderScript.destroy();
			} catch (Throwable th) {
			}
			renderScript = null;
		}

		if (inputAllocation != null) {
			try {
				inputAllocation.destroy();
			} catch (Throwable th) {
			}
			inputAllocation = null;
		}

		if (outputAllocation != null) {
			try {
				outputAllocation.destroy();
			} catch (Throwable th) {
			}
			outputAllocation = null;
		}

		if (blurScript != null) {
			try {
				blurScript.destroy();
			} catch (Throwable th) {
			}
			blurScript = null;
		}

		// Stored state is cleared only on a full release, and never for an editor that is still
		// restoring, where persistChanges is false.
		if (releaseStoredEffect && persistChanges) {
			storage.clear();
		}
	}

	/**
	 * A null matrix does nothing and records nothing to storage.
	 */
	public void transformPaths(Matrix matrix) {
		if (matrix != null) {
			for (Path p : pathHistory) {
				p.transform(matrix);
			}

			if (persistChanges) {
				storage.addTransformAllPaths(matrix);
			}
		}
	}

	/**
	 * Returns null when there is nothing to undo.
	 */
	public EffectProperty popAction() {
		if (canUndo()) {
			return actionHistory.removeLast();
		} else {
			return null;
		}
	}

	/**
	 * The circle goes into the current path, which is created first if the list is empty.
	 */
	public void addCircle(float x, float y, float radius) {
		getCurrentPath().addCircle(x, y, radius, Path.Direction.CW);

		if (persistChanges) {
			storage.addErase(x, y, radius);
		}
	}

	public void removeLastPath() {
		// The last remaining path is never removed, but the undo step is still written to storage.
		if (hasMultiplePaths()) {
			pathHistory.removeLast();
		}

		if (persistChanges) {
			storage.addUndoErase();
		}
	}

	public int getAddColor() {
		return addColor;
	}

	public Bitmap getSourceBitmap() {
		return sourceBitmap;
	}

	public float getBlurRadius() {
		return blurRadius;
	}

	public float getBrightness() {
		return brightness;
	}

	public float getContrast() {
		return contrast;
	}

	public Path getCurrentPath() {
		if (pathHistory.isEmpty()) {
			pathHistory.addLast(new Path());
		}
		return pathHistory.getLast();
	}

	public float getHeight() {
		return height;
	}

	public int getId() {
		return id;
	}

	protected Matrix getInverseMatrix() {
		// Fills the shared inverseMatrix from the current transform, which must be non-null here;
		// setMode calls this only when a transform is set.
		transform.invert(inverseMatrix);
		return inverseMatrix;
	}

	public Matrix getTransform() {
		return transform;
	}

	public EffectFragment.Mode getMode() {
		return mode;
	}

	public int getMulColor() {
		return mulColor;
	}

	public String getPictureId() {
		return pictureId;
	}

	public String getRestoreKey() {
		return restoreKey;
	}

	public float getTransparency() {
		return transparency;
	}

	/**
	 * Label of the entry popAction would return next, or null when there is nothing to undo.
	 */
	public String getActionLabel(Context context) {
		return actionHistory.isEmpty() ? null : context.getString(actionHistory.getLast().getType());
	}

	public float getWidth() {
		return width;
	}

	/**
	 * width takes the same default as height, 1. The undo history is restarted with a single
	 * AddAction, and the identity fields are saved again right after the storage is cleared.
	 */
	protected void resetDefaults() {
		// transform is null after a reset, so setMode maps no paths until a transform is set.
		transform = null;
		transparency = EffectEditor.DEFAULT_TRANSPARENCY;
		height = EffectEditor.DEFAULT_SIZE_SCALE;
		width = EffectEditor.DEFAULT_SIZE_SCALE;
		pathHistory.clear();

		mulColor = EffectEditor.COLOR_WHITE;
		addColor = EffectEditor.COLOR_BLACK;
		contrast = EffectEditor.DEFAULT_CONTRAST;
		brightness = EffectEditor.DEFAULT_BRIGHTNESS;
		blurRadius = EffectEditor.DEFAULT_BLUR_RADIUS;
		actionHistory.clear();
		// After the clear the history holds only this AddAction, so canUndo is true right after a
		// reset.
		recordAddAction();
		storage.clear();

		storage.saveRestoreKey(restoreKey);
		storage.saveName(pictureId);
		storage.saveIsColored(colored);
	}

	/**
	 * releaseResources uses this to choose between recycling sourceBitmap and returning it to
	 * MainActivity's bitmap pool.
	 */
	private boolean bitmapRecyclable;

	public EffectEditor(Context context, int id, String pictureId, Bitmap bitmap, String restoreKey, boolean colored, boolean bitmapRecyclable) {
		this.context = context;
		this.id = id;
		this.pictureId = pictureId;
		sourceBitmap = bitmap;
		this.restoreKey = restoreKey;
		this.colored = colored;
		this.bitmapRecyclable = bitmapRecyclable;

		storage = new TattooStorage(context, id);
		// resetDefaults clears whatever storage held for this id and then saves the name, restore
		// key and colored flag.
		resetDefaults();
	}
}
