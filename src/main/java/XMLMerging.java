/*
 * Parses a fixed local XML file and prints its root element's local name, then parses an in-memory
 * request string through the same parseXMLDocument helper. The helper builds a namespace-aware,
 * coalescing DOM parser that loads neither external entities nor external DTDs. A failure in the
 * file step is printed, and the string step still runs.
 */
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLMerging {
	
	
	public static void main(String[] args) {
		InputStream in = null;
		String resourceName="C:\\nccm_shadow\\log4j_config_syslog.xml";
		try {
			in = new FileInputStream(resourceName);
			Document doc = parseXMLDocument(in);
			Element rootElement = doc.getDocumentElement();
			if(rootElement != null)
			{
				// getLocalName is filled in only because the parser is namespace aware; otherwise
				// DOM returns null here.
				String rootName = rootElement.getLocalName();
				System.out.println("Root element"+rootName);
			}
		} catch (Exception e) {
			System.out.println("Error- File not found -"+resourceName+". Reason -"+e);
			
		}
		
		String sampleXML1 = "";
		String sampleXML2 = "<Request requestId=\"11112\">\r\n" + 
				"    <Manage>\r\n" + 
				"        <Get>\r\n" + 
				"            <OSTypeList all=\"true\" pageLength=\"50\" start=\"1\"/>\r\n" + 
				"        </Get>\r\n" + 
				"    </Manage>\r\n" + 
				"</Request>\r\n" + 
				"";
		
		processAndMergeXML(sampleXML1,sampleXML2);
		
	}

	private static void processAndMergeXML(String sampleXML1, String sampleXML2) {
		Document doc = null;
		try {
			doc = parseXMLDocument(new ByteArrayInputStream(sampleXML2.getBytes("UTF-8")));
			doc.getDocumentElement();
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("Failed to parse the xml"+sampleXML2);
		}
		
		
	}
	
	public static final Document parseXMLDocument(InputStream xml) throws Exception {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true);
		      // XML parser is namespace aware
		      factory.setNamespaceAware(true);
		      // external entities and DTDs are not resolved
		      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		      // setFeature throws ParserConfigurationException if the parser does not know a
		      // feature. That is not a SAXException, so it propagates uncaught here.
		      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		      factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(xml);
		} // end try
		catch( SAXException sxe ) {
			// When the SAXException wraps another exception, its message is printed and the
			// wrapped exception is rethrown in its place.
			Exception  x = sxe;
		if (sxe.getException() != null)
		{
			System.out.println(sxe.getMessage());
			x = sxe.getException(); 
		}
		throw x;
		} // end catch
}	
	

}
