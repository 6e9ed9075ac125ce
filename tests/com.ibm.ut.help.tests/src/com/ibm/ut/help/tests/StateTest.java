/*
 * Tests the progress-state model. A monitor created per transaction id by the shared StateHandler
 * records the job, message, percent and error of a task in a State. read writes that State to XML
 * and parses it back to prove the escaping survives. The handler is a singleton shared across
 * tests, so each test uses its own id. The last test checks the XML export of plug-in preference
 * customizations.
 */
package com.ibm.ut.help.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.ibm.ut.help.state.State;
import com.ibm.ut.help.state.StateHandler;
import com.ibm.ut.help.state.customization.ProductCustomizer;
import com.ibm.ut.help.state.monitor.ProgressMonitor;

public class StateTest {

	/**
	 * Round-trips a state through toXML and the stream constructor, as a client reading the state
	 * would.
	 */
	static State read(State state) {
		return new State(new ByteArrayInputStream(state.toXML().getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void taskProgressCancelAndXml() {
		StateHandler handler = StateHandler.getInstance();
		ProgressMonitor monitor = handler.createTask("xid-1");
		// The ampersand and angle brackets in these strings check XML escaping on the way out and
		// back.
		monitor.beginTask("Install A & B", 4);
		monitor.subTask("copy <plugins>");
		monitor.worked(1);

		State state = read(handler.getState("xid-1"));
		assertEquals("Install A & B", state.getJob());
		assertEquals("copy <plugins>", state.getMessage());
		// One unit of work done out of 4 gives 25 percent.
		assertEquals(25, state.getPercent());
		assertEquals(1, state.getId());

		// Cancelling by id reaches the monitor that createTask returned. An unknown id is ignored
		// and no state is created for it.
		handler.setCanceled("xid-1", true);
		assertTrue(monitor.isCanceled());
		assertTrue(monitor.isCancellationInProgress());
		handler.setCanceled("unknown", true);
		assertNull(handler.getState("unknown"));

		monitor.done();
		// done is expected to raise the percent to 100 whatever work was reported.
		assertEquals(100, handler.getState("xid-1").getPercent());
	}

	@Test
	public void errorAndStackSurviveXml() {
		ProgressMonitor monitor = StateHandler.getInstance().createTask("xid-2");
		// An indeterminate task reports its percent as -1, and that value survives the XML round
		// trip.
		monitor.setIndeterminate(true);
		monitor.throwException(new IllegalStateException("bad <site> & more"));
		State state = read(monitor.getState());
		assertEquals(-1, state.getPercent());
		assertEquals("bad <site> & more", state.getError());
		// The stack text is expected to begin with the exception's toString followed by a newline.
		assertTrue(state.getStack().startsWith("java.lang.IllegalStateException: bad <site> & more\n"), state.getStack());
	}

	@Test
	public void errorWithoutMessageSurvivesXml() {
		State state = new State(2, "Install", "Copy", 40, new NullPointerException());
		// toString joins job, message and percent with '#', then "ID: " and the id, then a newline
		// and the exception. An exception without a message reads back with its class name as the
		// error.
		assertEquals("Install#Copy#40#ID: 2\njava.lang.NullPointerException", state.toString());
		assertEquals("java.lang.NullPointerException", read(state).getError());
	}

	@Test
	public void numbersInSeveralPieces() {
		// The standard character references make each number arrive in more than one text piece
		// ("1", "2" and "4", "0"). State must join the pieces before reading 12 and 40.
		State state = new State(new ByteArrayInputStream("<state><id>1&#50;</id><percent>4&#48;</percent></state>".getBytes(StandardCharsets.UTF_8)));
		assertEquals(12, state.getId());
		assertEquals(40, state.getPercent());
	}

	@Test
	public void exportPluginCustomizations() throws Exception {
		String xml = ProductCustomizer.serializePluginCustomizations();
		assertTrue(xml.startsWith("<?xml"), xml);
		// The expected export has one tab-indented element per bundle. Each key is prefixed with
		// the bundle id and a slash, and & and " in values are escaped as &amp; and &quot;.
		assertTrue(xml.contains("\t<bundle name=\"com.ibm.ut.help.tests\">\n\t\t<customization"
				+ "\n\t\t\tcom.ibm.ut.help.tests/greeting=\"hello\""
				+ "\n\t\t\tcom.ibm.ut.help.tests/url=\"http://h/p?a=b&amp;c=&quot;d&quot;\"/>\n\t</bundle>\n"), xml);
	}
}
