/*
 * Binds a list of EffectFilter entries into fixed-size RecyclerView tiles that show each filter's
 * name and icon, and tracks one selected position. The selection is shown through the activated
 * state of the item view, which a StateListDrawable on the tint view turns into a dark overlay. A
 * tap notifies the listener and moves selectedIndex. It then rebinds the previously selected tile
 * so that tile loses its highlight, and activates the tapped tile directly.
 */
package com.mobile.bizo.tattoolibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.widget.TextFitHelper;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;

public class FilterAdapter2 extends RecyclerView.Adapter<FilterAdapter2.FilterViewHolder> {
    protected Context context;
    protected List<EffectFilter> filters;
    protected Point thumbSize;
    /**
     * Adapter position of the highlighted tile, given by the constructor and then changed only by
     * taps.
     */
    protected int selectedIndex;
    protected OnFilterSelectedListener listener;
    
    public static interface OnFilterSelectedListener {
        public void onFilterSelected(EffectFilter filter, int index);
    }
    
    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        protected final ViewGroup container;
        protected final TextFitTextView nameView;
        protected final ImageView iconView;
        protected final View tintView;

        public FilterViewHolder(View v) {
            super(v);
            
            container = (ViewGroup)v.findViewById(R.id.filter_item_container);
            nameView = (TextFitTextView)v.findViewById(R.id.filter_item_name);
            iconView = (ImageView)v.findViewById(R.id.filter_item_icon);
            tintView = v.findViewById(R.id.filter_item_tint);
        }
    }
    
    public FilterAdapter2(Context context, List<EffectFilter> filters, Point thumbSize, int selectedIndex) {
        this.context = context;
        this.filters = filters;
        this.thumbSize = thumbSize;
        this.selectedIndex = selectedIndex;
    }
    
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    @Override
    public void onBindViewHolder(final FilterViewHolder holder, final int position) {
        final EffectFilter filter = filters.get(position);
        
        // Every bind resets the line count, text size cap and background, because a recycled
        // holder arrives with whatever the last tile set.
        holder.nameView.setMaxLines(1);
        holder.nameView.setMaxSize(TextFitHelper.DEFAULT_MAX_SIZE);
        holder.nameView.setText(filter.nameResId);
        holder.iconView.setImageResource(filter.iconResId);
        holder.nameView.setBackgroundColor(Color.WHITE);

        // StateListDrawable uses the first listed state set that matches, so activated (alpha 96)
        // wins over pressed (alpha 64), and the empty set at the end is the transparent fallback.
        StateListDrawable tintDrawable = new StateListDrawable();
        tintDrawable.addState(new int[] { android.R.attr.state_activated }, new ColorDrawable(Color.argb(96, 0, 0, 0)));
        tintDrawable.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.argb(64, 0, 0, 0)));
        tintDrawable.addState(new int[] { }, new ColorDrawable(Color.TRANSPARENT));
        
        holder.tintView.setBackground(tintDrawable);
        
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        // Forces each tile to thumbSize, and skips this when the item view has no layout params.
        if(layoutParams != null) {
            layoutParams.width = thumbSize.x;
            layoutParams.height = thumbSize.y;
            holder.itemView.setLayoutParams(layoutParams);
        }
        
        // This rebind is what clears the highlight from the old tile after notifyItemChanged.
        holder.itemView.setActivated(selectedIndex == position);
        
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    // The listener runs before selectedIndex changes, so getSelectedIndex called
                    // from inside it still returns the old position.
                    listener.onFilterSelected(filter, position);
                }
                int previousIndex = selectedIndex;
                selectedIndex = position;
                
                // Only the old tile is rebound so it drops the activated state, while the tapped
                // tile is activated directly. Tapping the already selected tile rebinds it with
                // the same index, so it stays activated.
                notifyItemChanged(previousIndex);
                holder.itemView.setActivated(true);
            }
        });
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_filter_item, parent, /*attachToRoot*/false);
        return new FilterViewHolder(view);
    }
    
    public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }
}
