/*
 * Builds a textual Extract request for one named service from optional Input, Output,
 * ServiceParameters and OutputLocation objects, then runs it on the parser engine through exec.
 * Every public constructor funnels into initializeRequest, which stores the request text together
 * with the Input and Output objects. When exec runs, it copies the input buffers and sends the
 * request either through the client's exec2 or through the native _exec2 when the engine is in
 * process. It then checks the returned status and hands each buffer-type output its bytes. The
 * port accessors forward to MultipleOutput, and the static pass-throughs forward to ParserEngine.
 */
package com.zenlenor.contentmaster;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class ParserEngineSession
{
	private Object m_input;  // Keeps Input instance
	private Object m_output; // Keeps Output instance
	/**
	 * Sizes the OutputArrayCarrier built in exec; it stays 0 when no Output is given, so the
	 * carrier then has no slots.
	 */
	private int m_numOfOutputs; // Number of outputs of the Output instance
	private String m_request;
	private Status m_status;

	// Client API

	public ParserEngineSession(String name, Input input, Output output, OutputLocation ol){
		initializeRequest(name, input, output, null, ol);
	}
	
	public ParserEngineSession(String name, Input input, Output output, ServiceParameters op){
		initializeRequest(name, input, output, op, null);
	}
	
	public ParserEngineSession(String name, Input input, Output output, ServiceParameters op, OutputLocation ol)
	{
		initializeRequest(name, input, output, op, ol);
	}

	public ParserEngineSession(String name, Input input, Output output)
	{	
		initializeRequest(name, input, output, null, null);		
	}
	public ParserEngineSession(String name, Input input)
	{
		initializeRequest(name, input, null, null, null);		
	}
	public ParserEngineSession(String name, Output output)
	{
		initializeRequest(name, null, output, null, null);
	}
	public ParserEngineSession(String name)
	{
		initializeRequest(name, null, null, null, null);
	}
	/**
	 * The request text is built from the arguments first, and the fields are then set only for
	 * non-null arguments, so null leaves them at their defaults. A null output makes buildRequest
	 * emit output=nullStream.
	 */
	void initializeRequest(String name, Input input, Output output, ServiceParameters op, OutputLocation ol)
	{
		m_request = buildRequest(name, input, output, op, ol);
		
		if (input != null)
		{
			m_input = input;
		}
		if (output != null)
		{
			m_output = output;
			m_numOfOutputs = output.getOutputs().length;
		}
	}
	
	/**
	 * Takes the request text from an already built Request as it stands; the output count is not
	 * set here and stays 0.
	 */
	ParserEngineSession(Request r) 
	{
		m_request = r.request;
	}
	
	ParserEngineSession(Request r, Buffer b, Buffer out)
	{
			m_request = r.request;
			m_input = b;
			m_output = out;
	}

	public static boolean isEngineInitialized()
	{
		return ParserEngine.is_initialized();
	}
	
	public static Status getInitializationStatus()
	{
		return ParserEngine.getInitializationStatus();
	}
	
	/**
	 * Refuses to run, throwing with the engine's own initialization status, before any buffer is
	 * copied or request sent.
	 */
	public void exec() throws CMException
	{
		if ( ! ParserEngine.is_initialized() )
		{
			throw new CMException(ParserEngine.getInitializationStatus());
		}

		byte [][] ins = null;
		if (m_input != null)
		{
			ins = inputsToBuffers(((Input)m_input).getInputs());
		}
		// One slot per output entry, filled by exec2 and read back by index in
		// updateOutputBuffers.
		OutputArrayCarrier oac = new OutputArrayCarrier( m_numOfOutputs );
		Object[] raw_res = null;
		if( ! ParserEngine.isInProcess() ) 
		{	
			// The reply is a status string; a status that is not good throws before any output
			// buffer is touched.
			String status = ParserEngine.getClient().exec2(m_request, ins, oac);
			Status execStatus = new Status(status);
			if (!execStatus.isGood())
			{ 
				throw new CMException(execStatus);
			}
			if( m_output != null )
				updateOutputBuffers( oac );
		}
		else 
		{ 
			// The native call returns an array whose element 0 holds the UTF-8 status bytes, with
			// one element per output after it; convertArraysToOutput checks the status before
			// unpacking.
			raw_res = _exec2(m_request, ins, m_numOfOutputs);
			convertArraysToOutput(raw_res);
		}
	}
	
	/**
	 * Carrier slot i belongs to output entry i; entries without buffer output are skipped, and
	 * their slots are ignored.
	 */
	void updateOutputBuffers(OutputArrayCarrier oac) throws CMException
	{
		OutputBase[] outputs = ((Output)m_output).getOutputs();
		for (int i = 0; i < outputs.length; i++ )
		{	
			if ( outputs[i].hasBufferOutput() )
			{
				byte[] bb = oac.getArray()[i];
				outputs[i].setOutputBuffer(bb);
			}
		}
	}
	
	private Status convertArraysToOutput( Object[] raw_res) throws CMException
	{
		String statusStr = null;
		try
		{
			statusStr = new String((byte[])raw_res[0], "UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			throw new CMException(CMException.UNKNOWN_ERROR, "failed to read status");
		}
		Status status = new Status(statusStr);
		if (!status.isGood())
		{ 
			throw new CMException(status);
		}		
		if( m_output != null )
		{
			OutputBase[] outputs = ((Output)m_output).getOutputs();
			for (int i = 0; i < outputs.length; i++ )
			{	
				if ( outputs[i].hasBufferOutput() )
				{
					// element 0 holds the status, outputs follow
					byte[] bb = (byte[])raw_res[i+1];
					outputs[i].setOutputBuffer(bb);
				}
			}
		}
		return status;
	}

	/**
	 * Each non-empty buffer is copied, so the engine gets its own array; a null or zero-length
	 * buffer leaves a null slot, and the result always has as many slots as there are inputs.
	 */
	byte[][] inputsToBuffers(InputBase[] inputs)
	{
		int num = inputs.length;
		byte[][] retVal = new byte[num][];
		InputBase ib;
		byte[] buff;
		for(int i = 0; i < num; i++)
		{
			ib = inputs[i];
			buff = ib.getBuffer();
			if (buff != null && buff.length > 0)
			{
				// copy the array
				byte[] copy = new byte[buff.length];
				System.arraycopy(buff, 0, copy, 0, copy.length);
				retVal[i] = copy;
			}
			else
			{
				retVal[i] = null;
			}
		}
		return retVal;
	}
	
	/**
	 * Returns the stored output as it is unless it is a MultipleOutput; with no output this is
	 * null.
	 */
	public Output getDefaultPort() 
	{
		if ( ! (m_output instanceof MultipleOutput) )
		{
			return (Output)m_output;
		}
		return ((MultipleOutput)m_output).getDefaultPort();
	}
	
	public AdditionalOutput[] getAdditionalPorts()
	{
		if ( ! (m_output instanceof MultipleOutput) )
			return null; 
		return ((MultipleOutput)m_output).getAdditionalPorts();
	}

	public Output getAdditionalOutputPort( String name )
	{
		if ( ! (m_output instanceof MultipleOutput) )
			return null; 
		return ((MultipleOutput)m_output).getAdditionalOutputPort(name);
	}
	
	
	// ClientInterface pass throughs
	static public Vector getServices()
	{
		return ParserEngine.getServices();
	}
	public Status loadAllServices()
	{
		return ParserEngine.loadAllServices();
	}
	
	static public String getServiceLocation(String name)
	{
		return ParserEngine.locateService(name);
	}
	
	static public String getEngineVersion() throws CMException
	{
		return ParserEngine.getEngineVersion();
	}
	static public String getEngineSyntaxVersion() throws CMException
	{
		return ParserEngine.getEngineSyntaxVersion();
	}
	/**
	 * A null description from the engine becomes a ServiceInfo holding an empty string rather than
	 * null.
	 */
	static public ServiceInfo getServiceInfo(String service_name) throws CMException
	{
		String raw = ParserEngine.getServiceInfo(service_name);
		if(raw == null)
			return new ServiceInfo("");
		return new ServiceInfo(raw);
	}
	
	/**
	 * Example: name "inv" with no input, output, parameters or location gives
	 * Extract{service=Published("inv");output=nullStream;}. An object whose request string is
	 * empty adds no clause. So an Output with an empty string yields no output clause at all,
	 * while a null Output yields nullStream.
	 */
	private static String buildRequest(String service_name, Input ins, Output outs, ServiceParameters op, OutputLocation ol)
	{
		String retVal = "Extract{" +
				"service=" +
				"Published(\"" + service_name + "\")" + ";";
		if (ins != null)
		{
			String requestStr = ins.getRequestString();
			if (requestStr.length() > 0)
			{
				retVal += "input=" + requestStr + ";";	
			}
		}
		if (outs != null)
		{
			String requestStr = outs.getRequestString();
			if (requestStr.length() > 0)
			{
				retVal += "output=" + requestStr + ";";	
			}
		}
		else
		{
			retVal += "output=nullStream;";
		}
		if (op != null)
		{
			retVal += "parameters=" + op.tgpString() + ";";
		}
		if (ol != null)
		{
			String requestStr = ol.getRequestString();
			if (requestStr.length() > 0)
			{
				retVal += "output_files_location=" + requestStr + ";";
			}
		}
		
		retVal += "}";
		return retVal;
	}
	public String getRequestString()
	{
		return m_request;
	}
	
	private native static Object[] _exec2(String request, byte[][] inputs, int num_of_outputs);
}
