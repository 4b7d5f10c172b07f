package com.zenlenor.contentmaster;

/**
 * The AdditionalOutput class introduces additional data output into this interface.
 * These outputs are provided to write output produced by the ROS activity via
 * introduction of additional markers in the ROS.
 *
 */
public class AdditionalOutput extends OutputBase {
    
    /**
     * This constructor requires:
     * @name name of this auxiliary output. This should correspond to the name which the
     * ROS activity performed on this request wil use for this output.
     * @output output stream. This is the instance of any type of the basic Output object.
     */
    public AdditionalOutput(String name, Output output) {
        // The name should match the output name the ROS activity uses; MultipleOutput looks ports
        // up by it.
        m_name = name;
        m_output = output;
    }
    
    /**
     * Returns the same object as getOutput().
     */
    public Output getOutputPort() { return m_output; }
    
    public String getName() { return m_name; }
    
    /**
     * Buffer-related calls are passed straight to the wrapped output.
     */
    boolean hasBufferOutput() { return m_output.hasBufferOutput(); }
    
    void setOutputBuffer(byte[] buff) throws CMException { 
    	m_output.setOutputBuffer(buff); 
    } 
    
    /**
     * Example: name "log" gives AdditionalOutput("log",<wrapped output's request string>).
     */
    String getRequestString() {
    	return "AdditionalOutput(\"" + m_name + "\"," + m_output.getRequestString()+")";
    }

    Output getOutput() { return m_output; }
    
	private String m_name;
	private Output m_output;
}
