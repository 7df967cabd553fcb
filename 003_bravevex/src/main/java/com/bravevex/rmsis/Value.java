package com.bravevex.rmsis;

/** Holder for a value a method hands back besides its result. */
public class Value<T> {
	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
