/*
 * Holds a layer's name and a visibility flag, taking visibility as text, int or boolean.
 */
package com.fentalix.klviewfree.adapters;

public class KLLayerData {
	private String _name;
	private boolean _visibility;
	
	public KLLayerData(String name, String visibility) {
		_name=name;
		// Only the string "1" means visible; "0", "true" or null give false.
		if("1".equals(visibility)) this._visibility=true;
		else this._visibility=false;
	}

	public KLLayerData(String name, int visibility) {
		_name=name;
		// Only 1 means visible; 2 or -1 give false.
		if(1==visibility) this._visibility=true;
		else this._visibility=false;
	}	

	public KLLayerData(String name, boolean visibility) {
		_name=name;
		this._visibility=visibility;
	}
	
	public void setVisibility(String state) {
		if("1".equals(state)) this._visibility=true;
		else this._visibility=false;
	}
	
	public void setVisibility(int state) {
		if(1==state) this._visibility=true;
		else this._visibility=false;
	}

	public void setVisibility(boolean state) {
		this._visibility=state;
	}
	
	public void setName(String name) {
		this._name=name;
	}
	
	public boolean getVisibility() {
		return this._visibility;
	}
	
	public String getName() {
		return this._name;
	}
}
