/*
 * Creates, reads and writes W3C DOM documents through the JAXP parser and transformer factories.
 * Every failure becomes a null or false result that is logged only at trace level, so callers must
 * check the return value and should not expect an exception.
 */
package elbelor.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlUtil {
	protected static Logger log = LoggerFactory.getLogger(XmlUtil.class);

	/**
	 * 빈 Document. 실패하면 null
	 */
	public static Document xmlCreate() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			log.trace("xmlCreate failed", e);
			return null;
		}
	}

	/**
	 * 파일을 읽어 Document로. 실패하면 null
	 */
	public static Document xmlLoad(String path) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turns on the parser feature that rejects any document with a DOCTYPE declaration, so
			// such a file fails to parse and the method returns null.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return dbf.newDocumentBuilder().parse(new File(path));
		} catch (Exception e) {
			log.trace(new StringBuilder("xmlLoad failed : ").append(path).toString(), e);
			return null;
		}
	}

	/**
	 * Document를 UTF-8 XML 파일로 저장
	 */
	public static boolean xmlSave(String path, Document doc) {
		try {
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			// The encoding set here is also the one declared in the XML header of the written
			// file; indenting is only a hint to the transformer.
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.transform(new DOMSource(doc), new StreamResult(new File(path)));
			return true;
		} catch (Exception e) {
			log.trace(new StringBuilder("xmlSave failed : ").append(path).toString(), e);
			return false;
		}
	}
}
