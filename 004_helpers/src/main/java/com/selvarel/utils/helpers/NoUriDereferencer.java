/*
 * Dereferences the XML signature reference that has no URI to the bytes it was built with (the
 * element that SignXmlDocument signs, serialised); references with a URI go to the default
 * dereferencer of the DOM XMLSignatureFactory.
 */
package com.selvarel.utils.helpers;

import java.io.InputStream;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureFactory;

public class NoUriDereferencer implements URIDereferencer {

    private final InputStream inputStream;

    public NoUriDereferencer(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public Data dereference(URIReference uriReference, XMLCryptoContext context) throws URIReferenceException {
        if (uriReference.getURI() != null) {
            return XMLSignatureFactory.getInstance("DOM").getURIDereferencer().dereference(uriReference, context);
        }
        return new OctetStreamData(inputStream);
    }
}
