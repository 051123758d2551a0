/*
 * Drives the right-hand drawer: it sizes the drawer and its title from the screen, fills a layers
 * list and an effect-filters list, and switches one shared vertical seek bar between a 0 to 100
 * default mode and a color-picking mode. Only one of the layers list, filters list and seek bar
 * container is visible at a time, through showOnly. The color mode's gradient is built after the
 * first layout and pairs with progressConverter, which maps seek bar progress to an RGB color and
 * back.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.mobile.bizo.common.IProgressValueConverter;
import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class RightDrawerController {

    private final DrawerLayout drawerLayout;
    private ViewGroup rightDrawer;
    private int drawerWidth;
    private ViewGroup titleContainer;
    private TextFitTextView titleView;

    /**
     * Any list passed to setLayers replaces this reference, and the layers adapter follows it.
     */
    private List<BitmapItem> layers = new LinkedList<BitmapItem>();
    /**
     * The same helper is handed to every layers adapter, including ones created later by
     * setLayers.
     */
    private TextFitHelper layersSource;
    private LayerListAdapter layersAdapter;

    private EffectFilter[] filters = EffectFilter.values();
    private TextFitHelper filtersSource;
    private FilterAdapter filtersAdapter;

    private ListView layersList;
    private ListView filtersList;
    private ViewGroup seekBarContainer;
    private VerticalSeekBar seekBar;
    private Button resetButton;

    /**
     * Default drawables captured from the seek bar at construction, so showDefaultSeekBar can
     * restore them after color mode swaps in others.
     */
    private Drawable progressDrawable;
    private Drawable thumbDrawable;

    /**
     * Stays null until the first layout gives the seek bar a nonzero height.
     */
    private Drawable gradientDrawable;
    private Drawable colorThumbDrawable;

    public RightDrawerController(final Context context, DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        rightDrawer = (ViewGroup) drawerLayout.findViewById(R.id.right_drawer);
        titleContainer = (ViewGroup) drawerLayout.findViewById(R.id.right_drawer_title_container);
        titleView = (TextFitTextView) drawerLayout.findViewById(R.id.right_drawer_title);
        layersList = (ListView) drawerLayout.findViewById(R.id.layers_list);
        filtersList = (ListView) drawerLayout.findViewById(R.id.filters_list);
        seekBarContainer = (ViewGroup) drawerLayout.findViewById(R.id.right_seekbar_container);
        seekBar = (VerticalSeekBar) drawerLayout.findViewById(R.id.right_seekbar);
        resetButton = (Button) drawerLayout.findViewById(R.id.right_reset);

        // drawerWidth is set here and later scaled by setDrawerPadding.
        setDrawerWidth(context);
        setTitleHeight(context);

        titleView.setMaxLines(1);

        layersSource = new TextFitHelper();
        layersAdapter = new LayerListAdapter(context, layersSource, layers);
        layersList.setAdapter(layersAdapter);

        filtersSource = new TextFitHelper();
        filtersAdapter = new FilterAdapter(context, filtersSource, filters);
        filtersList.setAdapter(filtersAdapter);

        progressDrawable = seekBar.getProgressDrawable();
        thumbDrawable = seekBar.getThumbDrawable();

        colorThumbDrawable = context.getResources().getDrawable(R.drawable.right_drawer_color_seekbar_thumb);

        seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The seek bar's height, not its width, gives the gradient's length. Layouts with
                // zero height are skipped, so the listener keeps waiting.
                final int width = seekBar.getHeight();
                if (width > 0) {
                    // The eight stops (black, blue, green, cyan, red, magenta, yellow, white)
                    // match the endpoints of the seven 256-step segments in progressConverter.
                    Shader gradient = new LinearGradient(0, 0, width, 0, new int[]{0xFF000000, 0xFF0000FF, 0xFF00FF00,
                            0xFF00FFFF, 0xFFFF0000, 0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF}, null, Shader.TileMode.CLAMP);

                    int roundSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, context.getResources().getDisplayMetrics());
                    float radii[] = new float[8];
                    // RoundRectShape takes eight radii, an x and y pair per corner, so every
                    // corner gets the same 15 dp rounding.
                    Arrays.fill(radii, roundSize);

                    ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(radii, null, null));
                    shape.getPaint().setShader(gradient);
                    gradientDrawable = shape;

                    // Because the listener is removed after success, the gradient is built once
                    // and is not refitted if the seek bar later changes size.
                    seekBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        // Sets the default drawables and a max of 100; the layers call that follows then hides the
        // seek bar container again.
        showDefaultSeekBar();

        showLayersWithTitle(context.getString(R.string.option_layers));
    }

    private void setTitleHeight(Context context) {
        android.view.ViewGroup.LayoutParams params = titleContainer.getLayoutParams();
        // The title takes 7.5% of the screen height; for example, 2000 px gives 150 px.
        params.height = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.075f);
        titleContainer.setLayoutParams(params);
    }

    private void setDrawerWidth(Context context) {
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) this.rightDrawer.getLayoutParams();
        // The drawer takes 30% of the screen width; for example, 1080 px gives 324 px, which is
        // kept for setDrawerPadding.
        params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.3f);
        rightDrawer.setLayoutParams(params);
        drawerWidth = params.width;
    }

    /**
     * Progress is split into seven 256-step segments, each fading one channel. For example, 300
     * falls in segment 1, giving r=0, g=300%256=44 and b=256-44=212.
     */
    static final IProgressValueConverter<Integer> progressConverter = new IProgressValueConverter<Integer>() {
        @Override
        public Integer progressToValue(int progress, int max) {
            int r, g, b;
            if (progress < 256) {
                r = 0;
                g = 0;
                b = progress;
            } else if (progress < 512) {
                r = 0;
                g = progress % 256;
                b = 256 - (progress % 256);
            } else if (progress < 768) {
                r = 0;
                g = 255;
                b = progress % 256;
            } else if (progress < 1024) {
                r = progress % 256;
                g = 256 - (progress % 256);
                b = 256 - (progress % 256);
            } else if (progress < 1280) {
                r = 255;
                g = 0;
                b = progress % 256;
            } else if (progress < 1536) {
                r = 255;
                g = progress % 256;
                b = 256 - (progress % 256);
            } else if (progress < 1792) {
                r = 255;
                g = 255;
                b = progress % 256;
            } else {
                r = 0;
                g = 0;
                b = 0;
            }
            return Color.rgb(r, g, b);
        }

        @Override
        public int valueToProgress(Integer value, int max) {
            // The inverse finds the segment from which channels sit at 0 or 255, and the varying
            // channel gives the offset. For example, r=0, g=44, b=212 yields 1*256+44=300, undoing
            // the example above.
            int r = Color.red(value);
            int g = Color.green(value);
            int b = Color.blue(value);

            if (r == 0) {
                if (g == 0) {
                    return 0 * 256 + b;
                } else if (g == 255) {
                    return 2 * 256 + b;
                } else {
                    return 1 * 256 + g;
                }
            } else if (r == 255) {
                if (g == 0) {
                    return 4 * 256 + b;
                } else if (g == 255) {
                    return 6 * 256 + b;
                } else {
                    return 5 * 256 + g;
                }
            } else {
                // Any red strictly between 0 and 255 places the color in segment 3, where red
                // itself is the offset.
                return 3 * 256 + r;
            }
        }
    };

    private void configureSeekBar(Drawable progressDrawable, Drawable thumbDrawable, int max) {
        // Shows the seek bar container and hides both lists before swapping the drawables and
        // range.
        showOnly(seekBarContainer);
        seekBar.setProgressDrawable(progressDrawable);
        seekBar.setThumb(thumbDrawable);
        seekBar.setMax(max);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(rightDrawer);
    }

    public ListView getFiltersList() {
        return filtersList;
    }

    public List<BitmapItem> getLayers() {
        return layers;
    }

    public ListView getLayersList() {
        return layersList;
    }

    public Button getResetButton() {
        return resetButton;
    }

    public ViewGroup getDrawer() {
        return rightDrawer;
    }

    public VerticalSeekBar getSeekBar() {
        return seekBar;
    }

    public IProgressValueConverter<Integer> getProgressConverter() {
        return progressConverter;
    }

    public void openDrawer() {
        drawerLayout.openDrawer(rightDrawer);
    }

    public void setLayers(List<BitmapItem> layers) {
        // A new list gets a new adapter bound to it, while the same list only has its adapter
        // notified. Edits made to the list from getLayers therefore show after calling this with
        // that list.
        if (layers != this.layers) {
            this.layers = layers;
            layersAdapter = new LayerListAdapter(layersList.getContext(), layersSource, layers);
            layersList.setAdapter(layersAdapter);
        }
        layersAdapter.notifyDataSetChanged();
    }

    public void setDrawerPadding(float f) {
        // Only the right padding changes, to a fraction of the drawer width; for example, f=0.5
        // with a 324 px drawer gives 162 px.
        rightDrawer.setPadding(rightDrawer.getPaddingLeft(), rightDrawer.getPaddingTop(), (int) (drawerWidth * f),
                rightDrawer.getPaddingBottom());
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void showColorMode() {
        // A max of 256*7-1 = 1791 covers exactly the seven segments of progressConverter. The
        // gradient is still null if this is called before the first nonzero-height layout.
        configureSeekBar(gradientDrawable, colorThumbDrawable, 256 * 7 - 1);
    }

    public void showFiltersMode() {
        showOnly(filtersList);
    }

    public void hideContent() {
        // Null matches none of the three views, so all of them become invisible.
        showOnly(null);
    }

    public void showLayersMode() {
        showOnly(layersList);
    }

    public void showLayersWithTitle(String title) {
        setTitle(title);
        showLayersMode();
    }

    public void showDefaultSeekBar() {
        configureSeekBar(progressDrawable, thumbDrawable, 100);
    }

    protected void showOnly(View view) {
        View[] views = new View[] {layersList, filtersList, seekBarContainer};
        for (int i = 0; i < views.length; i++) {
            View v = views[i];
            // INVISIBLE, unlike GONE, keeps the hidden views' layout space.
            v.setVisibility(v != view ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
