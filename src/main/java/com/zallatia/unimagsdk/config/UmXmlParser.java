package com.zallatia.unimagsdk.config;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader.ReaderType;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the SDK's XML config: a root with a version attribute, profile elements (one named
 * "default" matches any device) and template elements for auto-config, each with the attributes
 * name, manufacturer, model (profiles only), toneFrequency, sampleRate, samplesPerBit and readers
 * (reader type names separated by blanks).
 */
public class UmXmlParser {
	/**
	 * What {@link #parseFile} found. version is null if the file could not be parsed.
	 */
	public static class UMXmlParseResult {
		public boolean fileExists;
		public String version;
		/** The profile for the device asked for, or null. */
		public StructConfigParameters config;
		/** The templates, if asked for and the file parsed, else null. */
		public List<StructConfigParameters> templates;
	}

	/**
	 * @param manufacturer device manufacturer whose profile is looked up, or null for none
	 * @param model device model whose profile is looked up
	 * @param templates true to read the templates too
	 */
	public static UMXmlParseResult parseFile(String path, String manufacturer, String model, boolean templates) {
		UMXmlParseResult result = new UMXmlParseResult();
		File file = new File(path);
		// When the file is missing, version, config and templates all stay null.
		result.fileExists = file.isFile();
		if(!result.fileExists) {
			return result;
		}
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler()); // throws on malformed XML without printing
			Element root = builder.parse(file).getDocumentElement();
			StructConfigParameters fallback = null;
			NodeList profiles = root.getElementsByTagName("profile");
			// A null manufacturer skips every profile, so config stays null; templates are still
			// read.
			for(int i = 0; i < profiles.getLength() && manufacturer != null; i++) {
				Element e = (Element) profiles.item(i);
				// A null model with a non-null manufacturer throws here, and the whole parse
				// fails.
				if(manufacturer.equalsIgnoreCase(e.getAttribute("manufacturer")) && model.equalsIgnoreCase(e.getAttribute("model"))) {
					result.config = toParameters(e);
					break;
				} else if("default".equals(e.getAttribute("name"))) {
					fallback = toParameters(e);
				}
			}
			if(result.config == null) {
				result.config = fallback;
			}
			if(templates) {
				List<StructConfigParameters> list = new ArrayList<StructConfigParameters>();
				NodeList nodes = root.getElementsByTagName("template");
				for(int i = 0; i < nodes.getLength(); i++) {
					list.add(toParameters((Element) nodes.item(i)));
				}
				result.templates = list;
			}
			// Set last, so any exception leaves it null. A missing attribute gives "", which still
			// counts as parsed.
			result.version = root.getAttribute("version");
		} catch (Exception e) {
			// malformed XML, a number that is not one, an unknown reader type
			result.config = null;
			result.templates = null;
		}
		return result;
	}

	private static StructConfigParameters toParameters(Element e) {
		Set<ReaderType> readers = EnumSet.noneOf(ReaderType.class);
		// " A  B " gives A and B. Names must match ReaderType constants exactly. An empty
		// attribute yields one empty name, which valueOf rejects, failing the whole file.
		for(String name : e.getAttribute("readers").trim().split("\\s+")) {
			readers.add(ReaderType.valueOf(name));
		}
		// A missing number attribute is "", which parseInt rejects.
		return new StructConfigParameters(e.getAttribute("name"),
				Integer.parseInt(e.getAttribute("toneFrequency")),
				Integer.parseInt(e.getAttribute("sampleRate")),
				Integer.parseInt(e.getAttribute("samplesPerBit")),
				readers);
	}
}
