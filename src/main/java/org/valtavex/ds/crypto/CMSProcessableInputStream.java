package org.valtavex.ds.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;

/**
 * CMS content of type data read from a stream, such as the signed byte ranges that PDFBox hands
 * out for external signing.
 */
public class CMSProcessableInputStream implements CMSTypedData 
{
	private final InputStream in;
	
	public CMSProcessableInputStream(InputStream in)
	{
		this.in = in;
	}
	
	@Override
	public Object getContent()
	{
		return in;
	}
	
	@Override
	public void write(OutputStream out) throws IOException, CMSException
	{
		in.transferTo(out);
		in.close();
	}
	
	@Override
	public ASN1ObjectIdentifier getContentType()
	{
		return CMSObjectIdentifiers.data;
	}
}
