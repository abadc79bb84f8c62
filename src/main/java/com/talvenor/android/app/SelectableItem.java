package com.talvenor.android.app;

public final class SelectableItem {
    public String label;
    public int position;
    
    public SelectableItem(){
    	super();
    }
    
    public SelectableItem(String label, int position){
    	super();
    	this.label = label;
    	this.position = position;
    }
    
    @Override
	public final String toString() {
         return label;
    }
}
