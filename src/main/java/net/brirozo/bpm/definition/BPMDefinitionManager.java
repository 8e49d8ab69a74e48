/*
 * Writes a process definition to a file as its UTF-8 XML and reads one back by decoding the whole
 * file and passing the text to BPMProcess.fromXML. Both methods log an IOException and rethrow it
 * as a BPMException with code IO_ERROR. Both release their stream through the close helper in a
 * finally block.
 */
package net.brirozo.bpm.definition;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.brirozo.bpm.engine.exception.BPMException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 把流程定义保存到文件、从文件读取流程定义（UTF-8编码的流程XML）.
 */
public class BPMDefinitionManager {
	private static final Log log = LogFactory.getLog(BPMDefinitionManager.class);

	private BPMDefinitionManager() {
	}

	/**
	 * 把流程的XML写入文件.
	 * 
	 * @param fileName
	 *            文件名
	 * @param process
	 *            流程
	 * @throws BPMException
	 *             IO_ERROR
	 */
	public static void SaveProcessToFile(String fileName, BPMProcess process) throws BPMException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(fileName);
			// FileOutputStream truncates an existing file, so the old definition is replaced, not
			// appended to.
			out.write(process.toXML().getBytes("UTF-8"));
		} catch (IOException e) {
			log.error("save process " + process.getId() + " to " + fileName, e);
			throw new BPMException("IO_ERROR", e.getMessage());
		} finally {
			close(out);
		}
	}

	/**
	 * 从文件读取流程.
	 * 
	 * @param fileName
	 *            文件名
	 * @return 流程，文件内容不是流程时返回null
	 * @throws BPMException
	 *             IO_ERROR
	 */
	public static BPMProcess LoadProcess(String fileName) throws BPMException {
		InputStream in = null;
		try {
			in = new FileInputStream(fileName);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// The whole file is collected before decoding, so a multi-byte UTF-8 character split
			// across two 8192-byte reads still decodes correctly.
			while ((len = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, len);
			}
			return BPMProcess.fromXML(new String(bytes.toByteArray(), "UTF-8"));
		} catch (IOException e) {
			log.error("load process from " + fileName, e);
			throw new BPMException("IO_ERROR", e.getMessage());
		} finally {
			close(in);
		}
	}

	/**
	 * Null is skipped because the stream constructor may throw before the variable is assigned. A
	 * failing close is only logged, so it neither hides the original IOException nor turns a
	 * finished save or load into an error.
	 */
	private static void close(java.io.Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			log.warn("close " + e.getMessage());
		}
	}
}
