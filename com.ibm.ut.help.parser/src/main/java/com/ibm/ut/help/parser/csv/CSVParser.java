package com.ibm.ut.help.parser.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** 
 * Class for parsing a CSV (comma separated value) file. The first line in the file is assumed
 * to be a header line containing names for each column's data. This parser will ignore any
 * lines that begin with a '#' char.
 * 
 */
public class CSVParser {
	
	private boolean trimItems = true;		// flag indicating whether or not leading/trailing whitespace should be trimmed

	private List<List<String>> items = new ArrayList<List<String>>();
	private List<String> headers = new ArrayList<String>();
	
	/**
	 * Constructor.
	 */
	public CSVParser() {}
	
	/**
	 * Constructor.
	 * 
	 * @param startIndex Index of the first line to begin reading; currently ignored.
	 */
	public CSVParser(int startIndex) {}

	/**
	 * Parse the specified input stream.
	 * 
	 * @param inputStream InputStream to parse.
	 * @return List containing the CSV data.
	 * @throws IOException If unable to read input stream
	 */
	public List<List<String>> parse(InputStream inputStream) throws IOException {
		String line = null;
		
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		
		int count = 0;
		while ((line = br.readLine()) != null) {
			// count includes skipped lines, so only the physical first line can be the header;
			// stripping one '#' lets a commented header row still be read.
			if (count == 0 && line.startsWith("#")) { // remove leading # from first line if present
				line = line.substring(1);
			}
			if (!line.startsWith("#")) { // only use non-commented lines
				// No quote handling; String.split drops trailing empty fields, so "a,b,," gives
				// two items.
				String[] array = line.split(",");
				List<String> list = new ArrayList<String>();
				for (int i=0;i<array.length;i++) {
					// setTrim only affects later parse calls.
					list.add( (trimItems)?(array[i].trim()):(array[i]));
				}
				if (count == 0) {
					headers = list;
				}
				else {
					// items is never cleared, so a second parse call appends to the rows of the
					// first.
					items.add(list);
				}
			}
			count++;
		}
		return items;
	}
	
	/**
	 * Set the trim items flag, which indicates whether or not to trim
	 * leading/trailing whitespace.
	 * 
	 * @param trim Trim flag
	 */
	public void setTrim(boolean trim) {
		trimItems = trim;
	}
	
	/**
	 * Returns a list containing the data items.
	 * 
	 * @return List of data items.
	 */
	public List<List<String>> getItems() {
		return items;
	}
	
	/**
	 * Returns a list containing the headers.
	 * 
	 * @return List of headers.
	 */
	public List<String> getHeaders() {
		return headers;
	}
}
