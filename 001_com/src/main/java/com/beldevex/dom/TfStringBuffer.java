/*
 * Wraps a StringBuffer with an end-of-input flag and with listeners, each told about every string
 * passed to append before it is added. The listener list is created lazily, so a buffer with no
 * listeners skips notification.
 */
package com.beldevex.dom;

import java.util.ArrayList;
import java.util.List;

public class TfStringBuffer {
	private StringBuffer m_buffer;
	private List<IListener> m_listeners;
	private boolean m_eof = false;
	
	public TfStringBuffer()
	{
		m_buffer = new StringBuffer();
	}
	
	public TfStringBuffer(TfStringBuffer copy)
	{
		m_buffer = new StringBuffer();
		m_buffer.append(copy.getBuffer());
	}
	
	public void addListener(IListener listener) {
		if (m_listeners == null)
			m_listeners = new ArrayList<TfStringBuffer.IListener>();
		m_listeners.add(listener);
	}
	
	public void removeListener(IListener listener) {
		if (m_listeners != null)
			m_listeners.remove(listener);
	}	
	
	public void append(String s)
	{
		if (m_listeners != null)
		{
			// The index shifts back by the number of listeners removed during this loop, so a
			// listener may remove itself in onAppend. With three listeners, if the first removes
			// itself, i=1 reads index 0, the original second.
			int initSize = m_listeners.size();
			for(int i = 0; i < initSize; i++)
				m_listeners.get(i - (initSize - m_listeners.size())).onAppend(s);
		}
		m_buffer.append(s);
	}
	
	public StringBuffer getBuffer()
	{
		return m_buffer;
	}
	
	public void setBuffer(StringBuffer stringBuffer)
	{
		m_buffer = stringBuffer;
	}
	
	public void setEof()
	{
		m_eof = true;
	}
	
	public boolean isEof()
	{
		return m_eof;
	}
	
	public interface IListener {
		public void onAppend(String str);
	}	
}
