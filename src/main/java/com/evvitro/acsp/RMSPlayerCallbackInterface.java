/*
 * Wraps a native callback object that receives left and right RMS levels through rmsEmitted. Each
 * call forwards both values and this wrapper to acspJNI, together with the stored address.
 */
package com.evvitro.acsp;

public class RMSPlayerCallbackInterface {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected RMSPlayerCallbackInterface(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(RMSPlayerCallbackInterface obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if(swigCMemOwn) {
				swigCMemOwn = false;
				acspJNI.delete_RMSPlayerCallbackInterface(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	@Override
	protected void finalize() {
		delete();
	}

	public void rmsEmitted(double left, double right) {
		acspJNI.RMSPlayerCallbackInterface_rmsEmitted(swigCPtr, this, left, right);
	}

	protected void swigDirectorDisconnect() {
		swigCMemOwn = false;
		delete();
	}

	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		acspJNI.RMSPlayerCallbackInterface_change_ownership(this, swigCPtr, false);
	}

	public void swigTakeOwnership() {
		swigCMemOwn = true;
		acspJNI.RMSPlayerCallbackInterface_change_ownership(this, swigCPtr, true);
	}

	/**
	 * Creates and owns a new native object, then connects it to this Java instance. The connect
	 * call reads swigCPtr and swigCMemOwn, so it must come after this(...) has set them.
	 */
	public RMSPlayerCallbackInterface() {
		this(acspJNI.new_RMSPlayerCallbackInterface(), true);
		acspJNI.RMSPlayerCallbackInterface_director_connect(this, swigCPtr, swigCMemOwn, true);
	}

}
