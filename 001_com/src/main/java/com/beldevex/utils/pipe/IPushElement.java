package com.beldevex.utils.pipe;

/**
 * A stage of a {@link Pipe}.
 */
public interface IPushElement {
	void push(Object element, IPipeElementFeedback fb);
}
