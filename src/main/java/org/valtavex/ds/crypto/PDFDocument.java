/*
 * Signs PDF files with a visible, detached CMS signature and reads back each signature's
 * certificate, time and verification result. Each constructor loads a PDDocument and keeps a File,
 * because the reading methods reopen that file to get the signed byte ranges. The first signature
 * appends a Letter-size page with a header box, and each signature is drawn as an image row on the
 * last page, stacked downward by signature count. addSignature closes the document and clears
 * file, so reading and validation must come before it, and a new instance is needed to read the
 * signed output. validateSignatures pairs certificates with signatures by index, the same order
 * getSignatureCertificates returns.
 */
package org.valtavex.ds.crypto;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSigProperties;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.StoreException;

public class PDFDocument 
{
	/**
	 * Pixel size passed to ImageBuilder.build for the signature image, here and in OfficeDocument.
	 * ImageBuilder places its columns against this width.
	 */
	static final int SIGNATURE_WIDTH = 800; 
	/**
	 * Height in pixels of the image ImageBuilder renders; with the 800 width the image ratio is
	 * about 26.7 to 1, close to the 26 to 1 box addSignature draws it into.
	 */
	static final int SIGNATURE_HEIGHT = 30;
	/**
	 * Size in points of the appended signatures page, 612 by 792, which is US Letter; the height
	 * also serves as the reference subtracted from the first page's height when rows are placed.
	 */
	private static final float SIGNATURES_SHEET_WIDTH = 612;
	private static final float SIGNATURES_SHEET_HEIGHT = 792;
	
	/**
	 * Replaced by a reloaded copy when addSignature appends the signatures page, and closed when
	 * addSignature finishes.
	 */
	protected PDDocument document;
	/**
	 * getSignatureCertificates and validateSignatures reopen this file to read each signature's
	 * signed bytes, so it must hold the same bytes that were loaded into document.
	 */
	protected File file;
	/**
	 * 
	 * @param file path of the PDF file
	 */
	public PDFDocument(String file) throws IOException
	{
		this.file = new File(file);
		document = PDDocument.load(this.file);
	}
	
	public PDFDocument(File file) throws IOException
	{
		document = PDDocument.load(file);
		this.file = file;
	}
	
	public PDFDocument(InputStream file) throws IOException
	{
		byte[] content = readDataFromStream(file);
		// The stream is copied to a temporary file so the reading methods have a file to reopen;
		// the whole stream is consumed before loading.
		this.file = File.createTempFile("BdM", ".pdf");
	    FileOutputStream out = new FileOutputStream(this.file);
	    out.write(content);
	    out.close();
	    document = PDDocument.load(this.file);
	}
	
	public void addSignature(File newFile, String version, String algorithm, Date signingTime, PrivateKey privateKey, X509Certificate cert) throws IOException, NoSuchAlgorithmException, InvalidKeyException
	{
		File tempFile = null;
		FileOutputStream output = null;
		try
		{
			// Only SHA256WithRSA and SHA512WithRSA pass, and any other name fails here before the
			// document is changed.
			if( !assertAlgorithm(algorithm) )
				throw new NoSuchAlgorithmException("Algorithm " + algorithm + " not available for signing.");
			
			PDSignature signature = new PDSignature();
	        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
	        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
	        X500Name x500name = new JcaX509CertificateHolder(cert).getSubject();
	        // Uses the first CN of the subject as the signature name; a subject with no CN makes
	        // the [0] index throw ArrayIndexOutOfBoundsException.
	        RDN cn = x500name.getRDNs(BCStyle.CN)[0];
	        signature.setName(IETFUtils.valueToString(cn.getFirst().getValue()));
	        signature.setLocation("");
	        signature.setReason("Firma digital.");
	        
	        // The count of existing signatures decides both whether the signatures page is created
	        // and which row the new signature takes.
	        int numSignatures = document.getSignatureDictionaries().size();
	        float height = SIGNATURES_SHEET_HEIGHT;
	        float width = SIGNATURES_SHEET_WIDTH;
	        // sigWidth = 612 * 0.8 = 489.6 points and sigHeight = 489.6 / 26 ≈ 18.83 points.
	        float sigWidth = width * 0.8f;
	        float sigHeight = sigWidth / 26f;
	        
	        // Only the first signature appends the page; later signatures place their rows on the
	        // last page.
	        if(numSignatures==0)
	        {
	        	// Create a new page
		        PDPage signaturesPage = new PDPage(new PDRectangle(width, height));
		        PDPageContentStream newContentStream = new PDPageContentStream(document, signaturesPage, PDPageContentStream.AppendMode.OVERWRITE, true);
		        
		        PDFont font = PDType1Font.TIMES_BOLD;
		        float fontSize = 8.5f;
		        String textToInsert = "Documento firmado digitalmente, su validación requiere hacerse electrónicamente.";
		        
		        // Centered text
		        float stringWidth = font.getStringWidth(textToInsert);
		        // getStringWidth is in thousandths of a text unit, so multiplying by fontSize /
		        // 1000 gives points; a 5000-unit string at 8.5 is 42.5 points wide and starts at
		        // (612 - 42.5) / 2 = 284.75.
		        float centeredPosition = (width - stringWidth * fontSize / 1000) / 2;
		        
		        // Begin writing text
		        newContentStream.beginText();
		        newContentStream.setFont(font, fontSize);
		        newContentStream.newLineAtOffset(centeredPosition, height - 50);
		        newContentStream.showText(textToInsert);
		        
		        // Move back to the left edge of the page
		        newContentStream.newLineAtOffset(centeredPosition*-1, 0);
		        
		        // Write second line
		        textToInsert = "Información de las firmas:";
		        stringWidth = font.getStringWidth(textToInsert);
		        centeredPosition = (width - stringWidth * fontSize / 1000) / 2;
		        // Moves down by fontSize + 2 = 10.5 points for the second line.
		        newContentStream.newLineAtOffset(centeredPosition, (fontSize+2)*-1);
		        newContentStream.showText(textToInsert);
		        
		        // End writing text
		        newContentStream.endText();
		        
		        // Draw rectangle
		        newContentStream.setStrokingColor(new Color(.62f, .62f, .62f));
		        // headerX = (612 - 489.6 + 2) / 2 = 62.2, and the box runs 487.6 points to x =
		        // 549.8 and from y = 696 to 721, that is 71 to 96 points below the top edge.
		        float headerX = (width - sigWidth + 2) * .5f;
		        float headerY = height-96;
		        newContentStream.moveTo(headerX, headerY);
		        newContentStream.lineTo(headerX + sigWidth - 2, headerY);
		        newContentStream.lineTo(headerX + sigWidth - 2, headerY + 25);
		        newContentStream.lineTo(headerX, headerY + 25);
		        newContentStream.lineTo(headerX, headerY);
		        newContentStream.stroke();
		        
		        // Write headers
		        textToInsert = "FECHA Y HORA";
		        // Labels use fixed x positions plus 10 points of padding; the two-line label sits
		        // at headerY + 14 and headerY + 4, and the single-line labels sit at headerY + 10.
		        newContentStream.beginText();
		        newContentStream.newLineAtOffset(57.32f + 10, headerY + 18 - 4);
		        newContentStream.showText(textToInsert);
		        newContentStream.endText();
		        
		        textToInsert = "DE FIRMA";
		        newContentStream.beginText();
		        newContentStream.newLineAtOffset(57.32f + 10, headerY + 8 - 4);
		        newContentStream.showText(textToInsert);
		        newContentStream.endText();
		        
		        textToInsert = "FIRMANTE";
		        newContentStream.beginText();
		        newContentStream.newLineAtOffset(133.82f + 10, headerY + 10);
		        newContentStream.showText(textToInsert);
		        newContentStream.endText();
		        
		        textToInsert = "RESUMEN DIGITAL";
		        newContentStream.beginText();
		        newContentStream.newLineAtOffset(302.12f + 10, headerY + 10);
		        newContentStream.showText(textToInsert);
		        newContentStream.endText();
		        
		        // Write version and close stream
		        textToInsert = "DocSec v" + version;
		        fontSize = 5f;
		        newContentStream.setFont(font, fontSize);
		        // White 5-point text in the bottom-left corner does not show on the page but is
		        // still found by text extraction, which is how isSignedWithPreviousVersion
		        // recognises the page.
		        newContentStream.setNonStrokingColor(Color.WHITE);
		        newContentStream.beginText();
		        newContentStream.newLineAtOffset(1, 1);
		        newContentStream.showText(textToInsert);
		        newContentStream.endText();
		        
		        newContentStream.close();
		        
		        // Add page to the document and refresh the PDF object
		        document.addPage(signaturesPage);
		        // Saving and reloading makes the new page part of the base file, so the
		        // incremental save below appends to a file that already contains it.
		        tempFile = File.createTempFile("tempsignature", ".pdf");
		        document.save(tempFile);
		        document.close();
		        document = PDDocument.load(tempFile);
	        }
	        
	        // The designer measures y from the top of the page: the first row starts at 95, just
	        // under the header box, and each later row moves down sigHeight - 2 ≈ 16.83, so rows
	        // overlap by 2 points; the last term is zero when the first page is 792 tall.
	        float yAxis = numSignatures * (sigHeight - 2) + 95 + (document.getPage(0).getMediaBox().getHeight() - SIGNATURES_SHEET_HEIGHT); 
	        // With a 792-point first page, numSignatures = 39 gives 772.2 and fits, while 40 gives
	        // 789.1 and throws, so at most 40 signatures fit.
	        if( yAxis + sigHeight+ 2 > (height-5) )
	        	throw new IOException("Not enough space left in document for signature creation.");
	        	
	        // The 800 by 30 image for this certificate and time is scaled into the 489.6 by 18.83
	        // box starting at x = 61.2.
	        PDVisibleSignDesigner visibleSignDesigner = new PDVisibleSignDesigner(document, ImageBuilder.build(cert, signingTime, SIGNATURE_WIDTH, SIGNATURE_HEIGHT, false), 1);
	        visibleSignDesigner
	            .xAxis(width * 0.1f)
	            .yAxis(yAxis)
	            .width(sigWidth)
	            .height(sigHeight);
	        
	        PDVisibleSigProperties visibleSignatureProperties = new PDVisibleSigProperties();
	        // The page is set to the page count, which targets the last page, where the signatures
	        // page was appended.
	        visibleSignatureProperties
	            .signerName(cert.getSubjectX500Principal().getName())
	            .signerLocation("")
	            .signatureReason("Firma digital.")
	            .preferredSize(1024)
	            .page(document.getNumberOfPages())
	            .visualSignEnabled(true)
	            .setPdVisibleSignature(visibleSignDesigner);
	        
	        visibleSignatureProperties.buildSignature();
	        SignatureOptions signatureOptions = new SignatureOptions();
	        signatureOptions.setVisualSignature(visibleSignatureProperties.getVisibleSignature());
	        signatureOptions.setPage(visibleSignatureProperties.getPage());
	        
	        // Sign
	        Calendar calendar = Calendar.getInstance();
		    // The signing date comes from the caller's signingTime, not from the clock, and is
		    // what getSignatureTimes later reads back.
		    calendar.setTime(signingTime);
		    signature.setSignDate(calendar);
	        output = new FileOutputStream(newFile);
	        // addSignature reserves the signature dictionary and widget;
	        // saveIncrementalForExternalSigning then writes to newFile with a placeholder and
	        // exposes the bytes that must be signed.
	        document.addSignature(signature, null, signatureOptions);
	        ExternalSigningSupport externalSigning = document.saveIncrementalForExternalSigning(output);
	        
	        // Build signature
	        List<Certificate> certList = new ArrayList<Certificate>();
	        certList.add(cert);
	        Store certs = new JcaCertStore(certList);
	        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
	        // The certificate is reparsed into the Bouncy Castle structure so the signer info can
	        // carry its identifier.
	        org.bouncycastle.asn1.x509.Certificate certificate = org.bouncycastle.asn1.x509.Certificate.getInstance(ASN1Primitive.fromByteArray(cert.getEncoded()));
	        ContentSigner contentSigner = new JcaContentSignerBuilder(algorithm).build(privateKey);
	        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(contentSigner, new X509CertificateHolder(certificate)));
	        gen.addCertificates(certs);
	        CMSProcessableInputStream msg = new CMSProcessableInputStream(externalSigning.getContent());
	        // Passing false produces a detached CMS structure without the content, matching
	        // SUBFILTER_ADBE_PKCS7_DETACHED.
	        CMSSignedData signedData = gen.generate(msg, false);
	        
	        // Set signature
	        externalSigning.setSignature(signedData.getEncoded());   
		}
		catch (CertificateEncodingException | OperatorCreationException | CMSException e) 
		{
			// Checked certificate, operator and CMS failures are rethrown unchecked, and the
			// finally block still closes everything.
			throw new RuntimeException(e);
		}
		finally 
		{
			// Runs on success and on failure. Afterwards the output and the document are closed,
			// the temporary copy is deleted and file is null, so this instance cannot be read or
			// signed again.
			if( output!=null )
				output.close();
			if( document!=null )
				document.close();
			if( tempFile!=null )
				tempFile.delete();
			if( file!=null )
				file= null;
		}
 	}
	
	public boolean isSignedWithPreviousVersion() throws IOException
	{
        // The last page is copied into a separate document so text extraction reads only that
        // page.
        PDDocument document_aux = new PDDocument();
        
        // Import last page
        PDPage page = document.getPage(document.getNumberOfPages()-1);
        document_aux.importPage(page);
        
        // Get text from the last page in the newly generated document
        PDFTextStripper pdfStripper = new PDFTextStripper();
        String text = pdfStripper.getText(document_aux);
        document_aux.close();
        // Returns false only when the lowercased last-page text holds all three markers: both
        // header lines and the hidden "DocSec v2.1" text. A page written with any other version
        // string gives true.
        return !(text.toLowerCase().contains("documento firmado digitalmente, su validación requiere hacerse electrónicamente.") && text.toLowerCase().contains("información de las firmas:") && text.toLowerCase().contains("docsec v2.1"));
	}
	
	public X509Certificate[] getSignatureCertificates() throws IOException, CMSException, CertificateException
	{
		// Results follow getSignatureDictionaries order, so index i matches the same index in
		// validateSignatures.
		X509Certificate[] responses = new X509Certificate[document.getSignatureDictionaries().size()];
		for( int i=0; i < document.getSignatureDictionaries().size(); i++ )
		{
			// Get signature from pdf
			PDSignature sig = document.getSignatureDictionaries().get(i);
			// get signature contents
			COSDictionary sigDict = sig.getCOSObject();
			COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
			// get signed content bytes
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = null;
			try 
			{
			    // getSignedContent reads the byte ranges listed in the signature, which cover the
			    // file as signed except the Contents string.
			    buf = sig.getSignedContent(fis);
			}
			finally 
			{
			    fis.close();
			}
			// Extract certificate
			CMSProcessable signedContent = new CMSProcessableByteArray(buf);
			CMSSignedData signedData = new CMSSignedData(signedContent, contents.getBytes());
			Store certificatesStore = signedData.getCertificates();
			Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
			// Only the first signer and its first matching certificate are used; a signature with
			// no signer or no matching certificate throws NoSuchElementException.
			SignerInformation signerInformation = signers.iterator().next();
			Collection matches = certificatesStore.getMatches(signerInformation.getSID());
			X509CertificateHolder certificateHolder = (X509CertificateHolder)matches.iterator().next();
			responses[i] = new JcaX509CertificateConverter().getCertificate(certificateHolder);
		}
		return responses;
	}
	
	public Date[] getSignatureTimes() throws IOException
	{
		Date[] responses = new Date[document.getSignatureDictionaries().size()];
		for( int i=0; i < document.getSignatureDictionaries().size(); i++ )
		{
			// Get signature from pdf
			PDSignature sig = document.getSignatureDictionaries().get(i);
			// The date comes from the signature dictionary, the value addSignature took from
			// signingTime.
			responses[i] = sig.getSignDate().getTime();
		}
		return responses;
	}
	
	public boolean[] validateSignatures(X509Certificate[] certificates) throws IOException, NoSuchAlgorithmException, CertificateException, StoreException, OperatorCreationException, CMSException
	{
		boolean[] responses = new boolean[ document.getSignatureDictionaries().size() ];
		for( int i=0; i < document.getSignatureDictionaries().size(); i++ )
		{
			// Get signature from pdf
			PDSignature sig = document.getSignatureDictionaries().get(i);
			// get signature contents
			COSDictionary sigDict = sig.getCOSObject();
			COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
			// get signed content bytes
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = null;
			try 
			{
			    buf = sig.getSignedContent(fis);
			}
			finally 
			{
			    fis.close();
			}
			// Extract signer information
			CMSProcessable signedContent = new CMSProcessableByteArray(buf);
			CMSSignedData signedData = new CMSSignedData(signedContent, contents.getBytes());
			Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
			SignerInformation signerInformation = signers.iterator().next();
			// Validate
			try 
			{
				// certificates[i] is paired by index; an array shorter than the signature count
				// throws inside the try and is reported as false like any failed verification,
				// while parse errors above still propagate.
				if( signerInformation.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificates[i])) )
					responses[i] = true;
				else
					responses[i] = false;
			}
			catch (Exception e) 
			{
				responses[i] = false;
			}
		}
		return responses;
	}
	
	private static byte[] readDataFromStream(InputStream in) throws IOException
	{
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    int nRead;
	    // Reads in 16 KB chunks until read returns -1; the stream is not closed here.
	    byte[] temp = new byte[16384];

	    while ( (nRead = in.read(temp, 0, temp.length)) != -1) 
	    {
	       buffer.write(temp, 0, nRead);
	    }

	    buffer.flush();

	    return buffer.toByteArray();
	}

	private static float centerPoint(float beginX, float endX, float stringWidth)
	{		
		// Returns the midpoint of beginX and endX minus half the string width; 100 to 300 with a
		// width of 40 gives 300 - 100 - 20 = 180.
		return endX - (endX-beginX) * .5f - stringWidth * .5f; 
	}
	
	private static boolean assertAlgorithm(String algorithm)
	{
		// The match is exact and case-sensitive.
		if( algorithm.equals("SHA256WithRSA"))
			return true;
		else if( algorithm.equals("SHA512WithRSA"))
			return true;
		else 
			return false;
	}
}
