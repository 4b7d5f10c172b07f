/*
 * Holds a service description as an XML string returned by the engine. getAsXml returns it
 * unchanged, and extractSimpleProperty passes it to ParserEngine to extract one named element.
 */
package com.zenlenor.contentmaster;

import java.io.Serializable;

public class ServiceInfo implements Serializable
{
	private String m_xmlstr;
	ServiceInfo(String xmlstr)
	{
		m_xmlstr = xmlstr;		
	}
		
	public String getAsXml()
	{
		return m_xmlstr;
	}
	
	public String extractSimpleProperty(String elementName) throws CMException
	{
		return ParserEngine.getXMLElementWithException(m_xmlstr, elementName);
	}
		
}
