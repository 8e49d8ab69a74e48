/*
 * Serializable holder pairing a URL with an optional label, which starts empty; both are public
 * fields with accessors.
 */
package net.brirozo.bpm.data.api;

import java.io.Serializable;

/**
 * URL数据，该数据支持一个链接，和对应的可选标签
 *
 */
public class URLData implements Serializable{
	public static final long serialVersionUID = 1L;
	public String url;
	public String label="";
	/**
	 * Gives only the URL, so this is null until setUrl runs.
	 */
	public String toString(){
		return url;
	}
	public String getLabel() {
		return label;
	}
	public String getUrl() {
		return url;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public void setUrl(String url) {
		this.url = url;
	}


}
