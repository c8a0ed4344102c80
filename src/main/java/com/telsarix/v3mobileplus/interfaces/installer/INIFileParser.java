/*
 * Parses an INI-style text stream into a map from section name to key/value map, plus an optional
 * "CRC" entry. doParsing must run first: it fills mParsingData through mainParser and lineParser,
 * and every getter reads that shared map. A failed parse leaves the map null, so getValue then
 * answers null.
 */
package com.telsarix.v3mobileplus.interfaces.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class INIFileParser {
	
	private final boolean DEBUG = false;
	private final String TAG = "MobileCommon/INIFileParser";
	
	private Map<String, Map<String, String > > mParsingData = null;
	
	/**
	 * Splits at the first '=' only, without trimming, so "a=b=c" gives ["a", "b=c"]. Returns null
	 * when there is no '=', when the line starts with '=', or when '=' is the last character, so
	 * entries with an empty key or value are dropped.
	 */
	private ArrayList<String> lineParser(String str) {
	
		ArrayList<String> vec = new ArrayList<String>();
		vec.clear();
		int indexEqual = str.indexOf("=");
		
		if(indexEqual > 0 && indexEqual != (str.length() - 1)) {
			
			vec.add(str.substring(0,indexEqual));
			vec.add(str.substring(indexEqual+1));
		} else {
			vec = null;
		}
		return vec;
	}
	
	private boolean mainParser(InputStream assetsFileStream) {
		
		boolean bRet = true;
		mParsingData = null;
		mParsingData = new HashMap<String, Map<String, String > >(); 
		mParsingData.clear();
		
		if(assetsFileStream == null) {
			bRet = false;		
		} else {			
			InputStreamReader in = new InputStreamReader(assetsFileStream);
			BufferedReader bufreader = new BufferedReader(in);
			String line = null;
			
			try {
				while((line = bufreader.readLine()) != null) {					
					
					// A section runs from its "[name]" line to the next blank line or the end of
					// input. A repeated section name replaces the whole earlier section, and a
					// repeated key keeps the later value. Lines outside a section that do not
					// start with "<" are ignored.
					if(true == line.startsWith("[")) {
						Map<String, String > dicName = new HashMap<String, String >();
						dicName.clear();
						
						String parentName = line.substring(1, line.indexOf("]"));
						
						line = bufreader.readLine();
						
						while(line != null && line.trim().length() > 0) {
							// dic Parsing
							ArrayList<String> vec = null;
							vec = lineParser(line);
							if(vec != null) {
								// lineParser yields exactly one pair, so this loop does a single
								// put.
								for (int i = 0; i < vec.size(); i++,i++) {									
									dicName.put(vec.get(i), vec.get(i+1));					  
								}
								vec.clear();
							}
							line = bufreader.readLine();
							
							if(line == null) {
								break;
							}
						}
						mParsingData.put(parentName, dicName);
					}	
					
					// After a section, line holds the blank line that ended it, or null when the
					// input ended inside the section.
					if(line == null) {
						break;
					}
					
					// CRC line: <key:value>
					if(true == line.startsWith("<")) {
						// Each "<key:value>" line replaces the whole "CRC" map, so only the last
						// such line is kept.
						Map<String, String > dicName = new HashMap<String, String >();
						dicName.clear();
						
						String crcValue = line.substring(line.indexOf(":") + 1, line.indexOf(">"));
						
						dicName.put(line.substring(1, line.indexOf(":")), crcValue);
						mParsingData.put("CRC", dicName);
					}
				}// while((line = bufreader.readLine()) != null) {
				
				bufreader.close();
				in.close();

			} catch (IOException e) {
				bRet = false;
			}			
		}
		
		return bRet;
	}
	
	/**
	 * Turns a failed parse into a null map, which the getters below depend on.
	 */
	public boolean doParsing(InputStream assetsFileStream) {
		
		boolean bRet = mainParser(assetsFileStream);
		if(bRet == false) {
			mParsingData = null;
		}
		return bRet;
	}
	
	/**
	 * Appends the section's keys in HashMap order without clearing firstKey, and always returns 0.
	 * It needs a successful parse and an existing section.
	 */
	public int getFirstKeyMapData(ArrayList<String> firstKey, String category) {
		Map<String, String> dicName = mParsingData.get(category);
		Set<String> set = dicName.keySet();
		Iterator<String> iter = set.iterator();
		while(iter.hasNext()) {
			String entry = iter.next();
			firstKey.add(entry);
		}
			
		
		return 0;
	}
	
	public int getFirstKeySize(String category) {
		Map<String, String> dicName = mParsingData.get(category);
		return dicName.size();
	}
	 
	public String getValue(String parentKey, String key) {
		
		String value = null;
		
		if(mParsingData == null) {
			return null;
		}
		
		Map<String, String> dicName = mParsingData.get(parentKey);
		
		if(dicName == null) {
			return null;
		}
		
		value = dicName.get(key);
		
		return value;		
	}
	
	/**
	 * Returns the live map itself, so changes the caller makes show up in later lookups.
	 */
	public Map<String, Map<String, String > > getParsingData() {
		return mParsingData;
	}
}
