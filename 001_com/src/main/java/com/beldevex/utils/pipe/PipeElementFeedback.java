package com.beldevex.utils.pipe;

public class PipeElementFeedback implements IPipeElementFeedback {
	private boolean m_stopped;

	public PipeElementFeedback() {
	}

	@Override
	public void setStopped(boolean stopped) {
		m_stopped = stopped;
	}

	public boolean isStopped() {
		return m_stopped;
	}
}
