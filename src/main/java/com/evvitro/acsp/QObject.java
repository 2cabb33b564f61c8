/*
 * Holds the address of a native object created with new_QObject. delete frees it through acspJNI
 * only while this wrapper owns it, then zeroes the pointer so finalize does nothing more.
 */
package com.evvitro.acsp;

public class QObject {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected QObject(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(QObject obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				acspJNI.delete_QObject(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	@Override
	protected void finalize() {
		delete();
	}

	public QObject() {
		this(acspJNI.new_QObject(), true);
	}

}
