package com.fentalix.klviewfree.adapters;

/**
 * One property row of a selected entity: its type and value text.
 */
public class KLPropertyData {
	private String _type;
	private String _value;

	/**
	 * Both texts are kept exactly as given, with no checks.
	 */
	public KLPropertyData(String type, String value) {
		_type = type;
		_value = value;
	}

	public String getType() {
		return this._type;
	}

	public String getValue() {
		return this._value;
	}
}
