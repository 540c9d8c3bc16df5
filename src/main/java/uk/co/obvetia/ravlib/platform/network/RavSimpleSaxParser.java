package uk.co.obvetia.ravlib.platform.network;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.obvetia.ravlib.common.debug.RavLog;

/**
 * The RavSimpleSaxParser is a wrapper to the SAX parser.  It simplifies it
 * into a basic parser that passes element values and attributes on to a
 * stack of RavSaxParsingObjectInstance handlers.
 */
public class RavSimpleSaxParser extends DefaultHandler {

	/** Used for the internal string builder */
	private StringBuilder 	mStringBuilder = new StringBuilder();
	private boolean 		mDumpXml 	= false;
	/**
	 * Names of the currently open elements, innermost last. Names are added in startElement and
	 * removed in endElement.
	 */
	private Vector<String> 			mElementStack 	= new Vector<String>(); 
	
	/**
	 * Interface to the object's class that wishes to parse data 
	 */
	public interface 				RavSaxParsingObjectInstance
	{
		/** The start of a new element has been found.  If the object uses a sub
		 * object, return a new instance of the sub object.  Otherwise return null
		 * @param elementName The name of the element found
		 * @return The handler of the object or null if the parent's object's handler should be used
		 */
		RavSaxParsingObjectInstance startOfNewElement(String elementName);
		
		/** Specifies if the element has ended
		 * @param elementName Name of the element found 
		 * @return true if the element has ended and the parser should return to the parent handler
		 */
		boolean 					isClosingElement(String elementName);
		
		/** The element with the given name has an attribute value specified.
		 * @param elementName The name of the element
		 * @param attributeName The name of the attribute
		 * @param value The value of the attribute
		 */
		void 						elementAttribute(String elementName, String attributeName, String value);
		
		/** The element with the given name has a string value.
		 * @param elementName Name of the element
		 * @param value Decoded value of the element's contents 
		 */
		void 						elementStringValue(String elementName, String value);
		
	}
	
	/** The stack of parsing objects.  Initalised with the root object */ 
	private Stack<RavSaxParsingObjectInstance> 	mParsingObjectStack = null;
	
	/**
	 * The root object stays at the bottom of the stack. If it ever returns true from
	 * isClosingElement, it is popped, and the next element throws because lastElement() is called
	 * on an empty stack.
	 */
	public RavSimpleSaxParser(RavSaxParsingObjectInstance rootObject)
	{
		mParsingObjectStack = new Stack<RavSimpleSaxParser.RavSaxParsingObjectInstance>();
		mParsingObjectStack.push(rootObject);
	}
	
	@Override
	public void startDocument() throws SAXException
	{  
		if(mDumpXml)
		{
			RavLog.logV(getClass().getName().toString(), "Start Xml Parser");
		}		
	}

	@Override
	public void endDocument() throws SAXException
	{	
		if(mDumpXml)
		{
			RavLog.logV(getClass().getName().toString(), "End Xml Parser");
		}
		
	}
	
	@Override	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		mElementStack.addElement(qName);
		if(mDumpXml)
		{
			RavLog.logV(getClass().getName().toString(), namespaceURI + " <"+qName+">");	
		}		
		
		//Clear the string data
		mStringBuilder.setLength(0);
		
		// The current top decides whether this element gets its own handler. If one is returned,
		// it is pushed first, so it receives this element's attributes and value.
		RavSaxParsingObjectInstance currentObject = mParsingObjectStack.lastElement();
		RavSaxParsingObjectInstance newObject = currentObject.startOfNewElement(qName);
			
		if(newObject != null)
		{
			mParsingObjectStack.push(newObject);
			currentObject = newObject;
		}		
		
		
		// Attributes are reported by local name to whichever object is on top after any push.
		for (int i = 0; i < atts.getLength(); i++) { 
			String attributeName = atts.getLocalName(i);
			String attributeValue = atts.getValue(i);
			currentObject.elementAttribute(qName, attributeName, attributeValue);
		} 		
		
	}	
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
	{		
		if(mDumpXml)
		{
			RavLog.logV(getClass().getName().toString(), mStringBuilder.toString() + "</"+qName+">");
		}
		mElementStack.removeElementAt(mElementStack.size()-1);
		
		RavSaxParsingObjectInstance currentObject = mParsingObjectStack.lastElement();
		// The value is the text since the last start or end tag. For an element with children,
		// that is only the text after its last child.
		currentObject.elementStringValue(qName, mStringBuilder.toString());
		
		// The pop happens after the value is delivered, so a closing handler still receives its
		// own element's text.
		if(currentObject.isClosingElement(qName))
		{
			mParsingObjectStack.pop();
		}
		
		mStringBuilder.setLength(0);
	}

	/**
	 * SAX may split one text run over several calls. Appending joins the pieces.
	 */
	@Override
	public void characters(char ch[], int start, int length) 
	{
		//Just Append the character data to our string data
		mStringBuilder.append(ch, start, length);
	}	

}
