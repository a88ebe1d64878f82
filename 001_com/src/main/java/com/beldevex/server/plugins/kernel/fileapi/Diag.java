package com.beldevex.server.plugins.kernel.fileapi;

import com.beldevex.db.dml.PrepStmt;
import com.beldevex.db.dml.ResSet;
import com.beldevex.db.dml.StmtContainer;
import com.beldevex.server.srvapi.IServerParameters;
import com.beldevex.server.srvapi.SrvApiAlgs;
import com.beldevex.server.srvapi.filesystem.IFileApi;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.ApiStack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Administrator diagnostics: environment, the tail of the server and Catalina logs, and SQL run
 * directly on the server's connection.
 */
public class Diag implements IFileApi.IDiag {

	public Diag() {
	}

	@Override
	public String getEnvironment() {
		StringBuilder sb = new StringBuilder();
		IServerParameters sp = ApiStack.queryInterface(IServerParameters.class);
		if (null != sp) {
			sb.append("logs folder=").append(sp.getLogsFolder()).append('\n');
		}
		Runtime rt = Runtime.getRuntime();
		sb.append("memory: free=").append(rt.freeMemory()).append(", total=").append(rt.totalMemory())
			.append(", max=").append(rt.maxMemory()).append('\n');
		sb.append("processors=").append(rt.availableProcessors()).append('\n');
		Map<String, String> props = new TreeMap<String, String>();
		for (String key : System.getProperties().stringPropertyNames()) {
			props.put(key, System.getProperty(key));
		}
		for (Map.Entry<String, String> e : props.entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		}
		return sb.toString();
	}

	@Override
	public String getTextFile(String fileName, int length) {
		IServerParameters sp = ApiStack.getInterface(IServerParameters.class);
		return readTail(new File(sp.getLogsFolder(), new File(fileName).getName()), length);
	}

	@Override
	public String getCatalinaLog(String fileName, int length) {
		String base = System.getProperty("catalina.base");
		if (null == base) {
			base = System.getProperty("catalina.home", ".");
		}
		return readTail(new File(new File(base, "logs"), new File(fileName).getName()), length);
	}

	/**
	 * The last length bytes of the file as UTF-8 text; a message when the file does not exist.
	 */
	static String readTail(File f, int length) {
		if (!f.exists()) {
			return "File " + f.getAbsolutePath() + " does not exist";
		}
		long size = f.length();
		int n = (int) Math.min(size, Math.max(0, length));
		byte[] buf = new byte[n];
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			long skip = size - n;
			while (skip > 0) {
				long s = is.skip(skip);
				if (s <= 0)
					break;
				skip -= s;
			}
			int off = 0;
			while (off < n) {
				int r = is.read(buf, off, n - off);
				if (r < 0)
					break;
				off += r;
			}
			return new String(buf, 0, off, "utf-8");
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
			return null;
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					ApiAlgs.rethrowException(e);
				}
			}
		}
	}

	@Override
	public int executeUpdate(String sql) {
		StmtContainer sc = SrvApiAlgs.getStmtContainer();
		try {
			PrepStmt ps = sc.prepareStatement(sql);
			ps.execute();
			return ps.getUpdateCount();
		} finally {
			sc.close();
		}
	}

	@Override
	public String executeSelect(String selectQuery, int maxRows) {
		StmtContainer sc = SrvApiAlgs.getStmtContainer();
		try {
			ResSet rs = sc.prepareStatement(selectQuery).executeQuery();
			List<String> cols = rs.getColumns();
			StringBuilder sb = new StringBuilder("<table border=\"1\">\n<tr>");
			for (String c : cols) {
				sb.append("<th>").append(escape(c)).append("</th>");
			}
			sb.append("</tr>\n");
			int rows = 0;
			while ((maxRows < 0 || rows < maxRows) && rs.next()) {
				sb.append("<tr>");
				for (int i = 1; i <= cols.size(); i++) {
					Object v = rs.getObject(i);
					sb.append("<td>").append(null == v ? "" : escape(v.toString())).append("</td>");
				}
				sb.append("</tr>\n");
				rows++;
			}
			sb.append("</table>");
			return sb.toString();
		} finally {
			sc.close();
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
