package com.ibm.ut.ic.server.parser;

import com.ibm.ut.help.common.ic.IC;
import com.ibm.ut.help.common.web.URLUtil;
import com.ibm.ut.help.parser.ITagHandler;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;

import java.io.IOException;
import java.net.URL;

/**
 * Parses the toc.xml to check whether an Infocenter contains
 * Tag "<tocContributions/>"     or
 *     "<tocContributions></tocContributions>"
 *
 */
public class TocXmlParser implements ITagHandler {

	private TagParser parser = new TagParser();
	private boolean startTagElement, endTagElement;
	private boolean goodTocXml;
	
    /**
     * Checks the toc of the given infocenter.
     * @param ic 
     * @return true if the toc contains contributions
     */
    public boolean parse( IC ic )
    {
        return checkTocXml( ic );
    }
    
    /**
     * A method to read Tag elements of the toc.xml
     * @param element
     */
   public void startElement(TagElement element)
   {
   	// A self-closing tag means the TOC has no contributions. Both flags are cleared and parsing
   	// stops early.
   	if (element.toString().contains("<tocContributions/>")) {
   		startTagElement = false;
		endTagElement = false;
		parser.forceStop();	
   	} else if (element.toString().contains("<tocContributions>")) {
   		// An opening tag means contributions exist. Both flags are set together and parsing stops.
   		startTagElement = true;
   		endTagElement = true;
   		parser.forceStop();   		
   	}
   }

	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.ITagHandler#endElement(com.ibm.ut.help.parser.TagElement)
	 */
	public void endElement(TagElement element)
	{
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.ITagHandler#characters(com.ibm.ut.help.parser.TagElement, java.lang.String)
	 */
	public void characters( TagElement element, String chars )
	{
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ut.help.parser.ITagHandler#comment(java.lang.String)
	 */
	public void comment( String chunk )
	{
	}

    /**
     * Check the toc.xml to see whether it contains contributions.
     * @param ic
     * @return true if the toc contains contributions
     */
	public boolean checkTocXml( IC ic ) {
        try
        {
        	if (ic != null) {
        		// The TOC is fetched from the infocenter href plus "/toc".
        		parser.parse(URLUtil.getStream(new URL(ic.getHref() + "/toc")), this);
        		
                // startElement always sets both flags together, so the result is true only when an
                // opening tag was seen. If neither tag is found, the result is false.
                if( !getStartTagElement() && getEndTagElement()) {
                	goodTocXml = false;
                }
                else if( getStartTagElement() && !getEndTagElement()) {
                	goodTocXml = false;
                }
                else if( !getStartTagElement() && !getEndTagElement() ) {
                	goodTocXml = false;
                } else {
                	goodTocXml = true;
                }
        	} else {
        		goodTocXml = false;
        	}
        }
        catch( IOException e )
        {
            // A failed fetch or parse counts as having no contributions.
            return false;
        }

        return this.goodTocXml;
	}
	
    private boolean getEndTagElement() {
        return this.endTagElement;
    }
    
    private boolean getStartTagElement() {
        return this.startTagElement;
	}

	
		
}
