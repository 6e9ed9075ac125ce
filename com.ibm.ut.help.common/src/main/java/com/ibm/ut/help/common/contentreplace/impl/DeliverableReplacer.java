package com.ibm.ut.help.common.contentreplace.impl;

import com.ibm.ut.help.common.IContentReplacer;
import com.ibm.ut.help.common.connector.PlatformConnector;

import java.util.Locale;

/**
 * This class replaces a match in content with a value chosen
 * by the running platform
 */
public class DeliverableReplacer implements IContentReplacer {

    /**
     * value to insert when rcp is the current environment
     */
    private String rcp;
    
    /**
     * value to insert when ide is the current environment
     */
    private String ide;
    
    /**
     * value to insert when ic is the current environment
     */
    private String ic;
    
    /**
     * Construct a replacer that inserts the appropriate replacement based
     * on what deliverable/platform is running
     * 
     * @param rcp the replacement string for RCP
     * @param ide the replacement string for IDE
     * @param ic the replacement string for IC
     */
    public DeliverableReplacer(String rcp, String ide, String ic) {
        this.rcp = rcp;
        this.ide = ide;
        this.ic = ic;
    }
    
    @Override
    public String replace(String match) {
        // The match is ignored and only the platform decides the result. RCP is checked before
        // IDE, and any other case, including neither flag set, gets the ic value.
        if(PlatformConnector.isRCP()) {
            return rcp;
        } else if(PlatformConnector.isIDE()) {
            return ide;
        }
        return ic;
    }
    
    /**
     * Replacement values are fixed at construction, so the locale has no effect.
     */
    @Override
    public void setLocale(Locale locale) {
    }

}
