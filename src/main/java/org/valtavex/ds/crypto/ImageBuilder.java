package org.valtavex.ds.crypto;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Draws one row of the signatures sheet: signing date and time, signer and certificate digest,
 * under the header columns that PDFDocument writes.
 */
public class ImageBuilder 
{
	public static BufferedImage build(X509Certificate cert, Date signingTime, int width, int height, boolean invalid) throws CertificateEncodingException, NoSuchAlgorithmException
	{
		// Same first CN as the signature name in PDFDocument.addSignature
		RDN cn = new JcaX509CertificateHolder(cert).getSubject().getRDNs(BCStyle.CN)[0];
		String signer = IETFUtils.valueToString(cn.getFirst().getValue());
		String digest = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())));
		
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		
		// Border and column lines in the grey of the header box
		int firstColumn = width * 125 / PDFDocument.SIGNATURE_WIDTH;
		int secondColumn = width * 400 / PDFDocument.SIGNATURE_WIDTH;
		g.setColor(new Color(.62f, .62f, .62f));
		g.drawRect(0, 0, width - 1, height - 1);
		g.drawLine(firstColumn, 0, firstColumn, height - 1);
		g.drawLine(secondColumn, 0, secondColumn, height - 1);
		
		g.setColor(Color.BLACK);
		drawLines(g, new String[] { new SimpleDateFormat("dd/MM/yyyy").format(signingTime), new SimpleDateFormat("HH:mm:ss").format(signingTime) }, Font.SANS_SERIF, 0, firstColumn, height);
		drawLines(g, new String[] { signer }, Font.SANS_SERIF, firstColumn, secondColumn, height);
		drawLines(g, new String[] { digest.substring(0, 32), digest.substring(32) }, Font.MONOSPACED, secondColumn, width, height);
		
		if( invalid )
		{
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(Math.max(2, height / 10f)));
			g.drawLine(0, height / 2, width, height / 2);
		}
		g.dispose();
		return image;
	}
	
	/**
	 * Centres the lines in the column from beginX to endX, shrinking the font until each fits its
	 * share of the height, inside a margin that the next row's border may cover.
	 */
	private static void drawLines(Graphics2D g, String[] lines, String fontName, int beginX, int endX, int height)
	{
		int padding = Math.max(2, height / 8);
		float lineHeight = (height - 2f * padding) / lines.length;
		float fontSize = lineHeight;
		Font font = new Font(fontName, Font.PLAIN, 1).deriveFont(fontSize);
		for( String line : lines )
		{
			FontMetrics metrics = g.getFontMetrics(font);
			while( fontSize > 1 && (metrics.stringWidth(line) > endX - beginX - 2 * padding || metrics.getAscent() + metrics.getDescent() > lineHeight) )
			{
				font = font.deriveFont(--fontSize);
				metrics = g.getFontMetrics(font);
			}
		}
		g.setFont(font);
		FontMetrics metrics = g.getFontMetrics();
		for( int i = 0; i < lines.length; i++ )
		{
			float y = padding + i * lineHeight + (lineHeight + metrics.getAscent() - metrics.getDescent()) / 2;
			g.drawString(lines[i], beginX + (endX - beginX - metrics.stringWidth(lines[i])) / 2f, y);
		}
	}
}
