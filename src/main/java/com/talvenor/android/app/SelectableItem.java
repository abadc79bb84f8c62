/*
 * Pairs a display label with an int value. toString returns the label, so list adapters that print
 * items show it.
 */
package com.talvenor.android.app;

public final class SelectableItem {
    public String label;
    public int value;
    
    public SelectableItem(){
    	super();
    }
    
    public SelectableItem(String label, int value){
    	super();
    	this.label = label;
    	this.value = value;
    }
    
    @Override
	public final String toString() {
         return label;
    }
}
