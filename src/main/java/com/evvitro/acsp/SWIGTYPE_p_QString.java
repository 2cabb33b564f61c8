/*
 * Holds only a raw native address, with no ownership flag and no release step. The second
 * constructor argument is ignored.
 */
package com.evvitro.acsp;

public class SWIGTYPE_p_QString {
	private transient long swigCPtr;

	protected SWIGTYPE_p_QString(long cPtr, boolean futureUse) {
		swigCPtr = cPtr;
	}

	protected SWIGTYPE_p_QString() {
		swigCPtr = 0;
	}

	protected static long getCPtr(SWIGTYPE_p_QString obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

}
