/*
 * Static helpers produce pieces of the engine's request text. The Parse overloads assemble
 * Extract{...} from a service name and input, output, parameter and output-location fragments.
 * BufferInput, BufferOutput, InputFile, URLInput, FileOutput and OutputLocation produce those
 * fragments, and file paths pass through to_tgp_path before being quoted. The constructors store
 * the assembled text in the package-visible request field, which ParserEngineSession reads.
 */
package com.zenlenor.contentmaster;

import java.io.UnsupportedEncodingException;

public class Request
{
	String request;

	public Request(String service_name, String ins, String outsTgp)
	{
		request = Parse(service_name, ins, outsTgp);
	}
	public Request(String service_name, String ins, String outsTgp, String out_loc)
	{
		request = Parse(service_name, ins, outsTgp, out_loc);
	}
	/**
	 * Empty ins or outsTgp drops that clause; for example, Parse("s","","") gives
	 * Extract{service=Published("s");}. Unlike ParserEngineSession.buildRequest, no nullStream
	 * output is filled in.
	 */
	public static String Parse(String service_name, String ins, String outsTgp)
	{
		String retVal = "Extract{" +
				"service=" +
				"Published(\"" + service_name + "\")" + ";";
		if (ins.length() > 0)
		{	
			retVal += "input=" + ins + ";";	
		}
		if (outsTgp.length() > 0)
		{	
			retVal += "output=" + outsTgp + ";";	
		}

		retVal += "}";
		return retVal;
	}
	
	public static String Parse(String service_name, String ins, String outsTgp, String ol)
	{
		String retVal = "Extract{" +
				"service=" +
				"Published(\"" + service_name + "\")" + ";";
		if (ins.length() > 0)
		{	
			retVal += "input=" + ins + ";";	
		}
		if (outsTgp.length() > 0)
		{	
			retVal += "output=" + outsTgp + ";";	
		}
		if( ol.length() > 0)
		{
			retVal += "output_files_location=" + ol + ";";
		}

		retVal += "}";
		return retVal;
	}

	/**
	 * The parameters clause is added unconditionally, so op must not be null.
	 */
	public static String Parse(String service_name, String ins, String outsTgp, ServiceParameters op)
	{
		String retVal = "Extract{" +
				"service=" +
				"Published(\"" + service_name + "\")" + ";";
		if (ins.length() > 0)
		{	
			retVal += "input=" + ins + ";";	
		}
		if (outsTgp.length() > 0)
		{	
			retVal += "output=" + outsTgp + ";";	
		}
		retVal += "parameters=" + op.tgpString() + ";";

		retVal += "}";
		return retVal;
	}
	
	public static String Parse(String service_name, String ins, String outsTgp, ServiceParameters op, String outLoc)
	{
		String retVal = "Extract{" +
				"service=" +
				"Published(\"" + service_name + "\")" + ";";
		if (ins.length() > 0)
		{	
			retVal += "input=" + ins + ";";	
		}
		if (outsTgp.length() > 0)
		{	
			retVal += "output=" + outsTgp + ";";	
		}
		retVal += "parameters=" + op.tgpString() + ";";
		if ( outLoc.length() > 0 )
		{
			retVal += "output_files_location=" + outLoc +";";
		}

		retVal += "}";
		return retVal;
	}


	/**
	 * Builds the same text as the three-argument Parse.
	 */
	public static String Parse(String service_name, String ins, String outsTgp, boolean isExtract)
	{
		return Parse(service_name, ins, outsTgp);
	}

	/**
	 * A size of -1 means no size clause; 4096 gives InputFromBuffer{size=4096;}.
	 */
	public static String BufferInput(int bufferSize)
	{
		if (bufferSize == -1)
		{
			return "InputFromBuffer()";
		}
		else
		{
			return "InputFromBuffer{size=" + Integer.toString(bufferSize) + ";}";
		}
	}

	public static String BufferOutput()
	{
		return "StreamBufferedOutput()";
	}

	public static String InputFile(String fileName)
	{
		String TgpPath = to_tgp_path(fileName);

		return "LocalFile(" +
			"FilePath(\"" + TgpPath+ "\"))";
	}
	
	public static String URLInput( String URL )
	{
		return "URL(\"" + URL + "\")";
	}

	public static String FileOutput(String fileName)
	{
		// An empty file name selects nullStream instead of a file path.
		if (fileName.length() == 0)
		{
			return "nullStream";
		}
		String TgpPath = to_tgp_path(fileName);

		return "StreamOutput(\"" + TgpPath + "\")";
	}
	
	/**
	 * CURRENT_FOLDER maps to an empty string, and GUID_FOLDER with a null or empty location gives
	 * GuidFolder(). A type matching none of the four constants returns null.
	 */
	public static String OutputLocation( int type, String location )
	{
		String loc = null;
		if( type == OutputLocation.CURRENT_FOLDER ) { loc = ""; }
		else if( type == OutputLocation.RESULT_FOLDER ) loc = "ResultsFolder()";
		else if( type == OutputLocation.GUID_FOLDER )
		{ 
			if( location != null && location.length() > 0 ) loc = "GuidFolder(\"" + to_tgp_path(location) + "\")";
			else loc = "GuidFolder()";
		}
		else if( type == OutputLocation.SPECIFY_PATH ) loc = "SpecifyPath(\"" + to_tgp_path(location) + "\")";
		return loc;
		
	}
    
	    /**
	     * to_tgp_path
	     *
	     * Convert a path to a form understood by the TGP engine.
	     * 
	     * The path is encoded as UTF-8; backslashes become "/", ASCII bytes
	     * are kept as they are, and every other byte is written as
	     * <backslash><decimal value>.
	     */
	    static String to_tgp_path(String path)
	    {
	        try {
	            byte[]	b;
	            char	c;
	            
	            b = path.getBytes("UTF-8");
	            StringBuffer newPath = new StringBuffer();
	            for (int i = 0; i < b.length; i++) {
	                // Example: "C:\é" encodes to bytes C, :, backslash, 0xC3, 0xA9 and becomes
	                // "C:/\195\169". The backslash test comes first, but a negative byte cast to
	                // char is at least 0xFF80, so it never matches a backslash.
	                c = (char)b[i];
	                if (c == '\\')
	                    newPath.append('/');
	                else if (b[i] >= 0) {
	                    newPath.append(c);
	                } else {
	                    newPath.append('\\');
	                    newPath.append(b[i] + 256);
	                }
	            }
	            return new String(newPath);
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();	// says it doesn't know what "UTF-8" is
	            // If UTF-8 is not available, the path is returned unconverted.
	            return path;
	        }
	    }
}
