/*
 * Answers the login and error-page tests. doPost signs in through AuthenticationService with
 * UserAdminAuthenticator and echoes the user, while doGet renders a fixed ErrorStatus on the error
 * page.
 */
package com.ibm.ut.help.common.tests;

import com.ibm.ut.help.common.MessageLibrary;
import com.ibm.ut.help.common.error.ErrorStatus;
import com.ibm.ut.help.common.security.AuthDetails;
import com.ibm.ut.help.common.security.AuthenticationService;
import com.ibm.ut.help.common.security.UserAdminAuthenticator;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test helper: a protected service in the help web app. POST signs in through
 * AuthenticationService with UserAdminAuthenticator; GET shows an error status in error.jsp.
 */
public class ProtectedServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// The title string is shown on the login page, where the login test looks for it.
		AuthDetails details = AuthenticationService.login(new UserAdminAuthenticator(), req, resp, "Protected test service");
		// A null result means the user is not signed in. The login page or JSON error the tests
		// read is then the whole response, since nothing is written here.
		if (details != null) {
			resp.getWriter().print("signed in: " + details.getUser());
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		// This is the same status the errorStatus test builds, but the topic link is based on the
		// request's context path, so helpHref points into this web app.
		ErrorStatus status = new ErrorStatus("CRRHS0105I",
				MessageLibrary.getErrorFormat("CRRHS0105I", "Sample", Locale.ENGLISH), "com.ibm.ut.help.common");
		status.searchForTopic(new String[] { "/com.ibm.ut.help.common.testdoc/html/topic.htm" }, Locale.ENGLISH,
				req.getContextPath());
		AuthenticationService.error(req, resp, status);
	}
}
