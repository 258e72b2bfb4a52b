/*
 * Builds a flat XML string of escaped child elements inside a bean root element.
 */
package com.qh360.payUtil;

public class XmlBean {
	private String xml = null;
	public XmlBean(){
		xml = "<bean>";
	}
	public void put(String field,String value){
		// Only values are escaped; a null value becomes the text "null".
		xml += "<"+field+">"+String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</"+field+">";
	}
	public String getXml(){
		// Each call appends another closing tag, so call this or toString only once per bean.
		xml += "</bean>";
		return xml;
	}
	
	@Override
	public String toString(){
		xml += "</bean>";
		return xml;
	}
}
