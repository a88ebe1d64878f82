package com.beldevex.utils.pipe;

/**
 * Feedback of a pipe stage about the element it was pushed.
 */
public interface IPipeElementFeedback {
	void setStopped(boolean stopped);
}
