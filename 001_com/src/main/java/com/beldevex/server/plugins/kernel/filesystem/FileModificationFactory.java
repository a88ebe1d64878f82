/*
 * Creates file modifications as a stack: each new one takes the data being processed by the
 * modification on top as its initiating data, or null when none is active. destroy must release
 * them in reverse order of creation and asserts that the popped one is the one passed in.
 */
package com.beldevex.server.plugins.kernel.filesystem;

import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.IFileModification;
import com.beldevex.server.srvapi.filesystem.IFileModificationFactory;
import com.beldevex.utils.ApiAlgs;

import java.util.Stack;

public class FileModificationFactory implements IFileModificationFactory {
	private Stack<FileModification> m_activeModifications = new Stack<FileModification>();
	
	public IFileModification create() {
		IFileData initiatingData = null;
		if (!m_activeModifications.isEmpty()) {
			initiatingData = m_activeModifications.peek().getProcessingData();
		}
		FileModification res = new FileModification(initiatingData);
		m_activeModifications.push(res);
		return res;
	}

	public void destroy(IFileModification mod) {
		ApiAlgs.assertTrue(mod == m_activeModifications.pop(), "Wrong IFileModification");
	}

}
