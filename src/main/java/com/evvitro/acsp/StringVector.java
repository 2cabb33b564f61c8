/*
 * Wraps a native vector of strings whose address is kept in swigCPtr. Every list method forwards
 * the address and this wrapper to acspJNI, and any result is returned directly.
 */
package com.evvitro.acsp;

public class StringVector {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected StringVector(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(StringVector obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				acspJNI.delete_StringVector(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	@Override
	protected void finalize() {
		delete();
	}

	public void add(String x) {
		acspJNI.StringVector_add(swigCPtr, this, x);
	}

	public long capacity() {
		return acspJNI.StringVector_capacity(swigCPtr, this);
	}

	public void clear() {
		acspJNI.StringVector_clear(swigCPtr, this);
	}

	public String get(int i) {
		return acspJNI.StringVector_get(swigCPtr, this, i);
	}

	public boolean isEmpty() {
		return acspJNI.StringVector_isEmpty(swigCPtr, this);
	}

	public void reserve(long n) {
		acspJNI.StringVector_reserve(swigCPtr, this, n);
	}

	public void set(int i, String val) {
		acspJNI.StringVector_set(swigCPtr, this, i, val);
	}

	public long size() {
		return acspJNI.StringVector_size(swigCPtr, this);
	}

	/**
	 * Creates an empty native vector that this wrapper owns, so delete or finalize frees it.
	 */
	public StringVector() {
		this(acspJNI.new_StringVector__SWIG_0(), true);
	}

	/**
	 * Builds the vector from the count n through new_StringVector__SWIG_1. This wrapper also owns
	 * the result.
	 */
	public StringVector(long n) {
		this(acspJNI.new_StringVector__SWIG_1(n), true);
	}

}
