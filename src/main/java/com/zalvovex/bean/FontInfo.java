package com.zalvovex.bean;

import java.io.Serializable;

/**
 * One font row of the fonts table, as the activities hand it on in extras.
 */
public class FontInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String fontTitle;
	public String fontName;
	public String locale;
	public int totalBytes;
	public float price;
	public String fontUrl;
	public String fontPath;
	public int downloadLength;
	public int fontStatus;
	public String fontSampleName;
	public String fontSampleUrl;
	public String fontSamplePath;
}
