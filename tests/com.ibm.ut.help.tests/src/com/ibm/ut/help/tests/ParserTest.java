/*
 * Checks three text parsers on in-memory input. The tag parser is checked for the order of its
 * start and text callbacks, for giving back unchanged markup as it was, and for attribute edits. A
 * handler stopping the parse partway is checked too. The JSON parser is checked on quoting,
 * escapes, lists and brackets inside strings, and on re-parsing its own output. The CSV parser is
 * checked on its header line, comment lines and trimming. Each input reaches a parser as a UTF-8
 * stream made by in, and no test shares state with another.
 */
package com.ibm.ut.help.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.ut.help.parser.TagAdapter;
import com.ibm.ut.help.parser.TagElement;
import com.ibm.ut.help.parser.TagParser;
import com.ibm.ut.help.parser.csv.CSVParser;
import com.ibm.ut.help.parser.json.JSONElement;
import com.ibm.ut.help.parser.json.JSONParser;

public class ParserTest {

	/**
	 * Turns a literal into UTF-8 bytes, so every parser reads the same stream type it would get
	 * from a file.
	 */
	static InputStream in(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Holds an attribute, a nested inline tag and a self-closing element. The round-trip assertion
	 * compares toString with this exact text, so any edit here must stay in the form the
	 * serializer writes back.
	 */
	static final String PAGE = "<html><head><title>T</title></head>"
			+ "<body><p class=\"x\">Hi <b>there</b></p><img alt=\"logo\"/></body></html>";

	/**
	 * Depth-first, pre-order search that returns the first element whose tag equals the given name
	 * exactly, or null. Children that are not TagElement, such as text runs, are skipped.
	 */
	static TagElement find(TagElement e, String tag) {
		if (tag.equals(e.getTag())) return e;
		for (Object kid : e.getChildren()) {
			if (kid instanceof TagElement) {
				TagElement found = find((TagElement) kid, tag);
				if (found != null) return found;
			}
		}
		return null;
	}

	@Test
	public void tagParseChangeAndSerialize() throws Exception {
		// Records a tag name on each start and "tag:text" on each character run, so the list
		// captures the order of events. End tags are not recorded.
		final List<String> events = new ArrayList<>();
		TagAdapter handler = new TagAdapter() {
			public void startElement(TagElement element) {
				events.add(element.getTag());
			}
			public void characters(TagElement element, String chars) {
				events.add(element.getTag() + ":" + chars);
			}
		};
		TagElement root = new TagParser().parse(in(PAGE), handler);
		// The text "Hi " is reported for p before b starts, and img, which has no text, adds only
		// its name.
		assertEquals(List.of("html", "head", "title", "title:T", "body", "p", "p:Hi ", "b", "b:there", "img"), events);
		// unchanged source comes back verbatim
		assertEquals(PAGE, root.toString());

		TagElement p = find(root, "p");
		// The source attribute is lowercase, so this expects lookup by name to ignore case.
		assertEquals("x", p.getProperty("CLASS"));
		// The test expects the edited value to be written in the attribute's old place, and the
		// untouched title to be written as it was. It also expects the removed alt attribute and
		// its value to vanish.
		p.setProperty("class", "y");
		find(root, "img").removeProperty("alt");
		String out = root.toString();
		assertTrue(out.contains("<p class=\"y\">Hi <b>there</b></p>"), out);
		assertTrue(out.contains("<title>T</title>"), out);
		assertFalse(out.contains("logo"), out);

		TagElement span = new TagElement("span");
		span.setProperty("id", "s");
		// A new element with no children is expected to serialize as a self-closing tag.
		assertEquals("<span id=\"s\"/>", span.serializeInline(0));
	}

	@Test
	public void parentTagAndStop() throws Exception {
		final List<String> parents = new ArrayList<>();
		TagAdapter handler = new TagAdapter() {
			public void characters(TagElement element, String chars) {
				// parser is the field the adapter exposes. Inside a title's text, the parent tag
				// is the enclosing item.
				parents.add(parser.getParentTag().getTag() + ">" + chars);
				// Stopping during the second title means the third item is never reported, which
				// leaves exactly two entries.
				if (chars.equals("two")) parser.forceStop();
			}
		};
		handler.parse(in("<rss><item><title>one</title></item><item><title>two</title></item><item><title>three</title></item></rss>"));
		assertEquals(List.of("item>one", "item>two"), parents);
	}

	@Test
	public void jsonParseAndWrite() {
		// Mixes double- and single-quoted strings with the other quote inside each, and adds an
		// empty array. The key after the nested array checks that parsing resumes correctly there.
		JSONElement root = new JSONParser().parse("{\"name\": \"It's here\", \"count\": 3, \"none\": [], \"items\": [{\"id\": 'say \"hi\"'}], \"after\": \"x\"}");
		assertEquals("It's here", root.getProperty("name"));
		assertEquals(3, root.getInt("count"));
		assertEquals(0, ((List<?>) root.get("none")).size());
		assertEquals("x", root.getProperty("after"));
		// No key "none after" may exist, which shows the empty array does not run its key into the
		// next one.
		assertNull(root.get("none after"));
		JSONElement item = (JSONElement) ((List<?>) root.get("items")).get(0);
		assertEquals("say \"hi\"", item.getProperty("id"));

		// written JSON parses back to the same values
		JSONElement back = new JSONParser().parse(root.toJSON(0));
		assertEquals("It's here", back.getProperty("name"));
		assertEquals(3, back.getInt("count"));
		assertEquals("x", back.getProperty("after"));
	}

	@Test
	public void jsonListsBackslashesAndBrackets() {
		// After Java unescaping, the JSON holds 'It\'s' and "C:\\dir\\", so the path value is
		// C:\dir\, ending with a backslash just before the closing quote. The comma in "a, b" and
		// the braces and brackets in name must be read as text, not structure.
		JSONElement root = new JSONParser().parse("{\"ids\": [1, 2], \"tags\": [\"a, b\", 'It\\'s'], \"path\": \"C:\\\\dir\\\\\", \"name\": \"x {y} [z]\", \"after\": \"w\"}");
		// Numbers inside lists come back as strings.
		assertEquals(List.of("1", "2"), root.get("ids"));
		assertEquals(List.of("a, b", "It's"), root.get("tags"));
		assertEquals("C:\\dir\\", root.getProperty("path"));
		assertEquals("x {y} [z]", root.getProperty("name"));
		assertEquals("w", root.getProperty("after"));

		// written JSON parses back to the same values
		JSONElement back = new JSONParser().parse(root.toJSON(0));
		assertEquals(List.of("1", "2"), back.get("ids"));
		assertEquals(List.of("a, b", "It's"), back.get("tags"));
		assertEquals("C:\\dir\\", back.getProperty("path"));
		assertEquals("x {y} [z]", back.getProperty("name"));
	}

	@Test
	public void csvHeaderCommentsAndTrim() throws Exception {
		CSVParser csv = new CSVParser();
		List<List<String>> rows = csv.parse(in("#name, url\n# a comment\n a , http://a\nb,http://b\n"));
		assertEquals(List.of("name", "url"), csv.getHeaders());
		assertEquals(List.of(List.of("a", "http://a"), List.of("b", "http://b")), rows);
	}
}
