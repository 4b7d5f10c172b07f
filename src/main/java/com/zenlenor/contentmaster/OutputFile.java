package com.zenlenor.contentmaster;

/**
 * A Stream Output used to pass file outputs to the engine.
 * 	 This contains the file name.
 */
public class OutputFile extends Output {
  /**
   * create an output pointing to a file
   *   @param file name of the output file
   */
  public OutputFile(String file) {    
    if (file.length() == 0)  {
      req = "nullStream";
      return;
    }
    // The path is converted by Request.to_tgp_path before it is quoted into the StreamOutput
    // request.
    m_fileName = Request.to_tgp_path(file);
    req = "StreamOutput(\"" + m_fileName + "\")";
  }
  
  /**
   * returns the file name of this Ouput
   */
  public String getFileName() {
    // Returns the converted path, not the argument as given.
    return m_fileName;
  }

  String m_fileName = "";
}
