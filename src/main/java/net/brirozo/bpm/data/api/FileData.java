/*
 * Serializable holder pairing a file path with a label; both are public fields, also reachable
 * through accessors.
 */
package net.brirozo.bpm.data.api;

import java.io.Serializable;

/**
 * 文件数据
 *
 */
public class FileData implements Serializable{
	public static final long serialVersionUID = 1L;
	public String filePath;
	public String label="";
	/**
	 * Gives only the path, so this is null until setFilePath runs; the label is left out.
	 */
	public String toString(){
		return filePath;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}


}
