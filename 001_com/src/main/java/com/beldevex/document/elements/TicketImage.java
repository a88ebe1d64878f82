/*
 * An image element holding its source reference (a type plus a link or an attachment id) and
 * HTML-style presentation attributes, which getCssStyle turns into an inline CSS string. The
 * lowercase string constants name those attributes, and the ALIGN_ values are the align settings
 * the class recognises. getCssStyle reads only the stored fields, so the setters can be called in
 * any order before it.
 */
package com.beldevex.document.elements;

import java.io.Serializable;

public class TicketImage extends TicketElement implements Serializable {
	public final static String BORDER = "border";
	public final static String WIDTH = "width";
	public final static String HEIGHT = "height";
	public final static String ALT = "alt";
	public final static String TITLE = "title";
	public final static String BORDER_COLOR = "bordercolor";
	public final static String HSPACE = "hspace";
	public final static String VSPACE = "vspace";
	public final static String ALIGN = "align";
	
	public final static String ALIGN_LEFT="left";
	public final static String ALIGN_RIGHT="right";
	public final static String ALIGN_TOP="top";
	public final static String ALIGN_BOTTOM="bottom";
	public final static String ALIGN_MIDDLE="middle";
	public final static String ALIGN_BASELINE="baseline";
	
	private static final long serialVersionUID = -4210729940020770073L;

	/**
	 * Values for setType; the field starts at 0, which matches none of these constants.
	 */
	public static final int EXTERNAL = 1;
	public static final int IDREF = 2;
	public static final int ATTACHMENT = 3;

	public TicketImage(){
	}

	private int m_type;
	private int m_border;
	private String m_bordercolor;
	private String m_align;
	private String m_hspace;
	private String m_vspace;
	private int m_width;
	private int m_height;
	private String m_alt;
	private String m_title;

	public int getBorder() {
		return m_border;
	}

	public void setBorder(int border) {
		this.m_border = border;
	}

	public String getBordercolor() {
		return m_bordercolor;
	}

	public void setBordercolor(String bordercolor) {
		this.m_bordercolor = bordercolor;
	}

	public String getAlign() {
		return m_align;
	}

	public void setAlign(String align) {
		this.m_align = align;
	}

	public String getHspace() {
		return m_hspace;
	}

	public void setHspace(String hspace) {
		this.m_hspace = hspace;
	}

	public String getVspace() {
		return m_vspace;
	}

	public void setVspace(String vspace) {
		this.m_vspace = vspace;
	}

	public String getAlt() {
		return m_alt;
	}

	public void setAlt(String alt) {
		this.m_alt = alt;
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String title) {
		this.m_title = title;
	}

	/**
	 * Both start as empty strings rather than null, so getLink and getAttFileId return non-null
	 * until explicitly set to null.
	 */
	private String m_attFileId="";
	private String m_link="";

	public String getLink() {
		return m_link;
	}

	public void setLink(String link) {
		m_link = link;
	}

	public int getType() {
		return m_type;
	}

	public void setType(int type) {
		m_type = type;
	}

	public int getWidth() {
		return m_width;
	}


	public void setWidth(int width) {
		m_width = width;
	}

	public int getHeight() {
		return m_height;
	}

	public void setHeight(int height) {
		m_height = height;
	}


	public void setAttFileId(String attFileId) {
		m_attFileId = attFileId;
	}

	public String getAttFileId() {
		return m_attFileId;
	}
	
	/**
	 * Builds the style from border, then align, then spacing; for example border 2 with no color,
	 * align "left" and vspace "5px" gives "border:2px solid black;float:left;margin:5px 0px;".
	 */
	public String getCssStyle(){
		StringBuilder style = new StringBuilder();
		
		// Zero or negative borders produce border:none; a null or blank color falls back to black.
		if(getBorder() > 0){
			style.append("border:");
			style.append(getBorder());
			style.append("px solid ");
			if(getBordercolor() != null && getBordercolor().trim().length() > 0){
				style.append(getBordercolor());
			}else{
				style.append("black");
			}
			style.append(";");
		}else{
			style.append("border:none;");
		}
		
		// Only five values map to CSS; ALIGN_BASELINE and any other string add nothing, and
		// matching is case-sensitive.
		if(getAlign() != null){
			if(ALIGN_LEFT.equals(getAlign())){
				style.append("float:left;");
			}else if(ALIGN_RIGHT.equals(getAlign())){
				style.append("float:right;");
			}else if(ALIGN_TOP.equals(getAlign())){
				style.append("vertical-align:top;");
			}else if(ALIGN_MIDDLE.equals(getAlign())){
				style.append("vertical-align:middle;");
			}else if(ALIGN_BOTTOM.equals(getAlign())){
				style.append("vertical-align:bottom;");
			}
		}
		
		boolean hspace = getHspace() != null && getHspace().trim().length() > 0;
		boolean vspace = getVspace() != null && getVspace().trim().length() > 0;
		// The margin shorthand takes the vertical value first and the horizontal second, so a
		// missing side is filled with 0px; values are appended as given, with no units added.
		if(hspace || vspace){
			style.append("margin:");
			
			if(vspace){
				style.append(getVspace());
			}else{
				style.append("0px");
			}
			style.append(" ");
			
			if(hspace){
				style.append(getHspace());
			}else{
				style.append("0px");
			}
			style.append(";");
		}
		
		return style.toString();
	}
}
