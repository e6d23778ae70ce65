/*
 * Supplies display names for five render modes, with int fields matching each name's index, such
 * as kHiddenLine 2 for "HiddenLine".
 */
package com.fentalix.klviewfree.adapters;

public class KLRenderData {
	private int k2DOptimized = 0;
	private int kWireframe = 1;
	private int kHiddenLine = 2;
	private int kFlatShaded = 3;
	private int kGouraudShaded = 4;
	
	private String[] render_string = {
		"2DOptimized",
		"WireFrame",
		"HiddenLine",
		"FlatShaded",
		"GouraudShaded"
	};	
	
	public String[] RenderString() {
		return render_string;
	}
}
