/*
 * Adds signature lines and line-bound signatures to Word and Excel packages. The package type is
 * read from [Content_Types].xml and not from the file name. prepareSignature writes an unsigned
 * copy that carries a signatures page or sheet with N lines, each holding a random setup id.
 * addSignature then finds the first line whose id no existing signature part carries in SetupID,
 * renders valid and invalid images for it, and hands off to the inherited sign. The order is
 * prepare on an unsigned file, then sign once per line, because preparing a signed file is
 * refused.
 */
package org.valtavex.ds.crypto;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFSignatureLine;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFSignatureLine;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Word and Excel packages in the current format: each signature is tied to one of the signature
 * lines that prepareSignature lays out.
 */
public class OfficeDocument extends OfficeDocumentPrevVersion 
{
	/**
	 * Both prepareSignature and hasSignaturesPage use this text, so a change stops older prepared
	 * Word files from being recognised. It is pasted inside a single-quoted XPath literal, so it
	 * must not contain an apostrophe.
	 */
	private static final String FIRST_LINE = "Documento firmado digitalmente, su validación requiere hacerse electrónicamente.";
	private static final String SECOND_LINE = "Información de las firmas:";
	/**
	 * Created by prepareSignature and looked up by name in xl/workbook.xml by hasSignaturesSheet.
	 */
	private static final String SIGNATURES_SHEET = "Firmas";
	/**
	 * Rows and columns that one signature line takes on the Excel signatures sheet.
	 */
	private static final int LINE_ROWS = 6;
	/**
	 * Line i starts at row 3 + 6·i, so with two lines the first takes rows 3 to 8 and the second
	 * rows 9 to 14, each spanning columns 0 to 4.
	 */
	private static final int LINE_COLUMNS = 4;
	
	public OfficeDocument(String file) throws IOException
	{
		super(file);
	}
	
	public OfficeDocument(File file) throws IOException
	{
		super(file);
	}
	
	public OfficeDocument(InputStream file) throws IOException
	{
		super(file);
	}
	
	/**
	 * The package must declare a Word or Excel main part; a PowerPoint package, for example, gives
	 * false.
	 */
	public boolean isMicrosoftDocument() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException
	{
		return isWordDocument() || isExcelWorkbook();
	}
	
	public boolean hasSignaturesPage() throws IOException
	{
		// Searches the body paragraphs of word/document.xml for FIRST_LINE. An Excel package has
		// no such part, so the list is empty and the result is false.
		return !selectInParts("word/document\\.xml", "//*[local-name()='body']//*[local-name()='p'][contains(., '" + FIRST_LINE + "')]").isEmpty();
	}
	
	public boolean hasSignaturesSheet() throws IOException
	{
		return !selectInParts("xl/workbook\\.xml", "//*[local-name()='sheet'][@name='" + SIGNATURES_SHEET + "']").isEmpty();
	}
	
	public boolean isAlreadyPrepared() throws IOException
	{
		// Either marker is enough, so a prepared file is not prepared again.
		return hasSignaturesPage() || hasSignaturesSheet();
	}
	
	/**
	 * Writes into newFile a copy of the document with a signatures page (Word) or sheet (Excel)
	 * holding numberOfSignatures signature lines. The source file is not changed.
	 */
	public void prepareSignature(File newFile, int numberOfSignatures) throws IOException, SignatureException
	{
		// Changing a signed document would break its signatures.
		if( !getSignatureParts().isEmpty() )
			throw new SignatureException("The document is already signed.");
		
		// Reads the source from its path rather than from the open zip, and writes the whole new
		// package to newFile.
		try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(newFile))
		{
			// Any package not detected as Word takes the Excel branch.
			if( isWordDocument() )
			{
				XWPFDocument document = new XWPFDocument(in);
				// The page break starts the signature text and lines on a page of their own after
				// the existing content.
				document.createParagraph().createRun().addBreak(BreakType.PAGE);
				document.createParagraph().createRun().setText(FIRST_LINE);
				document.createParagraph().createRun().setText(SECOND_LINE);
				for( int i = 0; i < numberOfSignatures; i++ )
				{
					XWPFSignatureLine line = new XWPFSignatureLine();
					// Each line gets a fresh random id. addSignature later matches these ids, read
					// back from the signatureline id attributes, against the SetupID of each
					// signature.
					line.setSetupId(newSetupId());
					line.add(document.createParagraph());
				}
				document.write(out);
				document.close();
			}
			else
			{
				XSSFWorkbook workbook = new XSSFWorkbook(in);
				XSSFSheet sheet = workbook.createSheet(SIGNATURES_SHEET);
				sheet.createRow(0).createCell(0).setCellValue(FIRST_LINE);
				sheet.createRow(1).createCell(0).setCellValue(SECOND_LINE);
				for( int i = 0; i < numberOfSignatures; i++ )
				{
					XSSFSignatureLine line = new XSSFSignatureLine();
					line.setSetupId(newSetupId());
					// Rows 0 and 1 hold the two text lines and row 2 stays empty, so for i = 1 the
					// line begins at 3 + 6 = row 9.
					int row = 3 + i * LINE_ROWS;
					// The anchor runs from column 0 at row to column LINE_COLUMNS at row +
					// LINE_ROWS − 1, with no offsets inside the cells.
					line.add(sheet, new XSSFClientAnchor(0, 0, 0, 0, 0, row, LINE_COLUMNS, row + LINE_ROWS - 1));
				}
				workbook.write(out);
				workbook.close();
			}
		}
	}
	
	/**
	 * Signs as the previous format does, on the first signature line that no signature names yet.
	 */
	public void addSignature(File newFile, String version, String algorithm, final String digestAlgorithm, Date signingTime, PrivateKey privateKey, X509Certificate cert) throws IOException, NoSuchAlgorithmException, InvalidKeyException, NullImageSetupIdException
	{
		// The ids are uppercased on both sides, so a line is recognised as signed whatever case
		// either part uses for its id.
		Set<String> usedIds = new HashSet<String>();
		for( Document part : getSignatureParts().values() )
		{
			NodeList setupIds = select("//*[local-name()='SignatureInfoV1']/*[local-name()='SetupID']", part);
			for( int i = 0; i < setupIds.getLength(); i++ )
				usedIds.add(setupIds.item(i).getTextContent().toUpperCase());
		}
		String setupId = null;
		// Candidate lines come in zip entry and document order from the Word body or the Excel VML
		// drawings, and the first unused one wins. For example, with lines A and B where A is
		// already signed, B is chosen; when both are signed, the exception below follows.
		for( String id : selectInParts("word/document\\.xml|xl/drawings/.*\\.vml", "//*[local-name()='signatureline'][namespace-uri()='urn:schemas-microsoft-com:office:office']/@id") )
		{
			if( !usedIds.contains(id.toUpperCase()) )
			{
				setupId = id;
				break;
			}
		}
		if( setupId == null )
			throw new NullImageSetupIdException("No free signature line in the document.");
		
		// POI derives the references' digest from the signature method; the caller's digest wins.
		SignatureConfig config = new SignatureConfig()
		{
			@Override
			public String getDigestMethodUri()
			{
				return digestAlgorithm;
			}
		};
		// The chosen line id ties this signature to that line through the SetupID written into the
		// signature part.
		config.setSignatureImageSetupId(new ClassID(setupId));
		try
		{
			// The valid image is the plain rendering. The invalid image is the same row struck
			// through in red by ImageBuilder, for when the signature fails to verify.
			byte[] image = png(ImageBuilder.build(cert, signingTime, PDFDocument.SIGNATURE_WIDTH, PDFDocument.SIGNATURE_HEIGHT, false));
			config.setSignatureImage(image);
			config.setSignatureImageValid(image);
			config.setSignatureImageInvalid(png(ImageBuilder.build(cert, signingTime, PDFDocument.SIGNATURE_WIDTH, PDFDocument.SIGNATURE_HEIGHT, true)));
		}
		catch (CertificateEncodingException e) 
		{
			// Checked encoding failures are rethrown unchecked, as in PDFDocument.
			throw new RuntimeException(e);
		}
		// The copy-and-sign steps, with the multiple-signature setting, come from the previous
		// format.
		sign(newFile, config, version, algorithm, signingTime, privateKey, cert);
	}
	
	private boolean isWordDocument() throws IOException
	{
		return hasMainPart("application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml");
	}
	
	private boolean isExcelWorkbook() throws IOException
	{
		return hasMainPart("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml");
	}
	
	private boolean hasMainPart(String contentType) throws IOException
	{
		// Looks for an Override entry in [Content_Types].xml with exactly this content type.
		return !selectInParts("\\[Content_Types\\]\\.xml", "//*[local-name()='Override'][@ContentType='" + contentType + "']").isEmpty();
	}
	
	/**
	 * Text of every node that expression selects in the parts whose names match partNames, in zip
	 * entry order.
	 */
	private List<String> selectInParts(String partNames, String expression) throws IOException
	{
		// String.matches must match the whole entry name, so partNames is written as a full
		// regular expression with dots escaped.
		List<String> values = new ArrayList<String>();
		Enumeration<? extends ZipEntry> entries = opackage.entries();
		while( entries.hasMoreElements() )
		{
			ZipEntry entry = entries.nextElement();
			if( entry.isDirectory() || !entry.getName().matches(partNames) )
				continue;
			// Each matching part is parsed anew on every call; nothing is cached.
			NodeList nodes = select(expression, parse(entry));
			for( int i = 0; i < nodes.getLength(); i++ )
				values.add(nodes.item(i).getTextContent());
		}
		return values;
	}
	
	private static ClassID newSetupId()
	{
		// Gives the braced, uppercase form of a random UUID.
		return new ClassID("{" + UUID.randomUUID().toString().toUpperCase() + "}");
	}
	
	private static byte[] png(BufferedImage image) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG-encodes the rendered row so it can be stored as a signature image.
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
