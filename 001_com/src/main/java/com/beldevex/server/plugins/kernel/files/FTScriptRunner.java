/*
 * Defines a file type whose "script" field runs as a BeanShell script whenever it is written. The
 * trigger evaluates a shared prelude script and then the stored text in a fresh strict-Java
 * interpreter. While the script runs, anything that thread prints to stdout or stderr is captured
 * in a per-thread buffer. The script's return value and the captured output are serialized into
 * the "script_result" field. ScriptOutput is installed into System.out and System.err the first
 * time a trigger fires and stays there; it only redirects output while a thread has a buffer set.
 */
package com.beldevex.server.plugins.kernel.files;

import bsh.Interpreter;

import com.beldevex.db.ddl.TableDef;
import com.beldevex.server.plugins.kernel.filesystem.FileFieldTrigger;
import com.beldevex.server.plugins.kernel.filesystem.dbo.DBOFiletype;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_BINARYINTERNALBLOB;
import com.beldevex.server.plugins.kernel.filesystem.fields.FTF_INTERNALBLOB;
import com.beldevex.server.srvapi.SrvApiConsts;
import com.beldevex.server.srvapi.filesystem.IFileData;
import com.beldevex.server.srvapi.filesystem.fields.IField;
import com.beldevex.utils.ApiAlgs;
import com.beldevex.utils.IName;
import com.beldevex.utils.TFUtils;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class FTScriptRunner extends DBOFiletype {
	
	public FTScriptRunner() {
		super(SrvApiConsts.ReservedKeys.SYSTEM_DATA.getKey(), FTScriptRunner.class
				, null, null, 0L);
		
		// Both fields become columns of TScriptRunner; the trigger below reacts to writes of
		// f_script.
		addColumn(TScriptRunner.class, f_script);
		addColumn(TScriptRunner.class, f_script_result);
		addTrigger(new ScriptTrigger());
	}
	
	public static class TScriptRunner extends TableDef{
		
	}

	static public final FTF_INTERNALBLOB f_script = 
		new FTF_INTERNALBLOB("script");
	static public final FTF_BINARYINTERNALBLOB f_script_result = 
		new FTF_BINARYINTERNALBLOB("script_result");
	static {f_script.setMustHaveValue(true);}
	
	static public IName script = f_script;
	static public IName scriptResult = f_script_result;
	
	/**
	 * Loaded once at class load from the resource "FTScriptRunnerScript.bs" next to this class,
	 * and evaluated before every user script.
	 */
	static public final String stdScript;
	static {
		stdScript = TFUtils.readResource(FTScriptRunner.class, FTScriptRunner.class.getSimpleName() + "Script.bs");
	}
	
	static public class ScriptResult implements Serializable{
		public byte[] m_outputStream;
		public Object m_result;
		private static final long serialVersionUID = -6189769653123061653L;
		
		/**
		 * Decodes the captured output as UTF-8 and, if there is a result, appends it on a new
		 * line; for example, output "hi" and result 3 give "hi", a line separator, then "3".
		 */
		public String toString(){
			try {
				String res = new String(m_outputStream, "utf-8");
				if(null != m_result){
					res += System.getProperty("line.separator");
					res += m_result.toString();
				}
				return res;
			} catch (UnsupportedEncodingException e) {
				ApiAlgs.rethrowException(e);
			}
			return super.toString();
		}
	}

	/**
	 * Stands in for System.out and System.err: what a thread writes while it runs a script goes to
	 * that script's buffer, in UTF-8; what other threads write goes on to the replaced stream.
	 */
	static class ScriptOutput extends PrintStream {
		static final ThreadLocal<ByteArrayOutputStream> s_buf = new ThreadLocal<ByteArrayOutputStream>();

		ScriptOutput(PrintStream orig) {
			super(orig, true, StandardCharsets.UTF_8);
		}

		/**
		 * Synchronized, and the instanceof checks keep a stream from being wrapped twice when
		 * several threads run scripts.
		 */
		static synchronized void install() {
			if (!(System.out instanceof ScriptOutput))
				System.setOut(new ScriptOutput(System.out));
			if (!(System.err instanceof ScriptOutput))
				System.setErr(new ScriptOutput(System.err));
		}

		@Override
		public void write(int b) {
			// With no buffer set for this thread, bytes go on to the wrapped stream.
			ByteArrayOutputStream buf = s_buf.get();
			if (null == buf)
				super.write(b);
			else
				buf.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			ByteArrayOutputStream buf = s_buf.get();
			if (null == buf)
				super.write(b, off, len);
			else
				buf.write(b, off, len);
		}
	}

	public static class ScriptTrigger extends FileFieldTrigger {

		public ScriptTrigger() {
			super(FTScriptRunner.class, f_script);
		}

		@Override
		public void execute(IFileData data, IField field) {
			// A new interpreter for each run, so variables left by one script are not seen by the
			// next.
			Interpreter interpreter = new Interpreter();
			interpreter.setStrictJava(true);
			try {
				Object res = interpreter.eval(stdScript);
				
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] in = (byte[])data.getFieldData(script);
				ScriptResult vscriptResult;
				// Must happen before the buffer is set, or early prints would bypass it.
				ScriptOutput.install();
				try{
					// capture what this thread writes to stdout and stderr while the script runs
					ScriptOutput.s_buf.set(buf);
					
					String strIn = new String(in, "utf-8");
					res = interpreter.eval(strIn);
					vscriptResult = new ScriptResult();
					vscriptResult.m_result = res;
					vscriptResult.m_outputStream = buf.toByteArray();
				}finally{
					// Cleared even when the script throws, so a reused thread does not keep
					// capturing unrelated output.
					ScriptOutput.s_buf.remove();
				}
				
				// The returned value must be Serializable, or writeObject fails and the error is
				// rethrown.
				data.setFieldData(scriptResult, toByteArray(vscriptResult));
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
			}
		}

		private Object toByteArray(Object obj) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try {
				ObjectOutputStream outStream;
				outStream = new ObjectOutputStream(buf);
				outStream.writeObject(obj);
				outStream.close();
			} catch (Exception e) {
				ApiAlgs.rethrowException(e);
			}
			return buf.toByteArray();
		}

		@Override
		public String getFieldName() {
			return script.getName();
		}

	}
}
