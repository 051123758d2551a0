/*
 * Shows an indoor floor plan as a stack of child views: the map image with stores, a route
 * overlay, a user marker, a store balloon and a close-route bar. A retail goes to MapManager,
 * which is built with this view, and each floor is shown through loadRetailMap, which detaches old
 * children and adds new ones in drawing order. A store tap opens a balloon whose trace button
 * plans a route from the user and moves State to NAVIGATING. setUserLocation, throttled to about
 * 60 updates a second, moves the marker, replans and detects the goal.
 */
package com.nornera.android.location.maps.views;

import android.content.Context;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.nornera.android.core.log.Logger;
import com.nornera.android.core.resources.ui.views.InteractiveView;
import com.nornera.android.core.util.Validator;
import com.nornera.android.location.R;
import com.nornera.android.location.exception.RetailMapImageInvalidException;
import com.nornera.android.location.maps.MapManager;
import com.nornera.android.location.maps.MapViewLoadListener;
import com.nornera.android.location.models.Location;
import com.nornera.android.location.models.Retail;
import com.nornera.android.location.models.RetailMap;
import com.nornera.android.location.models.RetailMapImage;
import com.nornera.android.location.models.Store;
import com.nornera.android.location.private_.GraphNode;
import com.nornera.android.location.private_.RouteGraph;

import java.util.List;

public class IndoorMapView extends InteractiveView
{

    /**
     * Invoked from onStoreSelected before the balloon opens, only for a store that differs from
     * the open one and belongs to the displayed map.
     */
    public static interface OnStoreClickListener
    {
        void onStoreClick(Store store);
    }

    static final String TAG = Logger.makeTag(IndoorMapView.class);
    private static final String MAIN_THREAD_VALIDATION_TAG = "IndoorMapView data change error";
    /**
     * Integer division makes this 16 ms, not 16.67; setUserLocation drops updates that arrive
     * within 16 ms of the last accepted one.
     */
    private static final long PERIOD_FOR_60_FPS = 1000 / 60;

    /**
     * EMPTY until the first loadRetailMap, which makes it LOADED; tracing a route sets NAVIGATING,
     * reaching the goal sets GOAL_IS_REACHED, and closing the route returns to LOADED. Loading
     * another floor keeps any non-EMPTY state, so a route in progress survives floor changes.
     */
    enum State
    {
        EMPTY,
        LOADED,
        NAVIGATING,
        GOAL_IS_REACHED,
    }

    /**
     * Switches read by loadRetailMap, setUserLocation and onPointClick; they are fixed once a map
     * has loaded because setOptions throws outside EMPTY.
     */
    public static class Options {

        private boolean userInteractionEnabled;

        private boolean zoomEnabled;

        private boolean translationEnabled;

        private boolean routeEnabled;

        private boolean userPositionEnabled;

        /**
         * Every switch is enabled here; a plain new Options() leaves all five false, and
         * userPositionEnabled has no setter, so this factory is the only way to get it true.
         */
        public static Options defaultOptions() {
            Options options = new Options();
            options.userInteractionEnabled = true;
            options.zoomEnabled = true;
            options.translationEnabled = true;
            options.routeEnabled = true;
            options.userPositionEnabled = true;
            return options;
        }

        public boolean isRouteEnabled() {
            return routeEnabled;
        }

        public boolean isTranslationEnabled() {
            return translationEnabled;
        }

        public boolean isUserInteractionEnabled() {
            return userInteractionEnabled;
        }

        public boolean isZoomEnabled() {
            return zoomEnabled;
        }

        public void setRouteEnabled(boolean routeEnabled) {
            this.routeEnabled = routeEnabled;
        }

        public void setTranslationEnabled(boolean translationEnabled) {
            this.translationEnabled = translationEnabled;
        }

        public void setUserInteractionEnabled(boolean userInteractionEnabled) {
            this.userInteractionEnabled = userInteractionEnabled;
        }

        public void setZoomEnabled(boolean zoomEnabled) {
            this.zoomEnabled = zoomEnabled;
        }
    }
    private MapManager mManager;

    /**
     * Floor currently displayed; null until the first loadRetailMap completes, and compared by id
     * to decide whether a store belongs to this floor.
     */
    private RetailMap mRetailMap;

    private MapImageView mMapImageView;

    private RouteView mRouteView;

    private UserPositionView mUserPositionView;

    /**
     * Set and cleared together with mClickedStore by showBalloonOnStore and dismissBalloon.
     */
    private BalloonView mBalloonView;

    /**
     * Created on the first traced route and then kept; unattachChildren does not remove it, so it
     * stays attached across floor loads.
     */
    private CloseRouteView mCloseRouteView;

    /**
     * A zero id makes showCloseRouteView do nothing.
     */
    private int mCloseRouteLayoutResId;

    /**
     * A zero id makes showBalloonOnStore do nothing, so store taps only reach the listener.
     */
    private int mBalloonLayoutResId;

    /**
     * A zero id for either error string suppresses the matching message in onTraceRouteClick.
     */
    private int mDifferentFloorsErrorStringId;

    private int mRouteNotAvailableErrorStringId;

    private OnStoreClickListener mStoresListener;

    private State mState;

    /**
     * Whether the viewport follows the user marker while navigating; switched off by any scroll
     * and by every map load.
     */
    private boolean mIsTrackUserEnabled;

    private Options mOptions;

    /**
     * elapsedRealtime of the last location update that passed the throttle; starting at 0 lets the
     * first update through.
     */
    private long mLastValidUserLocationReceivedTimestamp;

    /**
     * Gravity and offsets are read only when the close-route view is first built, so
     * setCloseRouteGravity has effect only before the first route is traced.
     */
    private int mCloseRouteGravity;

    private int mCloseRouteXOffset;

    private int mCloseRouteYOffset;

    /**
     * Store whose balloon is open; loadRetailMap re-adds the balloon only when this store's map id
     * matches the floor being loaded.
     */
    private Store mClickedStore;

    public IndoorMapView(Context context) {
        super(context);
        init(context);
    }

    public IndoorMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndoorMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Forgetting the store also lets onStoreSelected accept the same store again later.
     */
    private void dismissBalloon() {

        removeView(mBalloonView);
        mBalloonView = null;
        mClickedStore = null;
    }

    private void dismissHighlightStore()
    {
        mMapImageView.clearSelection();
    }

    /**
     * In the layout editor nothing is created and every field stays null or zero. Otherwise the
     * default resource ids go through the public setters, so a host can override them afterwards;
     * the image view attached here is detached again at the start of each load.
     */
    private void init(Context context)
    {
        if (!isInEditMode())
        {
            setLayerType(LAYER_TYPE_SOFTWARE, null);

            setBalloonLayoutResId(R.layout.ilm_balloon);

            setCloseRouteLayout(R.layout.ilm_close_route);

            setDifferentFloorsErrorStringId(R.string.ilm_error_different_floors);

            setRouteNotAvailableErrorStringId(R.string.ilm_error_graph_not_found);

            mOptions = Options.defaultOptions();

            mState = State.EMPTY;

            mManager = new MapManager(this);

            mMapImageView = new MapImageView(context);

            // Default placement of the close-route bar until setCloseRouteGravity replaces it.
            mCloseRouteGravity = Gravity.FILL_VERTICAL;

            addView(mMapImageView);
        }
    }

    /**
     * Returning to LOADED stops setUserLocation from replanning, since it only plans in NAVIGATING
     * or GOAL_IS_REACHED.
     */
    private void onCloseRouteButtonClick() {

        mRouteView.clearRoute();

        mCloseRouteView.setVisibility(View.GONE);

        dismissHighlightStore();

        mState = State.LOADED;
    }

    /**
     * The guard makes repeated goal signals harmless: the close-route view is told only on the
     * transition into GOAL_IS_REACHED.
     */
    private void onGoalIsReached() {

        if (mState != State.GOAL_IS_REACHED) {
            if (mCloseRouteView != null) {
                mCloseRouteView.setGoalReached(true);
            }
            mState = State.GOAL_IS_REACHED;
        }
    }

    /**
     * A route is traced only when a graph exists and the user position is known and on the
     * displayed floor. Otherwise, with the user on another known floor, the format string gets the
     * user's floor name then the displayed floor name; with no graph or no position a message
     * shows for 3000 ms.
     */
    private void onTraceRouteClick(final Store store) {

        Location userLocation = mUserPositionView.getUserPosition();

        if (mRouteView.hasGraph() && userLocation != null)
        {
            if (userLocation.getFloor().intValue() == mRetailMap.getFloor())
            {
                dismissBalloon();

                // traceRouteFromUser returns -1 without a route view; any result other than 1,
                // including -1, takes the navigating branch.
                int result = traceRouteFromUser(store);

                // 1: the user is already at the destination
                if (result == 1)
                {
                    onGoalIsReached();
                }
                else
                {
                    showHighlightStore(store);

                    showCloseRouteView();

                    centralize(mRouteView, true);

                    // The next accepted location update will recentre on the marker.
                    mIsTrackUserEnabled = true;

                    mState = State.NAVIGATING;
                }
            }
            else
            {
                RetailMap userRetailMap = mManager.findMapByFloor(userLocation.getFloor().intValue());

                if (userRetailMap != null && mDifferentFloorsErrorStringId != 0)
                {
                    String differentFloorsErrorMessage = getContext().getString(mDifferentFloorsErrorStringId);
                    differentFloorsErrorMessage = String.format(differentFloorsErrorMessage, userRetailMap.getName(), mRetailMap.getName());
                    mBalloonView.setText(differentFloorsErrorMessage);
                }
            }
        } else if (mRouteNotAvailableErrorStringId != 0) {
            String graphNotAvailable = getContext().getString(mRouteNotAvailableErrorStringId);
            mBalloonView.showMessage(graphNotAvailable, 3000L);
        }
    }

    /**
     * The listener closes over the store argument, so the trace button acts on the store this
     * balloon was built for.
     */
    private void showBalloonOnStore(final Store store)
    {
        if (mBalloonLayoutResId != 0)
        {
            // The previous balloon is removed first so at most one is attached.
            dismissBalloon();

            mBalloonView = new BalloonView(getContext(), store, mBalloonLayoutResId);

            mBalloonView.setOnTraceRouteClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onTraceRouteClick(store);
                }
            });

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            addView(mBalloonView, layoutParams);

            centralize(mBalloonView, true);

            mClickedStore = store;
        }
    }

    private void showCloseRouteView() {

        if (mCloseRouteLayoutResId != 0)
        {
            // Built once with the gravity and offsets current at that moment; later calls only
            // reset and show it.
            if (mCloseRouteView == null) {
                mCloseRouteView = new CloseRouteView(getContext(), mCloseRouteLayoutResId, mCloseRouteGravity, mCloseRouteXOffset, mCloseRouteYOffset);
                mCloseRouteView.setOnCloseClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCloseRouteButtonClick();
                    }
                });

                addView(mCloseRouteView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, mCloseRouteGravity));
            }

            // Reset because the previous route may have ended with the goal reached.
            mCloseRouteView.setGoalReached(false);

            mCloseRouteView.setVisibility(View.VISIBLE);
        }
    }

    private void showHighlightStore(final Store store) {

        mMapImageView.onPointTapped(store.getPoint());
    }

    /**
     * The close-route view is left attached; the getParent checks skip views that are not children
     * at that moment.
     */
    private void unattachChildren()
    {
        setCenterView(null);

        if (mMapImageView != null && mMapImageView.getParent() != null)
        {
            removeView(mMapImageView);
        }
        if (mUserPositionView != null && mUserPositionView.getParent() != null)
        {
            removeView(mUserPositionView);
        }
        if (mRouteView != null && mRouteView.getParent() != null)
        {
            removeView(mRouteView);
        }
        if (mBalloonView != null && mBalloonView.getParent() != null)
        {
            removeView(mBalloonView);
        }
    }

    /**
     * mState, mRetailMap and options are left as they were, so after a clear setOptions still
     * throws if a map had loaded.
     */
    public void clear()
    {
        mManager.clear();

        unattachChildren();

        if (mMapImageView != null && mMapImageView.getMapDrawable() != null)
        {
            mMapImageView.clearDrawable();
        }
    }

    public void focusOnUserPosition()
    {
        centralize(mUserPositionView, false);
    }

    public Options getOptions()
    {
        return mOptions;
    }

    public boolean hasNextFloor()
    {
        return mManager.hasNextFloor();
    }

    public boolean hasPreviousFloor()
    {
        return mManager.hasPreviousFloor();
    }

    public boolean hasRetailMapLoaded()
    {
        return mRetailMap != null;
    }

    public boolean isRetailLoaded()
    {
        return mManager.isRetailLoaded();
    }

    public boolean isTrackUserEnabled()
    {
        return mIsTrackUserEnabled;
    }

    /**
     * Children are added in this order, so each draws over the previous one: map image, route,
     * balloon, user marker. If either argument is null the exception comes after the old children
     * were detached and the drawable cleared, leaving the view invisible and empty with the
     * previous mRetailMap.
     */
    public void loadRetailMap(RetailMap retailMap, RetailMapImage retailMapImage) throws RetailMapImageInvalidException
    {
        setVisibility(View.INVISIBLE);

        // EMPTY becomes LOADED; any other state carries over, so navigation on one floor continues
        // after switching floors.
        State newState = mState;

        if (mState == State.EMPTY)
        {
            newState = State.LOADED;
        }

        unattachChildren();

        if (mMapImageView.getMapDrawable() != null)
        {
            mMapImageView.clearDrawable();
        }

        if (retailMap == null || retailMapImage == null) {
            throw new RetailMapImageInvalidException("The RetailMap either does not possess a bitmap or it is recycled");
        }

        mMapImageView.setMapData(retailMap, retailMapImage);

        addView(mMapImageView);

        if (mOptions.routeEnabled) {
            if (mRouteView == null) {
                mRouteView = new RouteView(getContext());
            }
            mRouteView.setFloorContext(retailMap, retailMapImage);

            addView(mRouteView);

            // The close-route view was never detached, so the freshly added route view would
            // otherwise draw over it.
            if (mCloseRouteView != null) {
                bringChildToFront(mCloseRouteView);
            }
        }

        if (mOptions.userInteractionEnabled && mClickedStore != null && mClickedStore.getRetailMapId().equals(retailMap.getId()))
        {
            addView(mBalloonView);
        }

        if (mOptions.userPositionEnabled) {
            if (mUserPositionView == null) {
                mUserPositionView = new UserPositionView(getContext());
            }

            // The marker is added only when the last known position is on this floor;
            // setUserLocation adds or removes it as the user changes floors.
            Location location = mUserPositionView.getUserPosition();

            if (location != null && location.getFloor().intValue() == retailMap.getFloor())
            {
                addView(mUserPositionView);
            }
        }

        setCenterView(mMapImageView);

        centralize(mMapImageView, false);

        setVisibility(View.VISIBLE);

        // Following stays off after a load until tracing or setTrackUserEnabled turns it back on.
        mIsTrackUserEnabled = false;

        mState = newState;

        mRetailMap = retailMap;

        invalidate();
    }

    @Override
    public void onLongPress(PointF point)
    {

    }

    /**
     * Taps are ignored while EMPTY, since the switch has no case for it, and whenever interaction
     * is disabled; a tap on no store closes the balloon.
     */
    @Override
    public void onPointClick(PointF point)
    {
        if (mOptions.isUserInteractionEnabled())
        {
            switch (mState)
            {
                case LOADED:
                case NAVIGATING:
                case GOAL_IS_REACHED:
                    Store store = mMapImageView.findStoreAt(point);
                    if (store != null)
                    {
                        onStoreSelected(store);
                    }
                    else
                    {
                        dismissBalloon();
                    }
                    break;
            }
        }
    }

    @Override
    public void onScroll(float x, float y)
    {
        // Any manual scroll stops the viewport from following the user.
        mIsTrackUserEnabled = false;
    }

    /**
     * Reselecting the open store, picking a store of another floor, or any call before the first
     * load does nothing, and the listener is not called either.
     */
    public void onStoreSelected(final Store store)
    {
        if (!store.equals(mClickedStore) && mRetailMap != null &&
                mRetailMap.getId().equals(store.getRetailMapId())) {

            if (mStoresListener != null) {
                mStoresListener.onStoreClick(store);
            }

            showBalloonOnStore(store);
        }
    }

    public void setBalloonLayoutResId(int layoutResId)
    {
        mBalloonLayoutResId = layoutResId;
    }

    public void setCloseRouteGravity(int gravity, int xOffset, int yOffset) {

        mCloseRouteGravity = gravity;

        mCloseRouteXOffset = xOffset;

        mCloseRouteYOffset = yOffset;
    }

    public void setCloseRouteLayout(int layoutId) {

        mCloseRouteLayoutResId = layoutId;
    }

    public void setDifferentFloorsErrorStringId(int id)
    {
        mDifferentFloorsErrorStringId = id;
    }

    public void setGraph(RouteGraph<GraphNode> graph)
    {
        if (mRouteView != null)
        {
            mRouteView.setGraph(graph);
        }
    }

    public void setHallColor(int color)
    {
        mMapImageView.setHallColor(color);
    }

    public void setHighlightColor(int color)
    {
        mMapImageView.setHighlightColor(color);
    }

    public void setNextFloor()
    {
        Validator.mainThread(MAIN_THREAD_VALIDATION_TAG);

        mManager.setNextFloor();
    }

    public void setOnMapViewLoadListener(MapViewLoadListener loadListener)
    {
        mManager.setLoadListener(loadListener);
    }

    public void setOnStoreClickListener(OnStoreClickListener clickListener)
    {
        mStoresListener = clickListener;
    }

    /**
     * Allowed only before the first load; once any map has loaded it throws, even after clear.
     */
    public void setOptions(Options options)
    {
        if (mState != State.EMPTY)
        {
            throw new UnsupportedOperationException("You can not change the map options after loading it");
        }

        mOptions = options;
    }

    public void setPreviousFloor()
    {
        Validator.mainThread(MAIN_THREAD_VALIDATION_TAG);

        mManager.setPreviousFloor();
    }

    public void setRetail(Retail retail)
    {
        setRetail(retail, null);
    }

    public void setRetail(Retail retail, MapViewLoadListener loadListener)
    {
        Validator.mainThread(MAIN_THREAD_VALIDATION_TAG);

        mManager.setRetail(retail, loadListener);
    }

    /**
     * Builds a Retail carrying only the id and hands it to the manager.
     */
    public void setRetailById(String retailId, MapViewLoadListener loadListener)
    {
        Retail retail = new Retail();
        retail.setId(retailId);

        mManager.setRetail(retail, loadListener);
    }

    public void setRetailMap(RetailMap retailMap)
    {
        mManager.setRetailMap(retailMap);
    }

    /**
     * mRouteView exists only after a load with routes enabled, so this must come after the first
     * loadRetailMap.
     */
    public void setRouteColor(int color)
    {
        mRouteView.setRouteColor(color);
    }

    public void setRouteNotAvailableErrorStringId(int id)
    {
        mRouteNotAvailableErrorStringId = id;
    }

    public void setStoreColor(int color)
    {
        mMapImageView.setStoresColor(color);
    }

    public void setStores(List<Store> stores) {
        mMapImageView.setStores(stores);
    }

    public void setTextColor(int color)
    {
        mMapImageView.setTextColor(color);
    }

    public void setTrackUserEnabled(boolean enabled)
    {
        // Enabling recentres on the marker at once; disabling leaves the viewport where it is.
        mIsTrackUserEnabled = enabled;

        if (enabled)
        {
            focusOnUserPosition();
        }
    }

    /**
     * Only locations the manager accepts are processed, and at most one per 16 ms: with the last
     * accepted update at 5000 ms, one at 5010 is dropped because 5010 is not above 5016, while one
     * at 5017 is applied.
     */
    public void setUserLocation(Location userLocation)
    {
        if (mManager.updateUserLocation(userLocation))
        {
            long currentTimestamp = SystemClock.elapsedRealtime();

            if (currentTimestamp > mLastValidUserLocationReceivedTimestamp + PERIOD_FOR_60_FPS)
            {
                mLastValidUserLocationReceivedTimestamp = currentTimestamp;

                if (mOptions.userPositionEnabled) {
                    if (mUserPositionView == null) {
                        mUserPositionView = new UserPositionView(getContext());
                    }

                    // The marker is attached only when the location is non-null, a floor is loaded
                    // and the floors match; it is added or removed only when its attachment
                    // differs from this.
                    boolean visible = userLocation != null && mRetailMap != null &&
                            userLocation.getFloor().intValue() == mRetailMap.getFloor();

                    if (mUserPositionView.getParent() == null)
                    {
                        if (visible)
                        {
                            addView(mUserPositionView);
                        }
                    }
                    else if (!visible)
                    {
                        removeView(mUserPositionView);
                    }

                    mUserPositionView.setUserPosition(userLocation);
                }

                if (mOptions.routeEnabled && userLocation != null) {
                    // Replanning happens only after a route was traced, using the map of the
                    // user's floor, so the route follows the user across floors.
                    if (mState == State.NAVIGATING || mState == State.GOAL_IS_REACHED) {
                        // A result of 0 or below changes neither the state nor the close-route
                        // view; above 5 means the user moved away again, which clears the goal
                        // flag and resumes NAVIGATING.
                        int result = mRouteView.planRouteFrom(userLocation.getPoint(), mManager.getMapByFloor
                                (userLocation.getFloor().intValue()));

                        // results from 1 to 5 mean the user is close enough to the destination
                        if (result > 0 && result <= 5) {
                            onGoalIsReached();
                        } else if (result > 5)
                        {
                            if (mCloseRouteView != null) {
                                mCloseRouteView.setGoalReached(false);
                            }
                            mState = State.NAVIGATING;
                        }

                        // Recentring needs following on, which any scroll turns off.
                        if (mIsTrackUserEnabled) {
                            centralize(mUserPositionView, false);
                        }
                    }
                }
                // Runs for every accepted update, even when neither the marker nor the route
                // changed.
                invalidate();
            }
        }
    }

    /**
     * mUserPositionView exists only after a load with user position enabled or an accepted
     * location, so this must come after one of those.
     */
    public void setUserResources(int navigationPinId, int navigationArrowPinId, int shadowColor)
    {
        mUserPositionView.setUserNavigationPin(navigationPinId);

        mUserPositionView.setUserNavigationArrowPin(navigationArrowPinId);

        mUserPositionView.setUserShadowColor(shadowColor);
    }

    /**
     * Returns -1 when no route view exists; any other value comes from planRouteBetween.
     */
    public int traceRoute(PointF nodePoint, RetailMap nodeRetailMap, PointF destinationPoint, RetailMap
            destinationRetailMap)
    {
        if (mRouteView == null)
        {
            return -1;
        }

        return mRouteView.planRouteBetween(nodePoint, nodeRetailMap, destinationPoint, destinationRetailMap);
    }

    /**
     * The user marker must already hold a position, because getUserPosition() is dereferenced; the
     * user's map is found by floor number and the store's map by its map id.
     */
    public int traceRouteFromUser(Store destinationStore)
    {
        if (mRouteView == null)
        {
            return -1;
        }

        PointF nodePoint = mUserPositionView.getUserPosition().getPoint();
        RetailMap nodeRetailMap = mManager.getMapByFloor(mUserPositionView.getUserPosition().getFloor().intValue());
        PointF destinationPoint = destinationStore.getPoint();
        RetailMap destinationRetailMap = mManager.getMapById(destinationStore.getRetailMapId());

        return mRouteView.planRouteBetween(nodePoint, nodeRetailMap, destinationPoint, destinationRetailMap);
    }
}
