/*
 * Wraps a native file-handling object for the player, whose address is kept in swigCPtr, and
 * routes handle, MIME type and max-level requests to it through acspJNI. Ownership is tracked in
 * swigCMemOwn, and delete, finalize and swigDirectorDisconnect all end in the same release step.
 */
package com.evvitro.acsp;

public class OptiPlayerFileHandler {
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected OptiPlayerFileHandler(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(OptiPlayerFileHandler obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				acspJNI.delete_OptiPlayerFileHandler(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	@Override
	protected void finalize() {
		delete();
	}

	public void closeFileHandle(int handle) {
		acspJNI.OptiPlayerFileHandler_closeFileHandle(swigCPtr, this, handle);
	}

	public int getFileHandle(String filename) {
		return acspJNI.OptiPlayerFileHandler_getFileHandle(swigCPtr, this, filename);
	}

	public String getMimeType(String filename) {
		return acspJNI.OptiPlayerFileHandler_getMimeType(swigCPtr, this, filename);
	}

	public double loadMaxLevel(String filename) {
		return acspJNI.OptiPlayerFileHandler_loadMaxLevel(swigCPtr, this, filename);
	}

	public void saveMaxLevel(String filename, double level) {
		acspJNI.OptiPlayerFileHandler_saveMaxLevel(swigCPtr, this, filename, level);
	}

	/**
	 * Clears ownership before calling delete, so the native object is left in place and only the
	 * pointer is zeroed.
	 */
	protected void swigDirectorDisconnect() {
		swigCMemOwn = false;
		delete();
	}

	public void swigReleaseOwnership() {
		swigCMemOwn = false;
		acspJNI.OptiPlayerFileHandler_change_ownership(this, swigCPtr, false);
	}

	/**
	 * Sets the Java flag and informs the native side, so a later delete or finalize will free the
	 * native object.
	 */
	public void swigTakeOwnership() {
		swigCMemOwn = true;
		acspJNI.OptiPlayerFileHandler_change_ownership(this, swigCPtr, true);
	}

	public OptiPlayerFileHandler() {
		this(acspJNI.new_OptiPlayerFileHandler(), true);
		acspJNI.OptiPlayerFileHandler_director_connect(this, swigCPtr, swigCMemOwn, true);
	}

}
