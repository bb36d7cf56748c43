package com.duowan.huanjuwan.app.views;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * View-based counterpart of WheelAdapter. Items are Views rather than strings, and convertView
 * allows row reuse.
 */
public interface WheelViewAdapter {
    // Gets items count
    public int getItemsCount();
    
    // Gets a view item 
    public View getItem(int index, View convertView, ViewGroup parent);
    
    public View getItem(int index);
    
    // Gets a empty item view
    public View getEmptyItem(View convertView, ViewGroup parent);

    // Register an observer that is called when changes happen to the data used by this adapter.
    public void registerDataSetObserver(DataSetObserver observer);

    // Unregister an observer that has previously been registered 
    public void unregisterDataSetObserver(DataSetObserver observer);
}
