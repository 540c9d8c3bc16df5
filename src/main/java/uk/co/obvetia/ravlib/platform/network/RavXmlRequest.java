package uk.co.obvetia.ravlib.platform.network;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import uk.co.obvetia.ravlib.common.network.RavParsingHttpRequest;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;

public class RavXmlRequest extends RavParsingHttpRequest{

    private Document mDocument = null;
    //*************************************************

    /**
     * The RavXmlRequest constructor
     */
    public RavXmlRequest(String aUrl, RavHttpRequestListener aListener) {
        super(aUrl, aListener);
    }


    //*************************************************

    /**
     * Parses the response data as XML.  Sets the mDocument value as long as the data was parsed successfully.
     * If the data had a syntax error then the RavError will not be null.
     *
     * @param aData - Unused; the response data of the request is parsed.
     *
     * @return RavError - null if parsed ok. RavError if not.
     */

    @Override
    public RavError parseData(byte[] aData) {
        RavError error = null;

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(getReponseData());
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Keep external entities out of the parse
            try {
                // These features stop the parser from loading external resources named by entity
                // declarations in the document.
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException unsupported) {
                // Parser does not support these features
            }
            // Entity references stay as nodes and are not replaced by their text.
            builderFactory.setExpandEntityReferences(false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            mDocument = builder.parse(bais);
        } catch (Exception ex) {
            error = new RavError(RavError.DOMAIN_NETWORK, -4);

            // TODO. Cope with error
            ex.printStackTrace();
        }

        return error;
    }

    public Document getDocument() {
        return mDocument;
    }

}
//////////////////////////////////////////////////////////////////////////////////////////////////
//********************************************EOF**************************************************
