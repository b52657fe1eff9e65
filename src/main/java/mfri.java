import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Holds per-file drawing state (calWidth, winHeight, dispWidth, chnLead) and parser state
 * (bigEndian, rootFrame); the file names and path are static and shared, so main sets them before
 * each new instance parses.
 */
public class mfri {
	/***********************************************************************************
	 * MFER Image Reader
	 * 
	 * Usage: mfri [-option] mferfile ...
	 * 	-j		Create JPEG file
	 * 	-g		Create GIF file
	 * 	-b		Create Bitmap file
	 * 	-s		Create SVG file
	 * 	(none)	Create PNG file
	 */
			
	static final	short	MWF_ECG12_1 = 1;				// I LEAD
	static final	short	MWF_ECG12_2 = 2;				// II LEAD
	static final	short	MWF_ECG12_V1 = 3;				// V1 LEAD
	static final	short	MWF_ECG12_V2 = 4;				// V2 LEAD
	static final	short	MWF_ECG12_V3 = 5;				// V3 LEAD
	static final	short	MWF_ECG12_V4 = 6;				// V4 LEAD
	static final	short	MWF_ECG12_V5 = 7;				// V5 LEAD
	static final	short	MWF_ECG12_V6 = 8;				// V6 LEAD
	static final	short	MWF_ECG12_V7 = 9;				// V7 LEAD
	static final	short	MWF_ECG12_V3R = 11;				// V3R LEAD
	static final	short	MWF_ECG12_V4R = 12;				// V4R LEAD
	static final	short	MWF_ECG12_V5R = 13;				// V5R LEAD
	static final	short	MWF_ECG12_V6R = 14;				// V6R LEAD
	static final	short	MWF_ECG12_V7R = 15;				// V7R LEAD
	static final	short	MWF_ECG12_3 = 61;				// III LEAD
	static final	short	MWF_ECG12_aVR = 62;				// aVR LEAD
	static final	short	MWF_ECG12_aVL = 63;				// aVL LEAD
	static final	short	MWF_ECG12_aVF = 64;				// aVF LEAD
	static final	short	MWF_ECG12_V8 = 66;				// V8 LEAD
	static final	short	MWF_ECG12_V9 = 67;				// V9 LEAD
	static final	short	MWF_ECG12_V8R = 68;				// V8R LEAD
	static final	short	MWF_ECG12_V9R = 69;				// V9R LEAD

    /**
     * leadCode and leadName are parallel arrays: getLeadName returns leadName[i] for the first i
     * whose code matches. -62 is the code GetECG computes as (I + II) / 2, labelled "-aVR"; since
     * the search covers only the first 23 entries, the labels "1", "2" and "3" are never returned.
     */
    protected static final int[] leadCode = { 
        MWF_ECG12_1, MWF_ECG12_2, MWF_ECG12_V1, MWF_ECG12_V2, MWF_ECG12_V3, MWF_ECG12_V4, 
        MWF_ECG12_V5, MWF_ECG12_V6, MWF_ECG12_V7, MWF_ECG12_V3R, MWF_ECG12_V4R, MWF_ECG12_V5R, 
        MWF_ECG12_V6R, MWF_ECG12_V7R, MWF_ECG12_3, MWF_ECG12_aVR, MWF_ECG12_aVL, MWF_ECG12_aVF, 
        MWF_ECG12_V8, MWF_ECG12_V9, MWF_ECG12_V8R, MWF_ECG12_V9R, -62, MWF_ECG12_1, MWF_ECG12_2, MWF_ECG12_3};
        
    protected static final String[] leadName = { 
        "I", "II", "V1", "V2", "V3", "V4", "V5", "V6", "V7", "V3R", "V4R", "V5R",
        "V6R", "V7R", "III", "aVR", "aVL", "aVF", "V8", "V9", "V8R", "V9R", "-aVR", "1", "2", "3"};

	/**
	 * calWidth is the width of the calibration column (20 px, set in paint); winHeight is the
	 * height of the lead area and dispWidth the width of the trace grid, both set before painting.
	 */
	private			int	calWidth;
	private			int	winHeight;
	private			int	dispWidth;

	/**
	 * Filled by paint: element 0 holds how many leads to draw (at most 12) and elements 1..12 hold
	 * their lead codes in display order.
	 */
	protected		int[]	chnLead;
	
	/**
	 * Both file names are resolved against path, the canonical working directory, when reading and
	 * writing.
	 */
	private static String mferFileName;
	private static String imageFileName;
	private static String path;


	/**
	 * An optional option comes first, then file names; with no arguments args[0] throws and only
	 * "Error(1) occurs" is printed.
	 */
	public static void main(String[] args) {
		try {
			File dir = new File(".");
			path = dir.getCanonicalPath();
			String sx = ".png";
			int i = 0;
			String ct = args[0];
			if (ct.equalsIgnoreCase("-s")) {
			// For SVG the suffix has no dot and "." is added when the name is built, e.g.
			// "ecg.mwf" becomes "ecg.svg".
			sx = "svg";
			i++;
			for (; i < args.length; i++) {
				mferFileName = args[i];
				// An empty file name stops processing of it and of every argument after it.
				if (mferFileName.length() == 0) return;
				// The pattern strips a final extension only if it holds no '.', '/' or '\\', so
				// "ecg.mwf" becomes "ecg" while "dir.v2/ecg" keeps its whole name.
				imageFileName = 
					mferFileName.replaceFirst("\\.[^./\\\\]*$", "") + "." + sx;
				// A fresh instance per file keeps parsed frames and lead layout from carrying
				// over; a failed file prints its own error and the loop goes on.
				mfri mainProc = new mfri();
				if (mainProc.createSVG())
					System.out.println(mferFileName + "-->" + imageFileName);				
			}
			return;
			} else if (ct.equalsIgnoreCase("-j")) {
				sx = ".jpg";
				i++;
			} else if (ct.equalsIgnoreCase("-g")) {
				sx = ".gif";
				i++;
			} else if (ct.equalsIgnoreCase("-b")) {
				sx = ".bmp";
				i++;
			}
			// Without a recognised option, args[0] is itself the first file because i stays 0;
			// e.g. "-j a.mwf" gives "a.jpg" and "a.mwf" gives "a.png".
			for (; i < args.length; i++) {
				mferFileName = args[i];
				if (mferFileName.length() == 0) return;
				imageFileName = 
					mferFileName.replaceFirst("\\.[^./\\\\]*$", "") +	sx;
				mfri mainProc = new mfri();
				if (mainProc.createImage())
					System.out.println(mferFileName + "-->" + imageFileName);				
			}
		} catch (Exception e) {
			System.out.println("Error(1) occurs");
		 }
	}
//***************************************************************************//
	public void init() {
	}

    /**
     * Parses, then draws on a white canvas 1024 px wide and 560 + 4 + 160 = 724 px high: lead
     * area, a 4 px gap, then the 160 px rhythm strip. Any failure prints a message and returns
     * false.
     */
    protected boolean createImage() {
		try {
			MFER();
			winHeight = 560;
			dispWidth = 1024;
			BufferedImage image = new BufferedImage(dispWidth, winHeight + 4 + 160, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = (Graphics2D) image.getGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, dispWidth, winHeight + 4 + 160);
			paint(g);
			// writeImage takes the image format from this name's suffix.
			writeImage(image, path + File.separator +imageFileName);
			return true;
		} catch (Exception e) {
			System.out.println("Error(2) occurs");
			return false;
		 }
	}

    /**
     * Same layout as createImage, but drawn into a Batik SVG document with a 1000 px trace grid
     * and then serialised to the output file.
     */
    protected boolean createSVG() {
		try {
			MFER();
			winHeight = 560;
			dispWidth = 1000;
			// Get a DOMImplementation and create an XML document
	        DOMImplementation domImp =
	            GenericDOMImplementation.getDOMImplementation();
	        Document document = domImp.createDocument(null, "svg", null);
	        // Instantiate the SVG generator.
	        SVGGraphics2D generator = new SVGGraphics2D(document);
			paint(generator);
			try (FileWriter file = new FileWriter(path + File.separator +imageFileName)) {
				generator.stream(file);
			}
			return true;
		} catch (Exception e) {
			System.out.println("Error(2) occurs");
			return false;
		 }
	}

    /**
     * Uses the first ImageIO writer registered for the suffix; if none is registered, the method
     * returns without writing.
     */
    protected void writeImage(BufferedImage image, String filename) throws IOException {       
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(getSuffix(filename));
        if (writers.hasNext()) {
            ImageWriter writer = writers.next();       
            try (ImageOutputStream stream = ImageIO.createImageOutputStream(
                    new File(filename))) {
                writer.setOutput(stream);
                writer.write(image);
                writer.dispose();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Logged and rethrown, so createImage prints its error and returns false.
                throw ex;
            }
        }
    }

    /**
     * Returns the lowercase text after the last '.', or "" when the dot is absent, first or last;
     * e.g. "/x/ECG.PNG" gives "png" and "file." gives "".
     */
    protected String getSuffix(String filename) {
        int i = filename.lastIndexOf('.');
        if (i > 0 && i < filename.length()-1) 
            return filename.substring(i+1).toLowerCase();
        return "";
    }

	protected void paint(Graphics2D g) throws Exception {
		
	    final int[] limbLead = {MWF_ECG12_1, MWF_ECG12_2, MWF_ECG12_3, MWF_ECG12_aVR, MWF_ECG12_aVL, MWF_ECG12_aVF};
	    int		pCHN;
		// Bit mask of limb leads found: bit 0 for I, 1 for II, 2 for III, 3 for aVR, 4 for aVL, 5
		// for aVF.
		int		Lead = 0;
	    int		bfCode = 0x0001;
		int		cChn = 0;
		
		calWidth = 20;
		chnLead = new int[13];
		chnLead[0] = 0;
		// First pass: limb-lead channels take slots in file order and set their bits.
		for (int i = 0; i < rootFrame.chn; i++) {
			pCHN =  getFrame(i).lead;
			switch (pCHN) {
				case MWF_ECG12_1 :
					chnLead[++cChn] = pCHN;
					Lead |= bfCode;
					break;
				case MWF_ECG12_2 :
					chnLead[++cChn] = pCHN;
					Lead |= (bfCode << 1);
					break;
				case MWF_ECG12_3:
					chnLead[++cChn] = pCHN;
					Lead |= (bfCode << 2);
					break;
				case MWF_ECG12_aVR:
					chnLead[++cChn] = pCHN;
					Lead |= (bfCode << 3);
					break;
				case MWF_ECG12_aVL:
					chnLead[++cChn] = pCHN;
					Lead |= (bfCode << 4);
					break;
				case MWF_ECG12_aVF:
					chnLead[++cChn] = pCHN;
					Lead |= (bfCode << 5);
					break;
			}
		}
		if (Lead == 0x3 || Lead == 0x3f) {
			for (int i = 0; i < 6; i++) chnLead[i + 1] = limbLead[i];
			cChn = 6;
		}
		// Second pass appends each non-limb channel in file order and stops at 12, e.g. six limb
		// leads plus V1 to V6 give 6 + 6 = 12.
		for (int i = 0; i < rootFrame.chn; i++) {
			pCHN =  getFrame(i).lead;
			switch (pCHN) {
				case MWF_ECG12_1 :
				case MWF_ECG12_2:
				case MWF_ECG12_3:
				case MWF_ECG12_aVR:
				case MWF_ECG12_aVL:
				case MWF_ECG12_aVF:
				break;
				default:
					chnLead[++cChn] = pCHN;
				break;
			}
			if (cChn >= 12) {
				cChn = 12;
				break;
			}
		}
		chnLead[0] = cChn;

// 1st No Lead
		drawScale(g, 0, 0, calWidth, winHeight);
// 2nd No Lead		
		drawScale(g, 0, 4 + winHeight, calWidth, 160);
// 3rd No Lead
		drawScale(g, calWidth + 4, 0, dispWidth, winHeight);
		// Blue line at x = 24 + 500 = 524 divides the left and right lead columns, each 500 px
		// wide.
		g.setColor(Color.BLUE);
		g.drawLine(calWidth + 4 + 500, 0, calWidth + 4 + 500, winHeight);
// 4th No Lead
		drawScale(g, calWidth + 4, 4 + winHeight, dispWidth, 160);

		int ECGlength = (int)(rootFrame.sequence * rootFrame.block * rootFrame.sampling / 1000);
		WaveView(g);
 	}

    /**
     * Light lines every 4 px and darker ones every 20 px cover x0..x0+wx by y0..y0+wy, framed in
     * black; the <= bounds add a line on the far edge when the size is a multiple of the step,
     * e.g. wx = 20 gives light lines at 0, 4, ..., 20 and darker ones at 0 and 20.
     */
    protected void drawScale(Graphics2D g, int x0, int y0, int wx, int wy) {
		final Color	subColor = new Color(0xffe0c0);
		final Color	mainColor = new Color(0xffc080);
		final Color frameColor = new Color(0x000000);
		
        g.setColor(subColor);
        for (int i = 0; i <= wx; i+= 4) {
        	g.drawLine(x0 + i, y0, x0 + i, y0 + wy);
        }
        for (int i = 0; i <= wy; i+= 4) {
        	g.drawLine(x0, y0 + i, x0 + wx, y0 + i);
        }
        g.setColor(mainColor);
        for (int i = 0; i <= wx; i+= 20) {
        	g.drawLine(x0 + i, y0, x0 + i, y0 + wy);
        }
        for (int i = 0; i <= wy; i+= 20) {
        	g.drawLine(x0, y0 + i, x0 + wx, y0 + i);
        }
        g.setColor(frameColor);
        g.drawRect(x0, y0, wx, wy);
    }

    /**
     * Draws each lead in chnLead in a 500 px slot, six rows per column, then a rhythm strip of the
     * second listed lead.
     */
    protected void WaveView(Graphics2D g) throws Exception {
		int		x0 = 0;						// base point x
		int		y0 = 0;						// base point y
		try {
	    	for (int chn = 0; chn < chnLead[0]; chn++) {
		    	int dispLength = 500;
				x0 = calWidth;
				int stPoint = 0;
				// Leads 7 to 12 go in the right column and start 5000 / sampling samples in; with
				// sampling = 2 that is sample 2500, roughly where the left column's span ends.
				if (chn >= 6) {
					x0 += dispLength;
					stPoint += (int)(5000.0f / rootFrame.sampling);
				}
				// drawWaveform draws while its pixel count is below this width, so the trace ends
				// just left of the column boundary.
				dispLength--;
				// Rows sit at y = 80, 160, ..., 480 in both columns; channel 6 returns to y = 80.
				y0 = (chn < 6)? 80 * (chn + 1): 80 * (chn - 5);
				
				// These five lines draw a 40 px high calibration pulse in the 20 px column at the
				// row's baseline.
				g.setColor(Color.BLACK);
			    g.drawLine(0, y0, 6, y0);
			    g.drawLine(6, y0, 6, y0 - 40);
			    g.drawLine(6, y0 - 40, 14, y0 - 40);
			    g.drawLine(14, y0 - 40, 14, y0);
			    g.drawLine(14, y0, 20, y0);
				
			    drawWaveform(g, chnLead[chn + 1], stPoint, x0, y0, dispLength);
			}
			x0 = 0;
			// 4 * 160 + 4 = 644 = 560 + 4 + 80, the vertical middle of the rhythm strip.
			y0 = 4 * 160 + 4;
			
			g.setColor(Color.BLACK);
		    g.drawLine(0, y0, 6, y0);
		    g.drawLine(6, y0, 6, y0 - 40);
		    g.drawLine(6, y0 - 40, 14, y0 - 40);
		    g.drawLine(14, y0 - 40, 14, y0);
		    g.drawLine(14, y0, 20, y0);

		    // The strip length is given in samples: 10000 / sampling, e.g. 5000 when sampling = 2,
		    // which at 0.2 px per sample fills about 1000 px.
		    subWindow(g, chnLead[2], 0, x0, y0, (int)(10000.0f / rootFrame.sampling));

		} catch (Exception e) {
		 	// The message is printed and the exception rethrown so the caller reports failure.
		 	System.out.println(String.valueOf(e.getMessage()));	     
			throw e;
		 }
	}
	
	/***********************************************************************************
	 *データをタブレットに描く
	 *
	 */
    protected void drawWaveform(Graphics2D g, int lead, int stPoint, int x0, int y0, int wd) throws Exception {
		// Draws one lead from sample stPoint, wd pixels wide from x0, around baseline y0, keeping
		// at most one point per pixel column, chosen from that column's minimum and maximum.
		final	float	wline = 1.5f;					// Line width
			
		int[]	x;										// viewd waveform (x)
		int[]	y;										// viewd waveform (y) 
		int		np = 0;										// viewd point
		Font	leadFont;

		// Sized wd + 2: the first sample adds a start point, then each later pixel column adds at
		// most one.
		x = new int[wd + 2];
		y = new int[wd + 2];

	    leadFont = new Font("Times New Roman", Font.BOLD, 14);
	    GetECG	gECG = new GetECG(lead);
		int	dataCnt = (int)(wd * 40 / rootFrame.sampling);	// Data length to draw
		// Samples in a channel: block points per sequence times the number of sequences.
		int	dtLength = rootFrame.block * rootFrame.sequence;	// Data count in frame

		int 	ECG;								// ECG 値
		int		pdt = 0;							// prev value
		int 	cMax = 0;							// Current MAX
		int 	cMin = 0;							// Current MIN
		int		pPnt = 0;							// prev point
		int 	cPnt = 0;							// current point

		// Skips the 4 px gap after the calibration column, so traces start at x = 24 or 524.
		x0 += 4;
		
		// ----- Draw Lead Name -------------
		g.setFont(leadFont);
		g.setColor(Color.BLUE);
		// getLeadName turns the code into a label, e.g. 61 gives "III".
		g.drawString(getLeadName(lead), x0 + 5, y0 - 20);
		
		// ----- Draw waveform -------------
		g.setColor(Color.black);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
		BasicStroke	wvline = new BasicStroke(wline, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
		g.setStroke(wvline);

		int	dtPnt = 0;								// current point in data

		// A sample becomes ECG * 4 * resolution / 100 px; with resolution 2.5, a raw value of 400
		// gives 40 px, the height of the calibration pulse.
		float sc = 100;							// Scale

		boolean dtMode = true;						// Top data
		float dotCnt = 0;
		// Pixels advanced per sample: sampling * 4 / 40, e.g. 0.2 px when sampling = 2, so about
		// five samples share a pixel column.
		float dot = rootFrame.sampling * 4 / 40;
		float samp = 0;
					
		// ***Draw Waveform***
		while (cPnt < wd && dtPnt + stPoint < dtLength) {
			// The loop ends when the trace reaches wd pixels or the channel's data runs out,
			// whichever comes first.
			ECG = gECG.Wavedata(dtPnt + stPoint);					// Get ECG data.
			// The short cast wraps results outside the 16-bit range.
			ECG = (short)(ECG * 4 * rootFrame.resolution / sc);
			// The first sample seeds the previous value and the range, and emits the start point
			// at x0.
			if (dtMode) {
				ECG = pdt = cMax = cMin = ECG;
				x[np] = x0;
				y[np++] = y0 - pdt;
			}
			
			if (ECG > cMax) cMax = ECG;
			else if (ECG < cMin) cMin = ECG;

			dtPnt++;
			dtMode = false;
			// dotCnt is the exact x offset and samp the next whole pixel needing a point; samples
			// that fall before that pixel only widen cMin..cMax.
			dotCnt += dot;
			cPnt = (int)dotCnt;
			if (dotCnt < samp) continue;
			samp++;
			
			// Keeps whichever extreme lies farther from the last plotted value, with ties keeping
			// the maximum; e.g. previous 10, max 50 and min 5 keep 50.
			if (Math.abs(pdt - cMax) < Math.abs(pdt - cMin)) cMax = cMin;

			x[np] = x0 + cPnt;
			y[np++] = y0 - cMax;
			pPnt = cPnt;
			pdt = cMax;
			// The current sample starts the next column's range.
			cMin = ECG;
			cMax = ECG;
		}
		g.drawPolyline(x, y, np);
	}

	
	/***********************************************************************************
	 *2番目の波形をタブレットに描く
	 *
	 */
    protected void subWindow(Graphics2D g, int lead, int stPoint, int x0, int y0, int wd) throws Exception {
		// Draws the rhythm strip in the band below the lead area, wd samples long from stPoint,
		// with the same per-pixel min/max selection as drawWaveform.
		final	int		subWinHeight = 160;				// Sub window height
		final	float	wline = 1.5f;					// Line width
			
		int[]	x;										// viewd waveform (x)
		int[]	y;										// viewd waveform (y) 
		int		np = 0;										// viewd point

	    GetECG	gECG = new GetECG(lead);
		int		dtLength = rootFrame.block * rootFrame.sequence;	// Data count in frame

		int 	ECG = (int)(gECG.Wavedata(0) * 4 * rootFrame.resolution / 100 / 4);
		int 	cMin = ECG;
		int 	cMax = cMin;
		int 	pPnt = 0;							// prev point
		int		pdt = cMin;

		int		dtPnt = 0;								// current point
		float dp = 0;								// current point
		float sc = 100;							// Scale

		boolean dtMode = true;						// Top data
		float dotCnt = 0;
		float dot = rootFrame.sampling * 4 / 40;
		float samp = 0;
		int cPnt = 0;

		x = new int[1024];
		y = new int[1024];

		// Adding 24 starts the strip at the trace grid's left edge, past the 20 px calibration
		// column and the 4 px gap.
		x0 += 24;	
		// Limits drawing to the strip band from y = 564, 1024 px wide and 161 px high, so large
		// swings stay out of the lead area; the clip stays set while the label is drawn.
		g.setClip(0, winHeight + 4, 1024, subWinHeight + 1);
		
		np = 0;
		// ***Draw Waveform***
		g.setColor(Color.black);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
		BasicStroke	wvline = new BasicStroke(wline, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
		g.setStroke(wvline);
				
		// Besides the pixel count, the loop stops at wd samples or at the end of the channel's
		// data; with sampling = 2 and wd = 5000, the sample bound is hit near 1000 px.
		while (cPnt < wd && dtPnt + stPoint < wd && dtPnt + stPoint < dtLength) {

			ECG = gECG.Wavedata(dtPnt + stPoint);					// Get ECG data.
			ECG = (short)(ECG * 4 * rootFrame.resolution / sc);
			if (dtMode) {
				ECG = pdt = cMax = cMin = ECG;
				x[np] = x0;
				y[np++] = y0 - pdt;
			}

			if (ECG > cMax) cMax = ECG;
			else if (ECG < cMin) cMin = ECG;

			dtPnt++;
			dtMode = false;
			dotCnt += dot;
			cPnt = (int)dotCnt;
			if (dotCnt < samp) continue;
			samp++;
			
			if (Math.abs(pdt - cMax) < Math.abs(pdt - cMin)) cMax = cMin;

			x[np] = x0 + cPnt;
			y[np++] = y0 - cMax;
			pPnt = cPnt;
			pdt = cMax;
			cMin = ECG;
			cMax = ECG;
		}
		g.drawPolyline(x, y, np);
				
		// ** Draw Lead Name **
		Font leadFont = new Font("Times New Roman", Font.BOLD, 14);
		g.setFont(leadFont);
		g.setColor(Color.BLUE);
		// The label sits at x = 29, 20 px below the top of the strip.
		g.drawString(getLeadName(lead), 29, winHeight + 20);
    }

	/***********************************************************************************
	 *	ECGデータ用クラス演算メソッド
	 *    (注)MFERオリジナルの波形データから任意のリード波形データを取り出すメソッド
	 *
	 */
     protected class GetECG {
		MfFrame	chnFrame = null;
		int		calLead = -1;
		MfFrame	Lead1 = null;
		MfFrame	Lead2 = null;
		
		double	a0 = 0, a1 = 0, a2 = 0;
		double	b0 = 0, b1 = 0, b2 = 0;
		double 	fDt[];
		final double 	p = 2 * Math.PI;
		int c[], d[];
		final int 	cent = 16;						// 中心点
		
		int cmax = 0;
		boolean	fInit = false;		
		
		GetECG(int lead) {
			calLead = lead;
			for (int i = 0; i < rootFrame.chn; i++) {
				// The scan stops at the first channel with the requested lead, so Lead1 or Lead2
				// may stay unset; direct reads do not use them.
				if (getFrame(i).lead == MWF_ECG12_1) Lead1 = getFrame(i);
				if (getFrame(i).lead == MWF_ECG12_2) Lead2 = getFrame(i);
				if (getFrame(i).lead == lead) {
			    	chnFrame = getFrame(i);
			    	calLead = -1;
				    break;
				}
			}
		}
		   
		private short caldata(int point) {
			short	ECG = 0;
	
			// III = II - I, aVR = -(I + II) / 2, aVL = I - II / 2, aVF = II - I / 2, and -62 gives
			// (I + II) / 2, with truncating division and a wrapping short cast; e.g. I = 100 and
			// II = 300 give 200, -200, -50 and 250. Other codes without a channel read as 0.
			switch (calLead) {
				case -1:											// channel data
					ECG = chnFrame.ECG[point];
				break;
				case MWF_ECG12_3:							// III LEAD
					ECG = (short)(Lead2.ECG[point] - Lead1.ECG[point]);
				break;
				case MWF_ECG12_aVR:							// aVR Lead
					ECG = (short)(-(Lead1.ECG[point] + Lead2.ECG[point])/ 2);
					break;
				case MWF_ECG12_aVL:							// aVL Lead
					ECG = (short)(Lead1.ECG[point] - Lead2.ECG[point] / 2);
				break;
				case MWF_ECG12_aVF:							// aVF Lead
					ECG = (short)(Lead2.ECG[point] - Lead1.ECG[point] / 2);
				break;
				case -62:										// -aVR Lead
					ECG = (short)((Lead1.ECG[point] + Lead2.ECG[point])/ 2);
					break;
				default:
					break;
			}
			return ECG;
		}
		
		/******	Wave data of the selected lead	******/
		protected short Wavedata(int point) {
			return caldata(point);
		}
		/***********************************************************************************
		 *	All lead same level of waveform
		 *		stPoint:	Start point of data
		 * 		length:		ECG length to analize
		 *		dtLength:	Difinition ECG length
		 *	return			Baseline
		 */		
		protected short WaveCenter(int stPoint, int length, int dtLength) {
			// Scans up to length samples from stPoint, stopping at dtLength, and returns the
			// midpoint of their minimum and maximum, e.g. -100 and 300 give 100; with no samples
			// it returns 0.
			int	cMax = 0;							// Current MAX
			int cMin = 0;							// Current MIN
			boolean initMode = true;

			for (int dtPnt = 0; dtPnt < length && dtPnt + stPoint < dtLength; dtPnt++) {
				int ECG = Wavedata(dtPnt + stPoint);
				if (initMode) {
					cMin = cMax = ECG;
					initMode = false;
				}
				if (ECG > cMax) cMax = ECG;
				if (ECG < cMin) cMin = ECG;
			}
			return (short)((cMax + cMin) / 2);
		}
	}

	/**
	 * Returns null when none of the first 23 codes matches.
	 */
	protected String getLeadName(int lead) {
	    final int c = 23;

	    for (int i = 0; i < c; i++) {
	    	if (leadCode[i] == lead)	return(leadName[i]);
	    }
	    return(null);
	}

	// 型 (Binary) 
	final short MWF_ZRO = 0x0;		// NULL value
	/**
	 * Tag codes read by anzMFER; every tag other than MWF_ZRO and MWF_END is followed by a length
	 * and that many data bytes.
	 */
	final short MWF_BLE = 0x1;		// Byte order (endian)
	final short MWF_VER = 0x2;		// プロトコール Version (ASCII)
	final short MWF_TXC = 0x3;		// TXC (Technical Committee) (ASCII)
	final short MWF_BLK = 0x4;		// Blocl size
	final short MWF_CHN = 0x5;		// Channel
	final short MWF_SEQ = 0x6;		// Sequence
	final short MWF_PNT = 0x7;		// Points in waveform block
	final short MWF_WFM = 0x8;		// Waveform type
	final short MWF_LDN = 0x9;		// Lead name
	final short MWF_DTP = 0xa;		// Data format 
	final short MWF_IVL = 0xb;		// Waveform sampling interval
	final short MWF_SEN = 0xc;		// Scale factor
	final short MWF_OFF = 0xd;		// Offset (ASCII)
	final short MWF_CMP = 0xe;		// File compression mode
	final short MWF_IPD = 0xf;		// information pre-cordial distance
	final short MWF_FLT = 0x11;		// Waveform filte (ASCII)
	final short MWF_NUL = 0x12;		// NULL value
	final short MWF_NTE = 0x16;		// Note
	final short MWF_MAN = 0x17;		// Manufacture
	final short MWF_PNM = 0x1a;		// Patient name
	final short MWF_PID = 0x1b;		// Patient ID
	final short MWF_TIM = 0x1c;		// Monitor on Time
	final short MWF_WRK = 0x1d;		// Working memory allocation
	final short MWF_WAV = 0x1e;		// Waveform (Binary)
	final short MWF_ATT = 0x3f;		// Attribute
	final short MWF_PRE = 0x40;		// Preamble subblock
	final short MWF_EVT = 0x41;		// Event (ASCII)
	final short MWF_VAL = 0x42;		// Value (ASCII)
	final short MWF_SKW = 0x43;		// Channel skew
	final short MWF_CND = 0x44;		// Conduction
	final short MWF_RPT = 0x45;		// Report
	final short MWF_SIG = 0x46;		// Signal quality

	final short	MWF_SET = 0x67;		// Option Settings Bblock
	final short MWF_END = 0x80;		// End mark
	
	// データ形式 (DTP)
	final short MWF_STD12	= 0x1;		// 標準型 (１２チャンネル心電図)
	/**
	 * The only MWF_DTP value accepted; any other data type stops parsing.
	 */
	final short Signed16Bits = 0;
	
	/**
	 * Byte order for values read by getData; lengths are always read big-endian by getLength. MFER
	 * resets this to big-endian for each file.
	 */
	boolean bigEndian = true;
	/**
	 * Remaining byte budget, held in a one-element array so getLength, getData and nested anzMFER
	 * calls can lower it in place.
	 */
	int[] mferLength = new int[1];

	/**
	 * Holds file-wide settings; the channel frames follow it through nFrame.
	 */
	protected MfFrame rootFrame;
	
	/**
	 * The budget starts at Integer.MAX_VALUE, so parsing ends at an MWF_END tag, after the
	 * waveform, or at end of file.
	 */
	protected void MFER() throws Exception {
		bigEndian = true;
		rootFrame = new MfFrame();
		
		try (FileInputStream pData = new FileInputStream(path + File.separator + mferFileName)) {
			mferLength[0] = Integer.MAX_VALUE;
			anzMFER(pData, mferLength, rootFrame);
		} catch (Exception e) {
			System.out.println("Error(3) occurs");
			throw e;
		 }
		 
	}

	/***********************************************************************************
	 *	MFER T/L形式解析
	 *
	 */
	protected void anzMFER(FileInputStream dt, int[] len, MfFrame frame) throws Exception {
		// Reads one tag per pass; every byte read lowers len[0], and any break out of the switch
		// ends the loop.
		while (len[0] > 0) {								// data available
			int pLen = 0;
			float f = 0;
			int pData;
			// At end of file read returns -1, which the default case treats as a stop.
			int pType = getData(dt, 1, len);
			switch (pType) {
				case MWF_ZRO:																// Zero data
					continue;
				case MWF_BLE:				// Byte order
					pLen = getLength(dt, len);
					pData = getData(dt, pLen, len);
					if (pData == 0x1) bigEndian = false;
					else if (pData == 0) bigEndian = true;
					else throw new Exception("Endian error");
					continue;
				case MWF_BLK:				// 1 block size
					pLen = getLength(dt, len);
					// getData packs the bytes into an int, so at most 4 bytes fit.
					if (pLen > 4) throw new Exception("Block error");
					pData = getData(dt, pLen, len);
					frame.block = pData;
					frame.indBlk = true;
					continue;
				case MWF_CHN:				// Channel count
					pLen = getLength(dt, len);
					if (pLen > 4) throw new Exception("Channel error");
					pData = getData(dt, pLen, len);
					frame.chn = (short)pData;
					// Creates channel frames up to this count, which is also stored in frame.chn.
					setNewFrame(pData);					// Channel増やす
					continue;
				case MWF_SEQ:				// 1 sequential memory area
					pLen = getLength(dt, len);
					if (pLen > 4) throw new Exception("Sequence error");
					pData = getData(dt, pLen, len);
					frame.sequence = pData;
					frame.indSeq = true;
					continue;
				case MWF_WFM:				// Waveform type
					pLen = getLength(dt, len);
					if (pLen > 4) throw new Exception("Waveform type error");
					pData = getData(dt, pLen, len);
					if (pData != MWF_STD12) throw new Exception("This waveform is not supported");
					continue;
				case MWF_LDN:				// Lead code
					pLen = getLength(dt, len);
					if (pLen > 4) throw new Exception("Lead error");
					pData = getData(dt, pLen, len);
					frame.lead = (short)pData;
					continue;
				case MWF_DTP:				// Data type
					pLen = getLength(dt, len);
					if (pLen > 4) throw new Exception("Data type error");
					pData = getData(dt, pLen, len);
					if (pData != Signed16Bits) throw new Exception("Only signed 16 bits supported");
					continue;
				case MWF_IVL:				// 1 サンプリング間隔
					pLen = getLength(dt, len);
					f = 0;
					// The field is a unit byte, a signed exponent byte, then pLen - 2 mantissa
					// bytes.
					if (pLen < 3 || pLen > 6) throw new Exception("Sampling error");
					int cMode = getData(dt, 1, len);
					int mExpo = getData(dt, 1, len);
					// Sign-extends the exponent byte, e.g. 0xFD becomes -3.
					if (mExpo >= 0x80) mExpo -= 0x100;
					pData = getData(dt, pLen - 2, len);
					// Unit 0 gives 10^(3 - e) / mantissa, e.g. mantissa 500 with e = 0 gives 2;
					// unit 1 gives 10^(3 + e) * mantissa, e.g. e = -3 and mantissa 2 give 2. Any
					// other unit leaves 0.
					switch (cMode) {
						case 0:
							f = (float)(Math.pow(10, 3 - mExpo) / pData);
							break;
						case 1:
							f = (float)(Math.pow(10, 3 + mExpo) * pData);		
							break;
					}
					frame.sampling = f;
					frame.indSamp = true;
					continue;
				case MWF_SEN:				// 1 LSB/mV
					pLen = getLength(dt, len);
					f = 0;
					if (pLen < 3 || pLen > 6) throw new Exception("Resolution error");
					cMode = getData(dt, 1, len);
					mExpo = getData(dt, 1, len);
					if (mExpo >= 0x80) mExpo -= 0x100;
					pData = getData(dt, pLen - 2, len);
					// Only unit 0 is decoded, as 10^(6 + e) * mantissa, e.g. exponent byte 0xF9
					// (-7) with mantissa 25 gives 2.5; any other unit leaves 0.
					switch (cMode) {
						case 0:
							f = (float)(Math.pow(10, 6 + mExpo) * pData);		
							break;
					}
					frame.resolution = f;
					frame.indResl = true;
					continue;
				case MWF_FLT:				// 1 fileter
					pLen = getLength(dt, len);
					String s = "Filter:";
					for (int i = 0; i < pLen; i++) {
						s += (char)getData(dt, 1, len);
					}
					frame.filter = s;
					continue;
				case MWF_MAN:				// 1 manucature
					pLen = getLength(dt, len);
					s = "";
					// Keeps the text before the first '^' but still consumes all pLen bytes; e.g.
					// "ABC^XYZ" gives "ABC".
					boolean pass = true;
					for (int i = 0; i < pLen; i++) {
						char c = (char)getData(dt, 1, len);
						if (c == 0x5e) {				// Case "^"
							pass = false;
						}
						if (pass) {
							s += c;
						}
					}
					frame.manufacture = s;
					continue;
				case MWF_WAV:				// 1 wave
					// Byte length halved gives the number of 16-bit samples in the block.
					pLen = getLength(dt, len) / 2;
					int[] sequence = new int[rootFrame.chn];
					int[] seqMax = new int[rootFrame.chn];
					int[] blkMax = new int[rootFrame.chn];
					MfFrame chnFrame;
					int pCHN;
					for (pCHN = 0; pCHN < rootFrame.chn; pCHN++) {
						chnFrame = getFrame(pCHN);
						// Channel frames take any setting they did not set themselves from
						// rootFrame at this point, since root values may arrive after the channel
						// frames were created.
						if (!chnFrame.indSamp) chnFrame.sampling = rootFrame.sampling;
						if (!chnFrame.indResl) chnFrame.resolution = rootFrame.resolution;
						if (!chnFrame.indSeq) chnFrame.sequence = rootFrame.sequence;
						if (!chnFrame.indBlk) chnFrame.block = rootFrame.block;

						sequence[pCHN] = 0;
						blkMax[pCHN] = chnFrame.block;				
						seqMax[pCHN] = chnFrame.sequence;
						// Computed as a long to catch overflow; the buffer is refused for negative
						// counts or when it needs more bytes than remain in the stream.
						long ecgSize = (long)chnFrame.block * chnFrame.sequence;
						if (chnFrame.block < 0 || chnFrame.sequence < 0
								|| ecgSize > Integer.MAX_VALUE || ecgSize > dt.available() / 2)
							throw new Exception("Wave data error");
						chnFrame.ECG = new short[(int)ecgSize];
					}
					boolean loopIndicator = true;
					// Samples are interleaved: each channel in turn supplies block samples for its
					// current sequence, stored at sequence * block + blk; e.g. with two channels
					// and block 3, the order is ch0[0..2], ch1[0..2], ch0[3..5], and so on.
					loop: while (loopIndicator) {
						loopIndicator = false;
						for (pCHN = 0; pCHN < rootFrame.chn; pCHN++) {
							if (sequence[pCHN] <= seqMax[pCHN]) {
								chnFrame = getFrame(pCHN);
								for (int blk = 0; blk < blkMax[pCHN]; blk++) {
									chnFrame.ECG[sequence[pCHN] * blkMax[pCHN] + blk] = (short)getData(dt, 2, len);
									// Stops mid-block once the declared sample count or the byte
									// budget is used up.
									if (--pLen <= 0) break loop;
									if (len[0] <= 0) break loop;
								}
								loopIndicator = true;
							}
							sequence[pCHN]++;				
						}
					}
					// Ends the parse, so no tag after the waveform is read.
					len[0] = 0;
					break;
				case MWF_ATT:				// 1 Attribute
					// An attribute block holds a channel index byte (0 for the first channel
					// frame), a length, then tags parsed recursively into that frame with attLen
					// as their own budget.
					pCHN = getData(dt, 1, len);
					int[] attLen = new int[1];
					attLen[0] = getLength(dt, len);
					// The outer budget is charged for the whole block up front, because the nested
					// call lowers attLen, not len.
					len[0] -= attLen[0];
					if (len[0] < 0) throw new Exception("Data length error");
					MfFrame pFrame = getFrame(pCHN);
					if (pFrame != null) anzMFER(dt, attLen, pFrame);
					else throw new Exception("Attribute channel error");
					continue;
				case MWF_END:				// 1 終了
					len[0] = 0;
					break;
				case MWF_PRE:
				case MWF_SET:
				default:
					if (pType < 0) break;
					// A tag whose low five bits are all set continues in further bytes; bytes with
					// the high bit set are skipped up to and including the first one without it.
					if ((pType & 0x1f) == 0x1f) {
						do {
							int pIgnoreData = getData(dt, 1, len);
							if ((pIgnoreData & 0x80) == 0) break;
						} while(true);  // ８Ｂｉｔ以上は無視
					}
					// Unknown, preamble and settings tags have their data bytes read and
					// discarded.
					pLen = getLength(dt, len);
					for (int i = 0; i < pLen; i++) {
						getData(dt, 1, len);
					}
					continue;
			}
			break;
		}
	}

	/***********************************************************************************
	 *	MFER T/L形式解析のLength処理
	 *
	 */
	protected int getLength(FileInputStream dt, int[] len) throws Exception {
		// A first byte below 0x80 is the length itself; otherwise its low seven bits count up to 4
		// big-endian length bytes, e.g. 0x82 0x01 0x00 gives 256. At end of file read returns -1,
		// whose low bits give 127 and raise the length error.
		int pLen = -1;

		pLen = dt.read();
		len[0]--;
		if ((pLen & 0x80) != 0) {																						// Long data 
			int pCnt = pLen & 0x7f;
			if (pCnt > 4) throw new Exception("Length error");
			pLen = 0;
			while (pCnt > 0) {
				pLen = pLen * 0x100 + dt.read(); 
				len[0]--;
				pCnt--;
			}
		}
		return pLen;
	}

	/***********************************************************************************
	 *	MFER T/L形式解析のData部の処理
	 *
	 */
	/****** MFERデータを返す******/
	private int getData(FileInputStream dt, int dtLen, int[] len) throws Exception {
		// Packs dtLen bytes as an unsigned value, with little-endian scaling byte i by 256^i; e.g.
		// bytes 0xFF 0xFE give 0xFFFE big-endian and 0xFEFF little-endian, which the 2-byte sample
		// cast turns into -2 and -257. dtLen 0 gives 0, and four bytes with a top byte of 0x80 or
		// more wrap to a negative int.
		int pData = 0;											// Has 0 to 4 bytes
		for (int i = 0; i < dtLen; i++) {
			int mData = dt.read();
			len[0]--;
			if (!bigEndian) {												// Little endian
				for (int j = 0; j < i; j++) {
					mData *= 0x100;
				}
				pData += mData;
			} else {															// Big endian
				pData = pData * 0x100 + mData;
			}
		}
		return pData;
	}

	/***********************************************************************************
	 *	MFERファイル内容保存エリア設定用クラス
	 */
	protected class MfFrame {
		/**
		 * Next channel frame; the channel chain starts at rootFrame.nFrame.
		 */
		MfFrame	nFrame = null;
		
		float 	sampling = 1;					// サンプリング
		/**
		 * Each ind flag marks a value set on this frame itself, so inheritance from rootFrame when
		 * the waveform is read leaves it alone.
		 */
		boolean	indSamp = false;
		float 	resolution = 1;					// 比率 [LSB/mV]
		boolean	indResl = false;
		/**
		 * In rootFrame this is the channel count; in a channel frame, its 1-based position.
		 */
		short 	chn = 1;
		short 	lead = 0;						// Lead code
		int 	sequence = 1;
		boolean	indSeq = false;
		int 	block = 1;					// ECG points in a sequence
		boolean	indBlk = false;
		short 	nullValue;								// 波形ブレプの中に存在しない値
		boolean	indNull = false;
		short	offsetValue;
		boolean	indOff = false;

		/* ECG wave form data */
		short	ECG[] = null;				// ECG data
		String	filter = null;				// Filter data
		String	manufacture = null;			// Manufacture
	}
	
	/***********************************************************************************
	 *	MFERリード用バッファ設定
	 */
	protected void setNewFrame(int chn) {
		// Creates only the frames missing up to chn, so a repeated or smaller count keeps existing
		// channels. New frames copy root settings and flags as they stand now; root values set
		// later still reach them when the waveform is read.
		MfFrame fp = rootFrame;
		MfFrame np;
		
		for (int i = 0; i < chn; i++) {
			np = fp.nFrame;
			if (np == null) {
				np = fp.nFrame = new MfFrame();
				
				np.chn = (short)(i + 1); 
				
				np.sampling = rootFrame.sampling;
				np.indSamp = rootFrame.indSamp;
				np.resolution = rootFrame.resolution;
				np.indResl = rootFrame.indResl;
				np.sequence = rootFrame.sequence;
				np.indSeq = rootFrame.indSeq;
				np.block = rootFrame.block;
				np.indBlk = rootFrame.indBlk;
				
				np.nullValue = rootFrame.nullValue;
				np.indNull = rootFrame.indNull;
				np.offsetValue = rootFrame.offsetValue;
				np.indOff = rootFrame.indOff;
			}
			fp = np;
		}
	}

	/***********************************************************************************
	 *	MFERリード用データ取得
	 *    リスト内容獲得のため
	 */
	protected MfFrame getFrame(int chn) {
		// Zero-based: getFrame(0) is the first channel frame after rootFrame; returns null when
		// the chain is empty or shorter than chn + 1.
		MfFrame fp;
		MfFrame np;
		
		if (rootFrame.nFrame == null) return null;
		fp = rootFrame.nFrame;

		for (int i = 0; i < chn; i++) {
			np = fp.nFrame;
			if (np == null) return null;
			fp = np;
		}
		return fp;
	}
}
