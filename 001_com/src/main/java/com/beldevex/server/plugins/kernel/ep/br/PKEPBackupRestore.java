package com.beldevex.server.plugins.kernel.ep.br;

import com.beldevex.extensions.IPKExtension;
import com.beldevex.extensions.PKExtensionPoint;
import com.beldevex.server.srvapi.IBasicServer;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.IPropSerializabe;
import com.beldevex.utils.TFUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Extension point of the backup entries. A backup is one zip file; each entry writes under a folder
 * named after its extension id, so the keys of different entries never collide.
 */
public class PKEPBackupRestore extends PKExtensionPoint {

	static final String FOLDER_SUFFIX = ".folder/";
	static final String OBJECT_SUFFIX = ".object";
	static final String CLASS_PROP = "class";

	private IBasicServer m_server;

	public PKEPBackupRestore() {
		setExtensionClass(PKEPBackupRestoreEntry.class);
		setSingleExtensionInstances(true);
	}

	/**
	 * The entries run in Upgrade mode of this server (its parameters, pool and a connection on the
	 * ApiStack); the admin threads call backup and restore outside any mode.
	 */
	public void setServer(IBasicServer server) {
		m_server = server;
	}

	void enterMode() {
		if (null != m_server)
			m_server.enterMode(IBasicServer.Mode.Upgrade);
	}

	void leaveMode() {
		if (null != m_server)
			m_server.leaveMode();
	}

	/**
	 * Writes every entry into the file, replacing it.
	 */
	public void backup(File dest) {
		enterMode();
		try {
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(dest)));
			try {
				for (Map.Entry<String, IPKExtension> e : getExtensions().entrySet()) {
					PKEPBackupRestoreEntry entry = (PKEPBackupRestoreEntry) e.getValue().getInstance();
					entry.backup(new ZipBackupStorage(zos, e.getKey() + "/"));
				}
			} finally {
				zos.close();
			}
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
		} finally {
			leaveMode();
		}
	}

	/**
	 * Gives every entry the part of the file it wrote.
	 */
	public void restore(File src) {
		enterMode();
		try {
			ZipFile zip = new ZipFile(src);
			try {
				for (Map.Entry<String, IPKExtension> e : getExtensions().entrySet()) {
					PKEPBackupRestoreEntry entry = (PKEPBackupRestoreEntry) e.getValue().getInstance();
					entry.restore(new ZipRestoreStorage(zip, e.getKey() + "/"));
				}
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			ApiAlgs.rethrowException(e);
		} finally {
			leaveMode();
		}
	}

	static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[64 * 1024];
		int n;
		while ((n = is.read(buf)) > 0)
			os.write(buf, 0, n);
	}

	/**
	 * Name of the bean property of a getter (getX / isX without arguments), null for other methods.
	 */
	static String getterProperty(Method m) {
		if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class)
			return null;
		String n = m.getName();
		if (n.startsWith("get") && n.length() > 3)
			return n.substring(3);
		if (n.startsWith("is") && n.length() > 2 && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class))
			return n.substring(2);
		return null;
	}

	/**
	 * Converts the stored text to the setter's parameter type; null for types not stored.
	 */
	static Object fromString(Class<?> type, String val) {
		if (type == String.class) return val;
		if (type == Integer.class || type == int.class) return Integer.valueOf(val);
		if (type == Long.class || type == long.class) return Long.valueOf(val);
		if (type == Boolean.class || type == boolean.class) return Boolean.valueOf(val);
		if (type == Short.class || type == short.class) return Short.valueOf(val);
		if (type == Double.class || type == double.class) return Double.valueOf(val);
		return null;
	}

	static Method findSetter(Class<?> cls, String prop) {
		for (Method m : cls.getMethods())
			if (m.getName().equals("set" + prop) && m.getParameterTypes().length == 1
					&& null != fromString(m.getParameterTypes()[0], "0"))
				return m;
		return null;
	}

	static class ZipBackupStorage implements IBackupStorage {
		final ZipOutputStream m_zos;
		final String m_prefix;

		ZipBackupStorage(ZipOutputStream zos, String prefix) {
			m_zos = zos;
			m_prefix = prefix;
		}

		@Override
		public void writeFolder(String key, File folder) {
			try {
				String root = m_prefix + key + FOLDER_SUFFIX;
				m_zos.putNextEntry(new ZipEntry(root));
				m_zos.closeEntry();
				writeFiles(root, folder);
			} catch (IOException e) {
				ApiAlgs.rethrowException(e);
			}
		}

		void writeFiles(String path, File folder) throws IOException {
			File[] files = folder.listFiles();
			if (null == files)
				return;
			for (File f : files) {
				if (f.isDirectory()) {
					m_zos.putNextEntry(new ZipEntry(path + f.getName() + "/"));
					m_zos.closeEntry();
					writeFiles(path + f.getName() + "/", f);
				} else {
					m_zos.putNextEntry(new ZipEntry(path + f.getName()));
					InputStream is = new BufferedInputStream(new FileInputStream(f));
					try {
						copy(is, m_zos);
					} finally {
						is.close();
					}
					m_zos.closeEntry();
				}
			}
		}

		@Override
		public void writeObject(String key, IPropSerializabe obj) {
			Properties props = new Properties();
			props.setProperty(CLASS_PROP, obj.getClass().getName());
			try {
				for (Method m : obj.getClass().getMethods()) {
					String prop = getterProperty(m);
					if (null == prop || null == findSetter(obj.getClass(), prop))
						continue;
					Object val = m.invoke(obj);
					if (null != val)
						props.setProperty(prop, val.toString());
				}
				m_zos.putNextEntry(new ZipEntry(m_prefix + key + OBJECT_SUFFIX));
				props.store(m_zos, null);
				m_zos.closeEntry();
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
			}
		}
	}

	static class ZipRestoreStorage implements IRestoreStorage {
		final ZipFile m_zip;
		final String m_prefix;

		ZipRestoreStorage(ZipFile zip, String prefix) {
			m_zip = zip;
			m_prefix = prefix;
		}

		@Override
		public void restoreFolder(String key, File folder) {
			String root = m_prefix + key + FOLDER_SUFFIX;
			try {
				folder.mkdirs();
				TFUtils.delTree(folder, false);
				Enumeration<? extends ZipEntry> en = m_zip.entries();
				while (en.hasMoreElements()) {
					ZipEntry ze = en.nextElement();
					if (!ze.getName().startsWith(root) || ze.getName().length() == root.length())
						continue;
					File f = new File(folder, ze.getName().substring(root.length()));
					if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
						continue;
					if (ze.isDirectory()) {
						f.mkdirs();
						continue;
					}
					f.getParentFile().mkdirs();
					InputStream is = m_zip.getInputStream(ze);
					try {
						OutputStream os = new BufferedOutputStream(new FileOutputStream(f));
						try {
							copy(is, os);
						} finally {
							os.close();
						}
					} finally {
						is.close();
					}
				}
			} catch (IOException e) {
				ApiAlgs.rethrowException(e);
			}
		}

		@Override
		public Object readObject(String key) {
			ZipEntry ze = m_zip.getEntry(m_prefix + key + OBJECT_SUFFIX);
			if (null == ze)
				return null;
			try {
				Properties props = new Properties();
				InputStream is = m_zip.getInputStream(ze);
				try {
					props.load(is);
				} finally {
					is.close();
				}
				Class<?> cls = Class.forName(props.getProperty(CLASS_PROP));
				Object res = cls.newInstance();
				for (String prop : props.stringPropertyNames()) {
					if (CLASS_PROP.equals(prop))
						continue;
					Method setter = findSetter(cls, prop);
					if (null != setter)
						setter.invoke(res, fromString(setter.getParameterTypes()[0], props.getProperty(prop)));
				}
				return res;
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
				return null;
			}
		}
	}
}
