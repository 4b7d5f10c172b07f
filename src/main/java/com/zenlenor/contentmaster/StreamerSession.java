package com.zenlenor.contentmaster;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
  * 
  * StreamerSession is used for communication with Streamer services. 
  * A StreamerSession object is created, its exec() function is invoked to execute a 
  * buffer through the Streamer, then a loop is made over all the output messages 
  * available for the same input message.
  * 
*/

public class StreamerSession {

/**
 * 0 means the streamer was never created or has been released. Every public operation checks this
 * first.
 */
private long m_nativeStreamerPtr = 0;
/**
 * Set once in Initialize. Every *Ex method uses it to choose between the client and the native
 * methods.
 */
private boolean   bInProcessInvocation = true;
private Client client;
    
/**
 * Keeps only the port names, with null outputs. Entry i names outs[i+1] in convertOutputToMessage.
 */
AdditionalOutput [] m_additionalOutputs = null; //a local copy for the obj that will keep the args
                                                //to be set when nativ getNextOutputMessage will return
boolean execNullUsed = false;


/**
 * StreamerSession constructor.
 * @param serviceName	- Service name.
 * @param additionalInputs	- Array of AdditionalInput. To enable this streamer 
 * to receive additional inputs -- sent explicitly by the invoker of the service, 
 * or arriving from another application -- in addition to the main input.
 * Set this parameter to null if not needed.
 * @param additionalOutputs	- Array of AdditionalOutput. To enable this streamer 
 * to send additional outputs to the invoker of the service. Set this parameter
 * to null if not needed.
 * @param outputLocation	- Location of main output (if it's written to a file).
 * @param serviceParams	- Service parameters.
 * @param usrName  user name
 * @param pswd     password
 */
 	
private void Initialize(String serviceName
                        ,AdditionalInput[] additionalInputs
                        ,AdditionalOutput[] additionalOutputs
                        ,OutputLocation outputLocation
                        ,ServiceParameters serviceParams
                        ,String usrName
                        ,String pswd)
                        throws CMException {

    // Empty strings pass this check. The shorter constructors rely on that by passing "" for the
    // user name and password.
    if (serviceName == null  ||  outputLocation == null ||
        usrName == null || pswd == null) {
        throw new CMException(CMException.ERROR,
            "One of service-name, output-location, user-name or password is null");
    }

    if ( !ParserEngineSession.isEngineInitialized() ) {
        throw new CMException(ParserEngineSession.getInitializationStatus());
    }

    bInProcessInvocation = ParserEngine.isInProcess();
     
    // client is only fetched for server invocation. In process it stays null and is never used,
    // because every *Ex method branches on the flag.
    if (!bInProcessInvocation) { // Not in-Process invocation    
        client = ParserEngine.getClient();
    }

    String input_request = "";
    byte[][] input_buffer = null; 
    if(additionalInputs!=null){
        input_request = createAddInputRequest(additionalInputs);
        input_buffer = createAddInputBuffs(additionalInputs);
    }

    
    String output_request = "";
    if(additionalOutputs != null){
        output_request = createAddOutputRequest(additionalOutputs);
        m_additionalOutputs = createAddOutputsCopy(additionalOutputs);
    }
    
    String output_location = outputLocation.getRequestString();
    
    // A null parameter set is sent as an empty one.
    if ( serviceParams == null)
        serviceParams = new ServiceParameters();
    
    String tgp_params = serviceParams.tgpString();    
    
    NativeInterface ni = new NativeInterface();
    createStreamerEx(serviceName,  
                     input_buffer,
                     input_request,
                     output_request,
                     output_location,
                     tgp_params,
                     usrName,
                     pswd,
                     ni);
    
    
    // The status bytes are decoded as UTF-8, as convertOutputToMessage does.
    String status = new String(ni.status, StandardCharsets.UTF_8);	         
    
    Status st = new Status(status);
    if(!st.isGood()){ 
        throw new CMException(st);
    }
    
    // The pointer is stored only after a good status. A failed creation leaves it 0, so later
    // calls throw.
    m_nativeStreamerPtr = ni.nativeStreamerPtr;
    
}


private String createAddInputRequest(AdditionalInput[] AddInputs){
 
    // MultipleInput needs a main input. Only the request string built from it is used.
    InputBuffer mainInBuff = new InputBuffer("");
     MultipleInput mInp = new MultipleInput(mainInBuff, AddInputs);
     
     return mInp.getRequestString();
}


private byte[][] createAddInputBuffs(AdditionalInput[] AddInputs){
    
    int len = AddInputs.length;
    // Buffers keep the same order as the additional inputs, so index i matches the request string.
    byte[][] bBuff = new byte[len][];
    
    for(int i = 0; i< len; i++)
        bBuff[i] = AddInputs[i].getBuffer();

    return bBuff;
}


private String createAddOutputRequest(AdditionalOutput[] addOutArr)
    throws CMException {
    
    for ( AdditionalOutput ao : addOutArr ) {
        // Checked before the request is built, so no OutputFile port ever reaches the streamer.
        if ( ao.getOutput() instanceof OutputFile ) {
            throw new CMException(CMException.FATAL_ERROR,
                "OutputFile cannot be used in a streamer's additional output port");
        }
    }

    OutputBuffer mainOutBuff = new OutputBuffer();
    MultipleOutput mOut = new MultipleOutput(mainOutBuff, addOutArr);
    
    return mOut.getRequestString();
}


private AdditionalOutput[] createAddOutputsCopy(AdditionalOutput[] addOutArr){
    
    if(addOutArr == null)
        return null;
    
    int len = addOutArr.length;
    AdditionalOutput[] copies = new AdditionalOutput[len];
    for(int i = 0; i < len; i++)
        copies[i] = new AdditionalOutput(addOutArr[i].getName(),null);
    
    return copies;
    
}

/**
 * The short constructors use an empty user name and password.
 */
public StreamerSession ( String serviceName ) 
    throws CMException
{
      Initialize(serviceName
                ,null
                ,null
                ,new OutputLocation(OutputLocation.GUID_FOLDER)
                ,new ServiceParameters()
                ,""
                ,"");


}

public StreamerSession( String serviceName,
                        AdditionalInput[] additionalInputs,
                        AdditionalOutput[] additionalOutputs  )  
                    throws CMException{

    Initialize(serviceName
               ,additionalInputs
               ,additionalOutputs
               ,new OutputLocation(OutputLocation.GUID_FOLDER)
               ,new ServiceParameters()
               ,""
               ,"");


}

public StreamerSession( String serviceName, 
                  AdditionalInput[] additionalInputs,
                  AdditionalOutput[] additionalOutputs,
                  ServiceParameters serviceParams 
                 ) throws CMException
{
      
      Initialize(serviceName
                ,additionalInputs
                ,additionalOutputs
                ,new OutputLocation(OutputLocation.GUID_FOLDER)
                ,serviceParams
                ,""
                ,"");

}

public StreamerSession( String serviceName,
                        AdditionalInput[] additionalInputs,
                        AdditionalOutput[] additionalOutputs,
                        OutputLocation outputLocation,
                        ServiceParameters serviceParams,
                        String usrName, String pswd 		
            ) throws CMException {

      Initialize(serviceName
                ,additionalInputs
                ,additionalOutputs
                ,outputLocation
                ,serviceParams
                ,usrName
                ,pswd);


}

/**
 * StreamerSession constructor.
 * @param serviceName	- Service name.
 * @param outputLocation	- Location of main output (if it's written to a file).
 * @param serviceParams	- Service parameters.
 * @param usrName - Service user name. 
 * @param pswd - Service password
 */	
public StreamerSession( String serviceName,
                        OutputLocation outputLocation,
                        ServiceParameters serviceParams,
                        String usrName, String pswd          

                      ) 
      throws CMException 
{

      
      Initialize(serviceName
                ,null
                ,null
                ,outputLocation
                ,serviceParams
                ,usrName
                ,pswd
          

);


}


/**
 * Executes the input buffer through the streamer. After this call, the output 
 * messages created for this input are available through hasMoreOutputMessages () 
 * and getNextOutputMessage (). 
 * @param input	The input buffer to submit to the streamer.
 * @return	Returns the Status of the currently executed input buffer.
 * @exception CMException	Thrown if failed to execute the input query.<br>Exception 
 * is thrown also when StreamerSession for Server is invocated second time, while 
 * not all the output messages were processed with hasMoreOutputmessages () and 
 * getNextOutputMessage ().
 */
public Status exec (byte[] input) throws CMException {

    if ( m_nativeStreamerPtr == 0 ) {
        throw new CMException(CMException.FATAL_ERROR,
                "StreamerSession not initialized" +
                "or already destroyed.");
    }	

    // Marks the session to destroy itself once hasMoreOutputMessages() reports no further
    // messages. After that, every call throws.
    if (input == null)
    	execNullUsed = true;
    
    
    byte[] output = execStreamerEx ( m_nativeStreamerPtr, input );

    
    String status = new String( output, StandardCharsets.UTF_8);
    Status st = new Status(status);


    // Warnings are returned, not thrown, because isGood() accepts severities below 3.
    if(!st.isGood()){ 
        throw new CMException(st);
    }

    return st;
}


/**
 * Determines if more than one output message needs to be processed. Returns true if more output messages 
 * were created during the invocation ()  and need to be processed using getNextOutputMessage () function. 
 * This function is relevant when the maximum size of the output message has been reached or where the service 
 * generates more than one output message. 
 * @return	true - if more output messages are available for the same input message.
 * @exception	CMException	Thrown if hasMoreOutputMessages function fails.
 */
public boolean hasMoreOutputMessages() throws CMException {

    if ( m_nativeStreamerPtr == 0 ) {
        throw new CMException(CMException.FATAL_ERROR,
              "StreamerSession not initialized" +
              "or already destroyed.");
    }



    boolean bRes  = hasMoreOutputMessagesEx(m_nativeStreamerPtr);

	
	// destroy() zeroes the pointer, so any later call on this session throws "not initialized".
	if( bRes == false) //Was last message for that stream session
		if(execNullUsed) //inner streamer session&Request&Policy destruction
		    destroy();

    return bRes; 
}


/**
 * Gets the next output message associated with the same input message. Returns a StreamMessage 
 * object that contains the next output message and the status of the processed buffer.
 * @return	a StreamMessage object that contains the next output message and the processed buffer status.
 * @exception CMException Thrown when streamer has no more output messages
 * 				or if it has some error while getting the output message.
 */
public StreamMessage getNextOutputMessage() throws CMException {

    if ( m_nativeStreamerPtr == 0 ) {
        throw new CMException(CMException.FATAL_ERROR,
              "StreamerSession not initialized" +
              "or already destroyed.");
    }


    NativeInterface ni = new NativeInterface();
    int nNumOfAddOutputs = 0;
    if(m_additionalOutputs != null){
        nNumOfAddOutputs = m_additionalOutputs.length;
    }
    
    // Sized by the number of additional ports. The main output is added on top of that.
    OutputArrayCarrier oac =  new OutputArrayCarrier(nNumOfAddOutputs);
    getNextOutputMessageEx (m_nativeStreamerPtr , ni, oac);

    return convertOutputToMessage(oac, ni);
}

private StreamMessage convertOutputToMessage( OutputArrayCarrier oac, NativeInterface ni)
throws CMException
{
    byte[][] outs =oac.getArray(); 
    
    int outlen =0;
    if (outs !=null){
        outlen = outs.length;
    }
    
    String status = null;
    try{
        status = new String( ni.status, "UTF-8");
    }catch(UnsupportedEncodingException uee){
        throw new CMException(CMException.UNKNOWN_ERROR, "Failed to create Status string");
    }
    
    Status st = new Status(status);

    AdditionalOutput[] additionalOutputs = null;
    // Fewer than two entries means there is only a main output.
    if(outlen < 2)
        return new StreamMessage(outs[0],st, null);

    // outs[i+1] is paired with m_additionalOutputs[i], which relies on the order the ports had at
    // creation. For example, 2 ports give outs of length 3.
    additionalOutputs = new AdditionalOutput[outlen - 1];
    for(int i = 0; i < outlen - 1; i++){
        
        OutputBuffer ob = new OutputBuffer();
        ob.setOutputBuffer(outs[i+1]);

        String aoName = m_additionalOutputs[i].getName();
        
        additionalOutputs[i] = new AdditionalOutput(aoName, ob);
    }

    return new StreamMessage(outs[0],st, additionalOutputs);

}

protected void finalize () throws Throwable {

    // Releases the native streamer when destroy() was never called.
    if ( m_nativeStreamerPtr != 0 ) 
        releaseStreamerEx();
}


public void destroy() 
throws CMException
{
    // A repeated call does nothing, because the release zeroes the pointer.
    if( m_nativeStreamerPtr != 0 )
        releaseStreamerEx();

}

private void createStreamerEx
    (  String serviceName, 
       byte[][] inbs,
       String inputs, 
       String additionalOutputs,
       String output, 
       String params, 
       String usrName,
       String pswd,       
       NativeInterface ni)
  throws CMException
{

    if (!bInProcessInvocation) {
        ni.nativeStreamerPtr = client.initStreamerMultiPorts(serviceName
                ,output
                ,params
                ,inputs
                ,inbs
                ,additionalOutputs
                ,usrName
                ,pswd
                ,ni);
    }    
    else  {
        _createStreamer(serviceName, output, params, inputs, inbs, additionalOutputs
            , usrName, pswd, ni);
    }

    

}


private byte[]  execStreamerEx ( long nativeStreamer, byte[] input ) 
    throws CMException  { 

    byte[] outBuffer = null;
    
    if (!bInProcessInvocation) { // Not in-Process invocation 

        outBuffer = client.execStreamer(nativeStreamer, input);      

    } else {
        outBuffer = _execStreamer(nativeStreamer, input);
    }

    return outBuffer;
}


private boolean hasMoreOutputMessagesEx ( long nativeStreamer ) 
    throws CMException { 
    
    boolean bRes  = false;

    if (!bInProcessInvocation) { // Not in-Process invocation 

        bRes = client.hasMoreOutputMessages(nativeStreamer); 

    } else {
        bRes = _streamerHasMoreOutputMessages(nativeStreamer);
    }

     
    return bRes;
}


private void getNextOutputMessageEx ( long nativeStreamer, 
                                    NativeInterface ni, 
                                    OutputArrayCarrier oac )
    throws CMException 
{ 
    if (!bInProcessInvocation) { // Not in-Process invocation          
        client.getNextOutputMessageMultiPorts(nativeStreamer, ni, oac);
    } else {
        int nNumOfOutputs = oac.getNumOfOutputs();
        // The native result is [0] status, [1] main output, [2..] additional outputs, so it needs
        // nNumOfOutputs + 2 entries. For example, 2 ports give 4 entries and abuff gets 3.
        Object[] res = _getNextOutputMessage(nativeStreamer, nNumOfOutputs);
        byte[][] outs = (byte[][]) res;
        ni.status = outs[0];
        
        byte[][] abuff = new byte[nNumOfOutputs+1][]; //there is one more 
                                                    //than number of outputs.
                                                    // array[0] is the main output
        for(int i = 0; i < nNumOfOutputs + 1; i++)
            abuff[i] = outs[i+1];
        
        oac.setArray(abuff);
    }  
}


private void releaseStreamerEx()  
    throws CMException { 
    
      if ( m_nativeStreamerPtr != 0 ) {
          
          if ( !bInProcessInvocation ) 
          { // Not in-Process invocation 
              client.releaseStreamer(m_nativeStreamerPtr); 
          }
          else {
              _releaseStreamer(m_nativeStreamerPtr);
          }
          // Zeroed after release so that destroy() and finalize() never release the same streamer
          // twice.
          m_nativeStreamerPtr = 0;
      }
}


private static native void _createStreamer (  String serviceName
                                            , String output
                                            , String params
                                            , String inputs
                                            , byte[][] abBufs
                                            , String additionalOutputs
                                            , String usrName
                                            , String pswd
                                            , NativeInterface ni
                                            );


private static native byte[]  _execStreamer ( long nativeStreamer
                                             , byte[] input );

private static native boolean  _streamerHasMoreOutputMessages (  long nativeStreamer);

private static native Object[] _getNextOutputMessage ( long nativeStreamer
                                                        , int numOfOutputs  );

private static native void  _releaseStreamer ( long nativeStreamer);

/**
 * Filled by the client or the native calls. status holds the status XML bytes and
 * nativeStreamerPtr the streamer handle.
 */
class NativeInterface {

public long nativeStreamerPtr = 0;
public byte[] status = null;
public byte[] output = null;

}

}
