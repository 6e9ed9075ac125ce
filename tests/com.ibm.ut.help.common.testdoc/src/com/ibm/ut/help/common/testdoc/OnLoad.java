package com.ibm.ut.help.common.testdoc;

import com.ibm.ut.help.common.ITopicOnLoadFunction;

/**
 * Test data: the on-load function of the test documentation.
 */
public class OnLoad implements ITopicOnLoadFunction {

	public String getFunction() {
		return "function testdocOnLoad(){\n\tdocument.body.className += ' testdocLoaded';\n}";
	}
}
