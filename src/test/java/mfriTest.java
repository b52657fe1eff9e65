/*
 * Runs the mfri command-line program the way a user would and checks its output. Each test calls
 * mfri.main while capturing standard output, then checks the printed "input-->output" line and the
 * file that was written. The raster and SVG tests copy an example recording into target/jobs. The
 * other tests build tiny MFER recordings byte by byte with tlv, then check where the limb leads
 * are drawn or which error number is printed.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class mfriTest {
	static final String[] LEADS = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"};

	/** Runs mfri.main as a user does and returns what it printed. */
	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes sure everything main prints has reached buf before it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			mfri.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	/** Copies the README's example recording under target/ and returns its relative name. */
	static String example() throws Exception {
		Files.createDirectories(Path.of("target/jobs"));
		Files.copy(Path.of("example/ecg.mwf"), Path.of("target/jobs/ecg.mwf"), StandardCopyOption.REPLACE_EXISTING);
		return "target/jobs/ecg.mwf";
	}

	static boolean dark(int rgb) {
		// Masks drop the alpha byte, and a pixel counts as dark when its red, green and blue sum
		// below 200: black (0) counts, mid grey (128 × 3 = 384) does not.
		return ((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff) < 200;
	}

	@ParameterizedTest
	@CsvSource({"'', png, png", "-j, jpg, jpeg", "-g, gif, gif", "-b, bmp, bmp"})
	void rasterJobWritesChartBesideInput(String option, String suffix, String format) throws Exception {
		String in = example();
		File img = new File("target/jobs/ecg." + suffix);
		// Deleting first keeps a file left over from an earlier run from passing the checks.
		img.delete();
		String printed = option.isEmpty() ? run(in) : run(option, in);
		assertEquals(in + "-->target/jobs/ecg." + suffix, printed.trim());
		// The format is read from the file's contents through ImageIO's readers rather than from
		// its suffix, so "-j" must yield a reader named "jpeg".
		try (ImageInputStream stream = ImageIO.createImageInputStream(img)) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
			assertEquals(format, readers.next().getFormatName().toLowerCase());
		}
		BufferedImage image = ImageIO.read(img);
		assertEquals(1024, image.getWidth());
		assertEquals(724, image.getHeight());
		int count = 0;											// lead I's row, right of its name
		for (int x = 60; x < 520; x++)
			for (int y = 41; y < 120; y++)
				if (dark(image.getRGB(x, y))) count++;
		assertTrue(count > 100, "no waveform on lead I's row: " + count);
	}

	@Test
	void svgJobWritesChartWithLeadNames() throws Exception {
		String in = example();
		File svg = new File("target/jobs/ecg.svg");
		svg.delete();
		assertEquals(in + "-->target/jobs/ecg.svg", run("-s", in).trim());
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Stops the parser from loading any external DTD the SVG declares.
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = f.newDocumentBuilder().parse(svg);
		assertEquals("svg", doc.getDocumentElement().getTagName());
		List<String> texts = new ArrayList<>();
		NodeList nodes = doc.getElementsByTagName("text");
		for (int i = 0; i < nodes.getLength(); i++) texts.add(nodes.item(i).getTextContent().trim());
		for (String lead : LEADS) assertTrue(texts.contains(lead), lead + " missing in " + texts);
		// Thirteen paths allow one per lead name plus one more, such as the lead II rhythm strip
		// the derived-lead test checks.
		assertTrue(doc.getElementsByTagName("path").getLength() >= 13, "waveforms missing");
	}

	/** One MFER record: tag, length (short or long form), contents. */
	static void tlv(ByteArrayOutputStream out, int tag, byte... body) {
		out.write(tag);
		// The short form is one length byte; otherwise 0x84 is followed by four big-endian length
		// bytes, so 20000 bytes give 84 00 00 4E 20.
		if (body.length < 0x80) {
			out.write(body.length);
		} else {
			out.write(0x84);
			for (int s = 24; s >= 0; s -= 8) out.write(body.length >> s);
		}
		out.writeBytes(body);
	}

	@ParameterizedTest
	@CsvSource({"5000", "2000"})								// 10 s, and 4 s: shorter than the rhythm strip
	void limbLeadsAreDerivedFromLittleEndianIAndII(int n) throws Exception {
		final int lead1 = 100, lead2 = 200;						// 5 uV/LSB: I 0.5 mV, II 1 mV
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, 0x01, (byte) 1);								// little endian
		// Little-endian block length: 5000 = 0x1388 is written as 88 13.
		tlv(out, 0x04, (byte) (n & 0xff), (byte) (n >> 8));		// block n
		tlv(out, 0x05, (byte) 2);								// channels
		tlv(out, 0x06, (byte) 1);								// sequence
		tlv(out, 0x0b, (byte) 0, (byte) 0, (byte) 0xf4, (byte) 0x01);	// 500 Hz
		tlv(out, 0x0c, (byte) 0, (byte) 0xfa, (byte) 5);		// 5 x 10^-6 V
		for (int ch = 0; ch < 2; ch++) {
			// A channel record holds the channel number, a length of 3, and then a nested
			// three-byte lead record (tag, length, value).
			out.write(0x3f);
			out.write(ch);
			out.write(3);
			tlv(out, 0x09, (byte) (ch + 1));					// lead I, II
		}
		// Two channels of n two-byte samples each; channel 0 fills the first 2n bytes and channel
		// 1 the rest, and only the low byte is set, so the samples read 100 and 200.
		byte[] wave = new byte[4 * n];
		for (int i = 0; i < n; i++) {
			wave[2 * i] = (byte) lead1;
			wave[2 * (n + i)] = (byte) lead2;
		}
		tlv(out, 0x1e, wave);
		Files.createDirectories(Path.of("target/derived"));
		Files.write(Path.of("target/derived/lead2.mwf"), out.toByteArray());
		assertEquals("target/derived/lead2.mwf-->target/derived/lead2.png", run("target/derived/lead2.mwf").trim());
		BufferedImage image = ImageIO.read(new File("target/derived/lead2.png"));

		// in LSB; 5 uV/LSB and 40 px/mV give 0.2 px per LSB above each row's baseline at y = 80, 160, ... 480,
		// and above the lead II rhythm strip's at y = 644
		int[] lsb = {lead1, lead2, lead2 - lead1, -(lead1 + lead2) / 2, lead1 - lead2 / 2, lead2 - lead1 / 2, lead2};
		for (int row = 0; row < 7; row++) {
			int y0 = row < 6 ? 80 * (row + 1) : 644, found = -1;
			// Scans top-down and keeps the first dark pixel within 40 px of the baseline.
			for (int y = y0 - 41; y <= y0 + 40 && found < 0; y++)
				if (dark(image.getRGB(300, y))) found = y;
			// For II, 200 × 2 / 10 = 40 px above 160 gives y = 120, within one pixel.
			assertTrue(Math.abs(y0 - lsb[row] * 2 / 10 - found) <= 1,
					(row < 6 ? LEADS[row] : "rhythm strip") + " drawn at y " + found);
		}
	}

	@Test
	void errorsAreReported() throws Exception {
		// With no arguments at all, error 1 is printed.
		assertTrue(run().contains("Error(1) occurs"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, 0x05, (byte) 1);
		tlv(out, 0x0a, (byte) 1);								// not signed 16 bits
		Files.createDirectories(Path.of("target/errors"));
		Files.write(Path.of("target/errors/dtp.mwf"), out.toByteArray());
		// A recording whose data type is not signed 16 bits gives error 3.
		assertTrue(run("target/errors/dtp.mwf").contains("Error(3) occurs"));
	}
}
