/*
 * Keeps the address of a native callback object in swigCPtr and forwards progress, loop and
 * player-status events to it through acspJNI, passing this wrapper along with the address. The
 * public constructor creates the native object, takes ownership of it, and then connects it to
 * this Java instance.
 */
package com.evvitro.acsp;

public class OptiPlayerCallbackInterface {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected OptiPlayerCallbackInterface(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(OptiPlayerCallbackInterface obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * Releases the native object at most once. It is freed only when this wrapper owns it, and the
	 * pointer is zeroed either way, so repeated calls and the later finalize do nothing.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if(swigCMemOwn) {
				swigCMemOwn = false;
				acspJNI.delete_OptiPlayerCallbackInterface(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	@Override
	protected void finalize() {
		delete();
	}

	public void inProgress(double progress) {
		acspJNI.OptiPlayerCallbackInterface_inProgress(swigCPtr, this, progress);
	}

	public void loopChanged() {
		acspJNI.OptiPlayerCallbackInterface_loopChanged(swigCPtr, this);
	}

	public void playerStatusChanged(OptiPlayer.Status status) {
		acspJNI.OptiPlayerCallbackInterface_playerStatusChanged(swigCPtr, this, status.swigValue());
	}

	protected void swigDirectorDisconnect() {
		swigCMemOwn = false;
		delete();
	}

	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		acspJNI.OptiPlayerCallbackInterface_change_ownership(this, swigCPtr, false);
	}

	public void swigTakeOwnership() {
		swigCMemOwn = true;
		acspJNI.OptiPlayerCallbackInterface_change_ownership(this, swigCPtr, true);
	}

	public OptiPlayerCallbackInterface() {
		this(acspJNI.new_OptiPlayerCallbackInterface(), true);
		acspJNI.OptiPlayerCallbackInterface_director_connect(this, swigCPtr, swigCMemOwn, true);
	}

}
