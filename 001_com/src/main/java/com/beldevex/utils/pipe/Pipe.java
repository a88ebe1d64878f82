package com.beldevex.utils.pipe;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes each element through the stages in the order they were added. A stage that sets the
 * feedback stopped ends the way of that element; the next element starts again from the first stage.
 */
public class Pipe implements IPushElement {
	private final List<IPushElement> m_elements = new ArrayList<IPushElement>();

	public Pipe() {
	}

	public void addPushElement(IPushElement el) {
		m_elements.add(el);
	}

	@Override
	public void push(Object element, IPipeElementFeedback fb) {
		for(IPushElement el : m_elements) {
			PipeElementFeedback stageFb = new PipeElementFeedback();
			el.push(element, stageFb);
			if(stageFb.isStopped()) {
				if(null != fb)
					fb.setStopped(true);
				return;
			}
		}
	}
}
