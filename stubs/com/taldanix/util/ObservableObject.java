// Stand-in for the maker's util library class com.taldanix.util.ObservableObject: a value holder that
// runs its validator on set, stores the result and tells its listeners.
package com.taldanix.util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableObject<T> {
	public interface Listener<T> {
		void changed(ObservableObject<T> observable, T oldValue, T newValue);
	}

	public interface Validator<T> {
		T validateAndRewrite(T currentValue, Object proposedValue);
	}

	private final Validator<T> validator;
	private final List<Listener<T>> listeners = new CopyOnWriteArrayList<>();
	private volatile T value;

	public ObservableObject(T initial) {
		this(initial, null);
	}

	public ObservableObject(T initial, Validator<T> validator) {
		this.value = initial;
		this.validator = validator;
	}

	public T get() {
		return value;
	}

	/** Validates the proposed value, stores it, tells the listeners when it changed and returns what was stored. */
	@SuppressWarnings("unchecked")
	public T set(Object proposed) {
		T old;
		T stored;
		synchronized (this) {
			old = value;
			stored = validator != null ? validator.validateAndRewrite(old, proposed) : (T) proposed;
			value = stored;
		}
		if (!Objects.equals(old, stored))
			for (Listener<T> l : listeners)
				l.changed(this, old, stored);
		return stored;
	}

	public boolean isTrue() {
		return Boolean.TRUE.equals(value);
	}

	public boolean isFalse() {
		return !isTrue();
	}

	public int intValue() {
		return ((Number) value).intValue();
	}

	public void addListener(Listener<T> listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener<T> listener) {
		listeners.remove(listener);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
