package com.ibm.ut.help.common;

import com.ibm.ut.help.parser.ITagHandler;
import com.ibm.ut.help.parser.TagParser;

import javax.servlet.http.HttpServletRequest;

/**
 * A topic modifier will get the output from the topic and modify it using a tag parser.
 */
public interface ITopicModifier extends ITagHandler{
  
  /**
   * @return true if the modification is enabled
   */
  public boolean isEnabled();
  
  /**
   * @param request
   *          the request
   * @return true if the output is ready to be modified
   */
  public boolean shouldModify(HttpServletRequest request);

  /**
   * @return true if the content was modified successfully
   */
  public boolean didModify();
  
  /**
   * Set the parser that will be used for performing the transformation
   * @param parser the parser
   */
  public void setParser(TagParser parser);
}
