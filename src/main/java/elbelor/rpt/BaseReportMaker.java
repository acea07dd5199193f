/*
 * Builds a breast ultrasound report as a tree of RMItem nodes and renders that one tree three
 * ways: as fixed-size JavaFX VBox pages, as an A4 PDF through the com.lowagie iText API, and as
 * plain text on the system clipboard. makeReport assembles a header and a body from reportdata and
 * study, and calls the abstract AnalyzeData and MakeBreastImage hooks that subclasses implement to
 * fill the mass description lists and supply the breast image. Each renderer walks the tree
 * recursively and dispatches on the item type. The screen renderer shares the vertical cursor
 * currentpos and the pages list, and starts a new page when the next node would cross the bottom
 * padding. The flags showEmptystring, showImage, showBound and editable are read during each pass,
 * and listeners re-apply showBound and editable to pages already built; a static helper formats a
 * lesion description from BI-RADS style enum values.
 */
package elbelor.rpt;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums.AcousticPosterior;
import elbelor.cmn.Enums.Calcification;
import elbelor.cmn.Enums.Category;
import elbelor.cmn.Enums.DigitalCertification;
import elbelor.cmn.Enums.EchoPattern;
import elbelor.cmn.Enums.LesionBoundary;
import elbelor.cmn.Enums.LymphNode;
import elbelor.cmn.Enums.Margin;
import elbelor.cmn.Enums.Nature;
import elbelor.cmn.Enums.Orientation;
import elbelor.cmn.Enums.Shape;
import elbelor.cmn.Enums.SurroundingTissue;
import elbelor.cmn.Enums.Vascularity;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.fx.MyFxGui;
import elbelor.rpt.RMItem.Type;
import elbelor.vm.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseReportMaker 
{
	/**
	 * Every failure in this class is logged at trace level, so these failures stay silent unless
	 * trace logging is enabled for this logger.
	 */
	protected static Logger log = LoggerFactory.getLogger(BaseReportMaker.class);		
	/**
	 * Screen page width in pixels; with the default padding the usable text width is 540 - 10 - 10
	 * = 520.
	 */
	public IntegerProperty pagewidth 		= new SimpleIntegerProperty(540);
	/**
	 * Screen page height; with the default bottom padding, addtopage starts a new page once the
	 * cursor plus the next node height reaches 855 - 15 = 840.
	 */
	public IntegerProperty pageheight 		= new SimpleIntegerProperty(855);
	/**
	 * Vertical cursor on the last screen page. Publish and each new page reset it to the top
	 * padding, and addtopage advances it by each node's height.
	 */
	protected DoubleProperty currentpos 	= new SimpleDoubleProperty(0);
	/**
	 * Insets of top 5, right 10, bottom 15, left 10. They pad each screen page, bound the text
	 * width, and are added to PDF_BORDER_GAP to form the PDF margins.
	 */
	public ObjectProperty<Insets> pagepadding = new SimpleObjectProperty<Insets>(new Insets(  5, 10, 15, 10 ));
	/**
	 * Draws a black border around screen pages; in PublishPDF it also turns on the page border and
	 * footer decoration.
	 */
	public BooleanProperty showBound 		= new SimpleBooleanProperty(false);
	/**
	 * When true, CONTEXT items that carry DICOM images have those images published before their
	 * text, both on screen and in the PDF.
	 */
	public BooleanProperty showImage 		= new SimpleBooleanProperty(false);
	/**
	 * Mirrored onto the visible flag of the item named breastcompositions by a listener set in the
	 * constructor.
	 */
	public BooleanProperty showBreastComposition = new SimpleBooleanProperty(false);				
	/**
	 * Passed to each isValid and addValidChild call, so the tree is filtered by this flag both
	 * when it is built and when it is published.
	 */
	public BooleanProperty showEmptystring	= new SimpleBooleanProperty(false);
	public BooleanProperty needUpdate 		= new SimpleBooleanProperty(false);
	public BooleanProperty editable 		= new SimpleBooleanProperty(false);
	/**
	 * Enables trace logging of layout steps and coloured debug borders on published screen nodes.
	 */
	protected BooleanProperty showDebug 	= new SimpleBooleanProperty(false);
	
																	// example : paragrahp of Label with indent 
																	//	------
																	//  	Label 
																	//      blank
																	//			Image 
																	//			Context with indent can contain their own span
																	//      blank
																	//	------

	protected final int INDENT_PIXEL 		= 5;
	/**
	 * The breast image is scaled to this width, in pixels on screen and points in the PDF; its
	 * height follows the image's aspect ratio.
	 */
	protected final int BREASTIMAGE_WIDTH 	= 272;								// Image View of Breast image 
	/**
	 * Width that each DICOM image attached to a CONTEXT item is scaled to, on screen and in the
	 * PDF, keeping its aspect ratio.
	 */
	protected final int DICOM_WIDTH 		= 272;
	/**
	 * Gap between the A4 edge and the drawn border. PDF margins are this gap plus pagepadding,
	 * e.g. left 20 + 10 = 30 and bottom 20 + 15 = 35.
	 */
	protected final int PDF_BORDER_GAP 		= 20;
	/**
	 * Root of the report tree; makeReport adds the header and body under it, and Clear empties it.
	 */
	protected RMItem report 				= new RMItem( Type.CONTAINER, "rootReport" );
	/**
	 * Screen pages produced by the last Publish call. lastpage creates the first page lazily, and
	 * addtopage adds later pages on overflow.
	 */
	protected ObservableList<VBox> pages 	= FXCollections.observableArrayList();
	/**
	 * Image used for BREASTIMAGE items; while it is null, both the screen and PDF paths skip those
	 * items and report false.
	 */
	protected BufferedImage breastimg 		= null;
	/**
	 * Embedded font loaded once in the constructor; when it is null, convertFont falls back to
	 * FontFactory by family name.
	 */
	protected BaseFont baseFont 			= null;
	protected final Font TitleFont 			= Font.font("Arial", FontWeight.BOLD, 16);
	protected final Font LargeFont 			= Font.font("Arial", FontWeight.NORMAL, 13);
	protected final Font MidFont 			= Font.font("Arial", FontWeight.NORMAL, 11);
	protected final Font SmallFont 			= Font.font("Arial", FontWeight.NORMAL, 9);
	
	/**
	 * Source of free text, dates, comment and signature. MakeHeader, MakeFinding, MakeComment,
	 * MakeSignature and FillText dereference it, so it must be set before makeReport.
	 */
	protected BaseReportData reportdata 		= null;
	/**
	 * Study whose patient and DICOM data fill the header. MakeHeader tolerates null, but
	 * _publish_imp_breastimage dereferences it.
	 */
	protected StudyModel study 				= null;
	/**
	 * Per-side finding lists: AnalyzeData in a subclass fills them, FillText and FillEmpty
	 * complete them, and MakeFinding then attaches their items to the finding section.
	 */
	protected ObservableList<RMItem> mass_desc_left 	 = FXCollections.observableArrayList();
	protected ObservableList<RMItem> mass_desc_right 	 = FXCollections.observableArrayList();
	protected ObservableList<RMItem> mass_desc_ax_left 	 = FXCollections.observableArrayList();
	protected ObservableList<RMItem> mass_desc_ax_right  = FXCollections.observableArrayList();
	/**
	 * Cleared together with the four side lists in FillFinding.
	 */
	protected ObservableList<RMItem> mass_desc_error  = FXCollections.observableArrayList();
	
	public ObservableList<VBox> getPages()
	{
		return pages;
	}
	
	/**
	 * Loads the bundled TrueType font from the classpath and builds an iText BaseFont with
	 * IDENTITY_H encoding, embedded, so PDF text is not limited to a single-byte encoding. Returns
	 * null when the resource is missing or font creation throws; the try-with-resources closes the
	 * stream in every case.
	 */
	protected BaseFont getBaseFont()
	{
		try (InputStream fontStream = this.getClass().getResourceAsStream("/res/font/NanumGothic.ttf");)
		{
			if (fontStream == null)		
				return null;
			
			BaseFont baseFont = BaseFont.createFont("NanumGothic.ttf", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, true, fontStream.readAllBytes(), null);
			return baseFont;
		}
		catch (Exception e)
		{
			log.trace("getBaseFont() failed.", e);
		}
		
		return null;
	}
	
	public ObservableList<RMItem> get_Mass_desc_left()
	{
		return mass_desc_left;
	}
	
	/**
	 * Returns the additional-text map held by the root item, or null when there is no root.
	 */
	public HashMap<String, String> getAdditionalText()
	{
		if (report != null)
			return report.getAdditionalText();
	
		return null; 
	}
	
	/**
	 * Applies each name/text pair through UpdateAdditionalText. Names that match no item in the
	 * tree are skipped silently, and a null map or null root does nothing.
	 */
	public void setAdditionalText(HashMap<String, String> additonal)
	{
		if (report == null || additonal == null)
			return;
		
		additonal.forEach( (strName, strAdditional) -> {
			UpdateAdditionalText(strName, strAdditional);
		});
		
		return;
	}
	
	/**
	 * Loads the PDF font and installs listeners. The showBound and editable listeners walk the
	 * pages already built, so toggling either flag restyles the current screen report without
	 * republishing it.
	 */
	public BaseReportMaker()
	{
		baseFont = getBaseFont();
		
		showBound.addListener( (ov, prevVisible, curVisible) -> {
			for (int i=0; i< pages.size(); i++)
			{
				// Pages created later pick up the border directly in addtopage and lastpage,
				// because this listener only reaches pages that exist at the time of the change.
				if (curVisible)
					pages.get(i).setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));
				else
					pages.get(i).setBorder(Border.EMPTY);
			}
		});
		
		editable.addListener( (ov, prevEditable, curEditable) -> {
			for (int i=0; i<pages.size(); i++)
			{
				setEditable(pages.get(i), curEditable);
			}
		});
		
		showBreastComposition.addListener( (ov, prevVisible, curVisible) -> {
			// The item is looked up by name on every change. If the report has not been built yet,
			// no item is found and only the flag itself changes.
			RMItem item = report.find("breastcompositions");
			if (item != null)
				item.visible.set(curVisible);
		});
		
		currentpos.addListener( (o, oldVal, newVal) -> {
			if (showDebug.get())
				log.trace(new StringBuilder().append("Current pos : ").append(oldVal).append(" to ").append(newVal).append(" / ").append(pageheight.get()).toString());
		});
	}
	
	/**
	 * Returns true when the root had children before they were removed. The root itself is kept,
	 * so makeReport can refill it.
	 */
	public Boolean Clear()
	{
		Boolean result = report.hasChild();
		report.children.clear();
		return result;
	}
	
	/**
	 * Looks up an item anywhere under the root by name through RMItem.find; returns null when no
	 * item matches or the root is null.
	 */
	public RMItem Find(String item_name)
	{
		if (report == null)
			return null;
		
		RMItem found = report.find(item_name);
		
		if (found != null)
			return found;
		
		return null;
	}
	
	/**
	 * Sets the additional_text of the named item; returns false when no item has that name.
	 */
	public Boolean UpdateAdditionalText(String item_name, String text)
	{
		RMItem found = Find(item_name);
		if (found != null)
		{
			found.additional_text.set(text);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Rebuilds the screen pages from scratch: old page contents and the container are cleared, the
	 * cursor returns to the top padding, and the tree is laid out only if the root passes isValid.
	 * On success the new pages are placed into the container, which may be null when only the
	 * pages list is needed.
	 */
	public Boolean Publish(VBox container)
	{
		for (int i=0; i<pages.size(); i++)
		{
			pages.get(i).getChildren().clear();
		}
		
		pages.clear();
		
		if (container != null)
			container.getChildren().clear();
		
		// This must run before Publish_imp, because lastpage creates the first page without
		// touching the cursor.
		currentpos.set(pagepadding.get().getTop());			// 여백선
		
		// An invalid root returns false and leaves pages empty and the container cleared.
		if (!report.isValid(showEmptystring.get()))
			return false;

		Boolean result = Publish_imp(report);
		
		if (result && container != null)
			container.getChildren().addAll(pages);
		
		return result;
	}

	/**
	 * Writes the report to an A4 PDF at filePath, creating missing parent folders first. With the
	 * default padding the margins are 30, 30, 25 and 35 points for left, right, top and bottom.
	 * Returns false when the root is invalid, the tree writer reports false, any step throws, or
	 * closing fails; the document is closed in finally whenever it was created.
	 */
	public Boolean PublishPDF(String filePath, DigitalCertification certification)
	{
		Boolean result = false;
		Document doc = null;
		
		File isExistedFolder = new File(filePath);
		
		// Only the parent folders are created here; the file itself is created by the
		// FileOutputStream below.
		if (!isExistedFolder.exists())	
			isExistedFolder.getParentFile().mkdirs();
		
	    try 
	    {
	    	doc = new Document( 
		    		PageSize.A4, 
		    		(float)(PDF_BORDER_GAP + pagepadding.get().getLeft()), 
		    		(float)(PDF_BORDER_GAP + pagepadding.get().getRight()), 
		    		(float)(PDF_BORDER_GAP + pagepadding.get().getTop()), 
		    		(float)(PDF_BORDER_GAP + pagepadding.get().getBottom()) );

	    	PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(filePath));
	    	
	    	// Keeps images in the order they are added, instead of letting iText move following
	    	// text ahead of an image that does not fit on the current page.
	    	writer.setStrictImageSequence(true);
	    	
	    	doc.open();
	    	   
	    	if (showBound.get())
	    	{
	    		// The decoration is registered after doc.open(), so its onOpenDocument is called
	    		// by hand to create the page-count template before the first onEndPage needs it.
	    		PDFPageDeco event = new PDFPageDeco();
	    		
	    		// Decides which icon and message the footer shows on every page.
	    		event.setCertification( certification );
		    	event.onOpenDocument(writer, doc);
		        writer.setPageEvent( event );
	    	}
	    	
			if (!report.isValid(showEmptystring.get()))
			{
				log.trace("report is invalid");
			}
			else
			{
				result = PublishPDF_imp(doc, report);
			}
	    }
	    catch (Exception ex)
	    {
	    	log.trace("PublishPDF failed", ex);
	    	return result;
	    }
	    finally 
	    {
	    	if (doc != null)
	    	{
	    		try
	    		{
	    			doc.close();
	    		}
	    		catch (Exception ex)
	    		{
	    			log.trace("PublishPDF close failed", ex);
	    			result = false;
	    		}
	    	}
	    }
	    
		return result;
	}
	
	/**
	 * Copies only the body subtree as text, one line per item joined with the platform line
	 * separator, so the header is not included. Returns false and leaves the clipboard unchanged
	 * when there is no body item or publishing reports false.
	 */
	public Boolean PublishClipboard()
	{
		StringJoiner sj = new StringJoiner( System.getProperty("line.separator") );
		
		RMItem body = report.find("body");
		if (body == null)
			return false;
		
		Boolean result = PublishClipboard_imp(sj, body);
		
		if (result)
		{
			Clipboard clipboard = Clipboard.getSystemClipboard();
	        ClipboardContent content = new ClipboardContent();
	        
	        content.putString( sj.toString() );
	        clipboard.setContent(content);
	    }
		
        return result;
	}
	
	/**
	 * Builds the report tree under the root: a header section, then a body holding the breast
	 * image, findings, comment and signature in that order. Each part is attached through
	 * addValidChild with the current showEmptystring flag, so parts rejected there never enter the
	 * tree. MakeFinding runs FillFinding, which calls the subclass AnalyzeData, so study and
	 * reportdata must be ready first.
	 */
	protected void makeReport()
	{
		RMItem header = new RMItem( Type.CONTAINER, "header" );
		header.addValidChild( MakeHeader(), showEmptystring.get());
		report.addValidChild(header, showEmptystring.get());
		
		RMItem body = new RMItem( Type.CONTAINER, "body" );
		body.addValidChild( MakeBreastImage(), showEmptystring.get() );
		body.addValidChild( MakeFinding(), showEmptystring.get() );
		body.addValidChild( MakeComment(), showEmptystring.get() );
		body.addValidChild( MakeSignature(), showEmptystring.get() );
		
		// After the body is attached, the loop below calls removeLastBlank until it returns false,
		// stripping BLANK leaves at the end of the tree. For example, if the signature were not
		// added, the BLANK that closes the comment section would be removed.
		report.addValidChild(body, showEmptystring.get());
		
		while (removeLastBlank(report) ) {};
	}
	
	/**
	 * Walks the node tree depth first and switches every EditableArea it reaches between editable
	 * and read-only. Recursion only descends into Region nodes, through their unmodifiable child
	 * lists.
	 */
	protected void setEditable(Node node, Boolean editable)
	{
		if (node instanceof EditableArea)
			((EditableArea)node).setEditable(editable);
		
		if ( node instanceof Region )
		{
			for (int n=0; n<((Region)node).getChildrenUnmodifiable().size(); n++)
			{
				setEditable( ((Region)node).getChildrenUnmodifiable().get(n), editable );
			}
			return;
		}
	}
	
	/**
	 * Refreshes the finding lists in a fixed order: all five lists are cleared, the subclass
	 * analysis adds mass descriptions, FillText appends free text, and FillEmpty adds placeholders
	 * only to lists that are still empty. Running FillEmpty earlier would let a placeholder appear
	 * next to real findings.
	 */
	protected void FillFinding()
	{
		mass_desc_left.clear();
		mass_desc_right.clear();
		mass_desc_ax_left.clear();
		mass_desc_ax_right.clear();
		mass_desc_error.clear();
		 		
		AnalyzeData();
		FillText();
		FillEmpty();
	}

	/**
	 * Subclass hook run by FillFinding right after the five lists are cleared and before FillText.
	 * Whatever it adds decides whether free text gets a separating blank and whether placeholders
	 * are added.
	 */
	protected abstract void AnalyzeData();

	/**
	 * Appends each non-empty free-text area from reportdata to its matching list as an indent-4
	 * CONTEXT in SmallFont. A BLANK separator goes in front only when the list already holds at
	 * least one item that passes isValid, so free text on its own starts without a gap.
	 */
	protected void FillText()
	{
		if (reportdata.getRightBreastTextArea().isEmpty() == false)
		{
			Boolean bvalid = false;
			for (RMItem ri : mass_desc_right)
			{
				if (ri.isValid(showEmptystring.get()))
				{
					bvalid = true;
					break;
				}
			}

			if (bvalid)
			{
				mass_desc_right.add(new RMItem(Type.BLANK, ""));
			}

			// Shares the name brright with the FillEmpty placeholder; at most one of the two is
			// added, since the placeholder goes only into an empty list.
			RMItem item = new RMItem(Type.CONTEXT, "brright");
			item.text.set(reportdata.getRightBreastTextArea());
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_right.add(item);
		}
		
		if (reportdata.getRightAxillaTextArea().isEmpty() == false)
		{
			Boolean bvalid = false;
			for (RMItem ri : mass_desc_ax_right)
			{
				if (ri.isValid(showEmptystring.get()))
				{
					bvalid = true;
					break;
				}
			}

			if (bvalid)
			{
				mass_desc_ax_right.add(new RMItem(Type.BLANK, ""));
			}

			RMItem item = new RMItem(Type.CONTEXT, "axright");
			item.text.set(reportdata.getRightAxillaTextArea());
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_ax_right.add(item);
		}
		
		if (reportdata.getLeftBreastTextArea().isEmpty() == false)
		{
			Boolean bvalid = false;
			for (RMItem ri : mass_desc_left)
			{
				if (ri.isValid(showEmptystring.get()))
				{
					bvalid = true;
					break;
				}
			}

			if (bvalid)
			{
				mass_desc_left.add(new RMItem(Type.BLANK, ""));
			}

			RMItem item = new RMItem(Type.CONTEXT, "brleft");
			item.text.set(reportdata.getLeftBreastTextArea());
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_left.add(item);
		}

		if (reportdata.getLeftAxillaTextArea().isEmpty() == false)
		{
			Boolean bvalid = false;
			for (RMItem ri : mass_desc_ax_left)
			{
				if (ri.isValid(showEmptystring.get()))
				{
					bvalid = true;
					break;
				}
			}

			if (bvalid)
			{
				mass_desc_ax_left.add(new RMItem(Type.BLANK, ""));
			}

			RMItem item = new RMItem(Type.CONTEXT, "axleft");
			item.text.set(reportdata.getLeftAxillaTextArea());
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_ax_left.add(item);
		}

		return;
	}

	/**
	 * Adds a placeholder CONTEXT, in SmallFont with indent 4, to each of the four lists that is
	 * still empty. The placeholder is set through the empty property rather than text; breast
	 * lists get one wording and axilla lists another.
	 */
	protected void FillEmpty()
	{
		if (mass_desc_right.size() == 0)
		{
			RMItem item = new RMItem(Type.CONTEXT, "brright");
			item.empty.set("No mass or abnormality.");
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_right.add(item);
		}
		
		if (mass_desc_ax_right.size() == 0)
		{
			RMItem item = new RMItem(Type.CONTEXT, "axright");
			item.empty.set("No mass or enlarged lymph node.");
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_ax_right.add(item);
		}
		if (mass_desc_left.size() == 0)
		{
			RMItem item = new RMItem(Type.CONTEXT, "brleft");
			item.empty.set("No mass or abnormality.");
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_left.add(item);
		}
		if (mass_desc_ax_left.size() == 0)
		{
			RMItem item = new RMItem(Type.CONTEXT, "axleft");
			item.empty.set("No mass or enlarged lymph node.");
			item.font.set(SmallFont);
			item.indent.set(4);
			mass_desc_ax_left.add(item);
		}
		
		return;
		
	}
	
	/**
	 * Builds the header: a centred bold title, a blank line, and a TABLE_COL4 of six label and
	 * value pairs. The table children alternate LABEL and CONTEXT, so the screen layout puts two
	 * pairs per row, giving three rows of four cells. Study fields stay unset when study is null,
	 * while report date and purpose are always read from reportdata.
	 */
	protected RMItem MakeHeader()
	{
		RMItem header = new RMItem( Type.CONTAINER, "headercontainer" );
		
		RMItem title = new RMItem( Type.LABEL, "title" );
		title.text.set("Ultrasound Examination Report");
		title.font.set(TitleFont);
		title.align.set(Pos.CENTER);

		header.addChild( title );
		header.addChild( new RMItem( Type.BLANK, "" ) );
		
		RMItem patientinfo = new RMItem ( Type.TABLE_COL4, "patientinfo" );
		
		RMItem namelabel 	= new RMItem( Type.LABEL, 	"namelabel" );
		namelabel.text.set("Patient : ");
		namelabel.font.set(MidFont);
		patientinfo.addChild( namelabel );

		RMItem patientname 	= new RMItem( Type.CONTEXT, "patientname" );
		// Default shown when no study is attached; otherwise it is replaced by the name followed
		// by the id in parentheses.
		patientname.text.set("Unknown ( Unknown )");
		if (study != null)
			patientname.text.set(study.getPnm() + " (" + study.getPid() + ")");
		patientname.font.set(MidFont);
		patientinfo.addChild( patientname );

		RMItem reportdatelabel = new RMItem( Type.LABEL, 	"reportdatelabel" );
		reportdatelabel.text.set("Report Date : ");
		reportdatelabel.font.set(MidFont);
		patientinfo.addChild( reportdatelabel );

		RMItem reportdate  	= new RMItem( Type.CONTEXT, "reportdate" );
		reportdate.text.set( reportdata.getReportDate() );
		reportdate.font.set(MidFont);
		patientinfo.addChild( reportdate );

		RMItem modalitylabel 	= new RMItem( Type.LABEL, "modalitylabel" );
		modalitylabel.text.set("Modality : ");
		modalitylabel.font.set(MidFont);
		patientinfo.addChild( modalitylabel );

		RMItem modality			= new RMItem( Type.CONTEXT, "modality" );
		if (study != null)
			modality.text.set( study.getModality() );
		modality.font.set( MidFont );
		patientinfo.addChild( modality );

		RMItem studydatelabel 	= new RMItem( Type.LABEL, "studydatelabel" );
		studydatelabel.text.set("Study Date : ");
		studydatelabel.font.set(MidFont);
		patientinfo.addChild( studydatelabel );

		RMItem studydate		= new RMItem( Type.CONTEXT, "studydate" );
		if (study != null)
			studydate.text.set( study.getStddt() );
		studydate.font.set( MidFont );
		patientinfo.addChild( studydate );

		RMItem bodypartlabel 	= new RMItem( Type.LABEL, "bodypartlabel" );
		bodypartlabel.text.set("Body Part : ");
		bodypartlabel.font.set(MidFont);
		patientinfo.addChild( bodypartlabel );

		RMItem bodypart			= new RMItem( Type.CONTEXT, "bodypart" );
		if (study != null)
			bodypart.text.set( study.getBodypart() );
		bodypart.font.set( MidFont );
		patientinfo.addChild( bodypart );

		RMItem physicianlabel 	= new RMItem( Type.LABEL, "physicianlabel" );
		physicianlabel.text.set("Physician : ");
		physicianlabel.font.set(MidFont);
		patientinfo.addChild( physicianlabel );

		RMItem physician		= new RMItem( Type.CONTEXT, "physician" );
		if (study != null)
			physician.text.set( study.getRefPhysicianName() );
		physician.font.set( MidFont );
		patientinfo.addChild( physician );

		RMItem purposelabel 	= new RMItem( Type.LABEL, "purposelabel" );
		purposelabel.text.set("Purpose of study : ");
		purposelabel.font.set(MidFont);
		patientinfo.addChild( purposelabel );

		RMItem purpose			= new RMItem( Type.CONTEXT, "purpose" );
		// getProposeOfStudy must return a non-null value, because it is converted with toString
		// here.
		purpose.text.set( reportdata.getProposeOfStudy().toString() );
		purpose.font.set( MidFont );
		patientinfo.addChild( purpose );
		
		header.addChild(patientinfo);

		return header;
	}

	/**
	 * Subclass hook whose result becomes the first body child; makeReport keeps it only if
	 * addValidChild accepts it.
	 */
	protected abstract RMItem MakeBreastImage();

	/**
	 * Builds the finding section. FillFinding runs first so the four side lists are complete; then
	 * come a label, the breast composition and duct lines, and one container per side holding an
	 * indent-2 label followed by that side's list items in list order. The section ends with a
	 * BLANK item.
	 */
	protected RMItem MakeFinding()
	{
		RMItem finding 	= new RMItem( Type.CONTAINER, "finding" );
		
		FillFinding();
		
		RMItem findingLabel 	= new RMItem( Type.LABEL, "findinglabel" );
		findingLabel.text.set( "Finding" );
		findingLabel.font.set( LargeFont );
		
		finding.addChild(findingLabel);

		// The showBreastComposition listener looks up this container name to hide or show the
		// composition line.
		RMItem compositions 	= new RMItem( Type.CONTAINER, "breastcompositions" );
			RMItem composition 	= new RMItem( Type.CONTEXT, "breastcomposition" );
			composition.text.set("Breast Composition : " + reportdata.getBreastCompositionString() );
			composition.indent.set(4);
			composition.font.set( MidFont );
			compositions.addChild( composition );
		
		finding.addChild( compositions );
		
		RMItem dilatrations 	= new RMItem( Type.CONTAINER, "ductdilatrations" );
			RMItem dilatration 	= new RMItem( Type.CONTEXT, "ductdilatration" );
			dilatration.text.set("Duct Dilatration : " + reportdata.getDuctDilatrationString() );
			dilatration.indent.set(4);
			dilatration.font.set( MidFont );
			dilatrations.addChild( dilatration );

		finding.addChild(dilatrations);
		
		
		// Sides are laid out in the order right breast, right axilla, left breast, left axilla.
		RMItem rbreast = new RMItem( Type.CONTAINER, "rightbreast" );
			RMItem rbreastLabel = new RMItem( Type.LABEL, "rightbreastlabel" );
			rbreastLabel.text.set("Right breast");
			rbreastLabel.font.set( MidFont );
			rbreastLabel.indent.set(2);
			rbreast.addChild(rbreastLabel);
			
			for (RMItem ri : mass_desc_right)
				rbreast.addChild(ri);
			
		finding.addChild(rbreast);

		RMItem raxilla = new RMItem( Type.CONTAINER, "rightaxilla" );
			RMItem raxillaLabel = new RMItem( Type.LABEL, "rightaxillalabel" );
			raxillaLabel.text.set("Right axilla");
			raxillaLabel.font.set( MidFont );
			raxillaLabel.indent.set(2);
			raxilla.addChild(raxillaLabel);
		
			for (RMItem ri : mass_desc_ax_right)
				raxilla.addChild(ri);
				
		finding.addChild(raxilla);

		RMItem lbreast = new RMItem( Type.CONTAINER, "leftbreast" );
			RMItem lbreastLabel = new RMItem( Type.LABEL, "leftbreastlabel" );
			lbreastLabel.text.set("Left breast");
			lbreastLabel.font.set( MidFont );
			lbreastLabel.indent.set(2);
			lbreast.addChild(lbreastLabel);
			
			for (RMItem ri : mass_desc_left)
				lbreast.addChild(ri);
			
		finding.addChild(lbreast);

		RMItem laxilla 	= new RMItem( Type.CONTAINER, "leftaxilla" );
			RMItem laxillaLabel = new RMItem( Type.LABEL, "leftaxillalabel" );
			laxillaLabel.text.set("Left axilla");
			laxillaLabel.font.set( MidFont );
			laxillaLabel.indent.set(2);
			laxilla.addChild(laxillaLabel);
		
			for (RMItem ri : mass_desc_ax_left)
				laxilla.addChild(ri);
				
		finding.addChild(laxilla);

		finding.addChild(new RMItem( Type.BLANK, "" ));

		return finding;
	}

	/**
	 * Builds the comment section: a label, the indent-2 comment text from reportdata, and a
	 * trailing BLANK.
	 */
	protected RMItem MakeComment()
	{
		RMItem comments = new RMItem( Type.CONTAINER, "comments" );
		
		RMItem commentlabel 	= new RMItem ( Type.LABEL, "commentlabel" );
		commentlabel.text.set( "Comment" );
		commentlabel.font.set(LargeFont);
		comments.addChild( commentlabel );
		
		RMItem comment			= new RMItem ( Type.CONTEXT, "comment" );
		comment.text.set( reportdata.getComment() );
		comment.indent.set(2);
		comment.font.set( MidFont );
		comments.addChild( comment );
		
		comments.addChild(new RMItem(Type.BLANK, ""));
		
		return comments;
	}

	/**
	 * A single right-aligned CONTEXT holding the signature text. When it is added as the last body
	 * child, removeLastBlank reaches it first and stops there.
	 */
	protected RMItem MakeSignature()
	{
		RMItem signature = new RMItem (Type.CONTEXT, "signature");
		signature.text.set(reportdata.getSignatureText());
		signature.font.set(MidFont);
		signature.align.set(Pos.CENTER_RIGHT);

		return signature;
	}
	
	/**
	 * Places a node on the last screen page at a fixed height, first opening a new page when
	 * cursor plus height reaches the usable bottom. With the defaults the limit is 855 - 15 = 840:
	 * at cursor 830 a 12-pixel node gives 842, so a fresh page starts, the cursor returns to 5,
	 * and it ends at 17 after the node. A node taller than a whole page is still placed on the new
	 * page and extends past it.
	 */
	protected void addtopage(Region rgn, double height)
	{
		if (showDebug.get())
		{
			if (rgn instanceof Label)
				log.trace( new StringBuilder().append("addtopage : '").append(((Label)rgn).getText()).append("', height : ").append(height).toString() );
			else if (rgn instanceof EditableArea)
				log.trace( new StringBuilder().append("addtopage : '").append(((EditableArea)rgn).getText()).append("', height : ").append(height).toString() );
			else
				log.trace( new StringBuilder().append("addtopage : Node , height : ").append(height).toString() );
		}

		// The comparison uses <=, so a node that would exactly fill the remaining space still
		// moves to the next page.
		if (pageheight.get() - pagepadding.get().getBottom() <= currentpos.get() + height)
		{
			VBox nextpage = new VBox();
			nextpage.setMinSize( pagewidth.get(), pageheight.get() );
			nextpage.setMaxSize( pagewidth.get(), pageheight.get() );
			nextpage.setPadding( pagepadding.get() );
			
			if (showBound.get())
				nextpage.setBorder( new Border( new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS ) )); 
			else
				nextpage.setBorder(Border.EMPTY);
			
			MyFxGui.SetBackground(nextpage, Color.WHITE);
			pages.add(nextpage);
			currentpos.set( pagepadding.get().getTop());
			
			if (showDebug.get())
				log.trace( new StringBuilder().append("addtopage : next page..... total pages : ").append(pages.size()).toString() );
		}
		
		VBox page = lastpage();
		
		try
		{
			// Min and max height are both pinned to the computed height, so the VBox cannot
			// stretch or shrink the node away from what the cursor accounted for.
			rgn.setMinHeight(height);
			rgn.setMaxHeight(height);
			page.getChildren().add(rgn);
			currentpos.set(currentpos.get() + height);
		}
		catch (Exception e)
		{
			log.trace("addtopage : ", e);
		}
	}

	/**
	 * Returns the current last page. When the list is empty, it first creates a page with the page
	 * size, padding, border and white background.
	 */
	protected VBox lastpage()
	{
		if (pages.size() == 0)
		{
			VBox page = new VBox();
			page.setMinSize( pagewidth.get(), pageheight.get() );
			page.setMaxSize( pagewidth.get(), pageheight.get() );
			page.setPadding( pagepadding.get() );
			
			if (showBound.get())
				page.setBorder( new Border( new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS ) )); 
			else
				page.setBorder(Border.EMPTY);
			
			MyFxGui.SetBackground(page, Color.WHITE);
			pages.add(page);
		}

		return pages.get(pages.size()-1);
	}
	
	/**
	 * Measures the wrapped text height of a LABEL, CONTEXT or BLANK item through
	 * MyFxGui.calcHeight at the given width; the assert only fires when assertions are enabled.
	 */
	protected double calcHeight(RMItem item, double maxWidth)
	{
		assert ( item.itemType.get() == Type.LABEL || item.itemType.get() == Type.CONTEXT || item.itemType.get() == Type.BLANK );
		
		double height = MyFxGui.calcHeight(item.getText(), item.font.get(), maxWidth, true);
		
		return height;
	}
	
	/**
	 * Maps a JavaFX font to an iText font of the same point size, setting BOLD or ITALIC when the
	 * JavaFX style name contains those words, so TitleFont becomes a bold 16-point font. The
	 * embedded base font is used whenever it loaded, so the family name only matters in the
	 * FontFactory fallback.
	 */
	protected com.lowagie.text.Font convertFont(Font javafxfont)
	{
		String fontFamily 	= javafxfont.getFamily();
		float fontSize 		= (float)javafxfont.getSize();
		int fontStyle 		= 0;
		
		if (javafxfont.getStyle().contains("Bold"))
			fontStyle |= com.lowagie.text.Font.BOLD;
		
		if (javafxfont.getStyle().contains("Italic"))
			fontStyle |= com.lowagie.text.Font.ITALIC;

		if (baseFont != null)
		{
			return new com.lowagie.text.Font(baseFont, fontSize, fontStyle);
		}
		
		com.lowagie.text.Font resultFont = FontFactory.getFont( fontFamily, fontSize, fontStyle );

		return resultFont;
	}
	
	/**
	 * Follows last children down to the deepest final leaf. If that leaf is a BLANK with a parent,
	 * it is removed and true is returned; otherwise the result is false. A leaf without a parent,
	 * such as an empty root, is never removed, so the caller's loop always ends.
	 */
	protected boolean removeLastBlank(RMItem root)
	{
		if (root.hasChild() == false)
		{
			if (root.itemType.get() == Type.BLANK && root.parent != null)
			{
				root.parent.children.remove(root);
				return true;
			}
			return false;
		}

		return removeLastBlank(root.children.get(root.children.size()-1));
	}
	
	/**
	 * Dispatches one item to its screen renderer. Containers, TABLE_COL4, COLUMN_2 and CONTEXT
	 * items are rendered only when they pass isValid, while BLANK, LABEL and image items are
	 * rendered unconditionally. A container returns true whatever its children return, and any
	 * skipped item falls through to false.
	 */
	protected boolean Publish_imp(RMItem item)
	{
		switch (item.itemType.get())
		{
			case CONTAINER 	: 		{
										if (item.isValid(showEmptystring.get()))
										{
											for (RMItem ri : item.children)
									        	Publish_imp(ri);
											
											return true;
										}
									} 
									break;
									
			case TABLE_COL4 : 		{ 
										if (item.isValid(showEmptystring.get()))
											return _publish_imp_tablecol4(item);
									}
									break;
			
			case COLUMN_2 	:		{
										if (item.isValid(showEmptystring.get()))
											return _publish_imp_column2( item );
									}
									break;
									
			case BLANK		:		return _publish_imp_blank(item);			

			case CONTEXT 	: 		if(item.isValid(showEmptystring.get()))
									{
										return _publish_imp_context(item);
									}
									break;
			
			case LABEL 		: 		return _publish_imp_label(item);			
			case IMAGE 		: 		return _publish_imp_image(item);
			case BREASTIMAGE: 		return _publish_imp_breastimage(item);
		}
		
		return false;
	}

	/**
	 * Shows the breast image scaled to BREASTIMAGE_WIDTH with its aspect ratio kept, inside an
	 * AnchorPane whose left padding supplies the indent. A Viewport sized to the scaled image is
	 * fitted to obtain the height passed to addtopage. This path reads study.getSis().get1stDs(),
	 * so study must be set.
	 */
	protected boolean _publish_imp_breastimage(RMItem item)
	{
		if (breastimg == null)
			return false;
		
		AnchorPane pane4Padding = new AnchorPane();
		
		pane4Padding.setPadding(new Insets( 0, 0, 0, (item.indent.get() * INDENT_PIXEL) ));

		Pane pane = new Pane();
		ImageView ivw = new ImageView( SwingFXUtils.toFXImage(breastimg, null) );
		ivw.setPreserveRatio(true);
		ivw.setFitWidth(BREASTIMAGE_WIDTH);
		pane.getChildren().add(ivw);
		
		pane.setMaxWidth( ivw.getFitWidth() );
		pane.setPrefWidth( ivw.getFitWidth() );
		// Height at the fit width; for example, an 800 by 600 image gives 272 * 600 / 800 = 204.
		double calcHeight = ( ivw.getFitWidth() * (breastimg.getHeight() )) / breastimg.getWidth();
		pane.setMinHeight( calcHeight );
		pane.setPrefHeight( calcHeight );
		pane.setUserData("breast_image");
		
		DcmDataSet ds = study.getSis().get1stDs();
		Viewport vp = new Viewport( study, ivw.getFitWidth(), calcHeight );
		vp.setDcmImg( new DicomImage( breastimg, ds, null), true );
		vp.fit(false);
		
		pane4Padding.getChildren().add( pane );
		MyFxGui.setAnchor( pane4Padding, pane, 0.0);
		
		addtopage( pane4Padding, vp.getDstH() );
		
		if (showDebug.get())
			pane4Padding.setStyle("-fx-border-color: yellow;");
		
		return true;
	}
	
	/**
	 * Renders a LABEL as a wrapping JavaFX Label spanning the full text width, with the indent
	 * applied as left padding, then renders its children right after it. Height is measured at the
	 * width left after totalIndent() steps of INDENT_PIXEL; for example, at totalIndent 2 that is
	 * 520 - 10 = 510.
	 */
	protected boolean _publish_imp_label(RMItem item)
	{
		Label label = new Label( item.getText() );
		label.getStyleClass().add("report-label");
		label.setPadding(new Insets( 0, 0, 0, (item.indent.get() * INDENT_PIXEL) ));
		label.setFont(item.font.get());
		double maxWidth = pagewidth.get() - pagepadding.get().getLeft() - pagepadding.get().getRight();
		double maxTextWidth = maxWidth - (item.totalIndent() * INDENT_PIXEL);
		
		label.setMaxWidth( maxWidth );
		label.setMinWidth( maxWidth );
		
		label.setWrapText(true);
		label.setAlignment(item.align.get());
		label.setUserData(item.item_name.get());

		double height = calcHeight(item, maxTextWidth);
		addtopage(label, height);
		
		if (item.hasChild())
		{
			for (RMItem ri : item.children)
				Publish_imp(ri);
			
			return true;
		}

		return true;
	}
	
	/**
	 * Renders a CONTEXT as an EditableArea holding the item text, preceded by its DICOM images
	 * when showImage is on and images exist, then renders its children. The area starts with the
	 * current editable state and a reference back to this maker; the editable listener changes
	 * that state later.
	 */
	protected boolean _publish_imp_context(RMItem item)
	{
		if (showDebug.get())
		{
			log.trace( new StringBuilder().append("ReportItem indent : ").append(item.indent.get()).toString() );
		}
		
		// Images are published before the text, so they sit above it on the page.
		if (showImage.get())
			if (item.getImages() != null)
				if (item.getImages().size() > 0)
					_publish_imp_dicomimg(item);
		
		EditableArea area = new EditableArea();
		area.setPadding( new Insets( 0, 0, 0, (item.indent.get() * INDENT_PIXEL) ) );
		area.setReportMaker( this );
		area.setFont(item.font.get());
		area.setEditable(editable.get());
		double maxWidth = pagewidth.get() - pagepadding.get().getLeft() - pagepadding.get().getRight();
		double maxTextWidth = maxWidth - (item.totalIndent() * INDENT_PIXEL);
		area.setMaxWidth( maxWidth );
		area.setAlignment( item.align.get() );
		area.setOriginalText( item.getText() );
		area.setUserData(item.item_name.get());

		double height = calcHeight(item, maxTextWidth);

		if (showDebug.get())
			area.setStyle("-fx-border-color: black;");
		
		addtopage(area, height);

		if (item.hasChild())
		{
			for (RMItem ri : item.children)
				Publish_imp(ri);

			return true;
		}

		return true;
	}

	/**
	 * Adds each image of an IMAGE item at its own pixel size, one page slot per image, with user
	 * data suffixed _image0, _image1 and so on. An empty image list still returns true.
	 */
	protected boolean _publish_imp_image(RMItem item)
	{

		List<DicomImage> images = item.getImages();
		int count = 0;
		
		for (DicomImage image : images)
		{
			Pane pane = new Pane();
			ImageView ivw = new ImageView( SwingFXUtils.toFXImage(image.getBi(), null) );
			ivw.setPreserveRatio(true);
			ivw.setFitWidth( image.getBi().getWidth() );
			ivw.setFitHeight( image.getBi().getHeight() );
			pane.getChildren().add(ivw);
			pane.setUserData(item.item_name.get() + "_image" + Integer.toString(count++));
			
			// The viewport gets no study here, unlike the breast image path, and its fitted
			// destination height decides how much page space is reserved.
			Viewport vp = new Viewport( null, ivw.getFitWidth(), ivw.getFitHeight() );
			vp.setDcmImg( image, true );
			vp.fit(false);
			
			if (showDebug.get())
				log.trace( new StringBuilder().append("DICOM image pane : ").append(vp.toString()).toString() );
			
			AnchorPane pane4Padding = new AnchorPane();
			pane4Padding.setPadding( new Insets( 0, 0, 0, (item.indent.get() * INDENT_PIXEL) ) );
			pane4Padding.getChildren().add( pane );
			MyFxGui.setAnchor( pane4Padding, pane, 0.0);
			
			addtopage( pane4Padding, vp.getDstH() );
		}

		return true;
	}

	/**
	 * Works like _publish_imp_image but first scales each image to DICOM_WIDTH and pins the pane
	 * to that size; for example, a 544 by 400 image occupies 272 by 200.
	 */
	protected boolean _publish_imp_dicomimg(RMItem item)
	{
		List<DicomImage> images = item.getImages();
		int count = 0;
		
		for (DicomImage image : images)
		{
			Pane pane = new Pane();
			ImageView ivw = new ImageView( SwingFXUtils.toFXImage(image.getBi(), null) );
			ivw.setPreserveRatio(true);
			ivw.setFitWidth( DICOM_WIDTH );
			pane.getChildren().add(ivw);
			pane.setMaxWidth( ivw.getFitWidth() );
			pane.setPrefWidth( ivw.getFitWidth() );
			pane.setMinWidth( ivw.getFitWidth() );
			double calcHeight = ( ivw.getFitWidth() * (image.getBi().getHeight() )) / image.getBi().getWidth();
			pane.setMinHeight( calcHeight );
			pane.setPrefHeight( calcHeight );
			pane.setMaxHeight( calcHeight );
			pane.setUserData(item.item_name.get() + "_image" + Integer.toString(count++));
			
			Viewport vp = new Viewport( null, ivw.getFitWidth(), calcHeight );
			vp.setDcmImg( image, true );
			vp.fit(false);
			
			if (showDebug.get())
				log.trace( new StringBuilder().append("DICOM image pane : ").append(vp.toString()).toString() );
			
			AnchorPane pane4Padding = new AnchorPane();
			pane4Padding.setPadding( new Insets( 0, 0, 0, (item.indent.get() * INDENT_PIXEL) ) );
			pane4Padding.getChildren().add( pane );
			MyFxGui.setAnchor( pane4Padding, pane, 0.0);
			
			addtopage( pane4Padding, vp.getDstH() );
		}

		return true;
	}
	
	/**
	 * Adds an empty Label whose height comes from calcHeight on the item in its font, giving
	 * vertical space, then renders any children.
	 */
	protected boolean _publish_imp_blank(RMItem item)
	{
		Label blank = new Label("");

		blank.setFont(item.font.get());
		if (showDebug.get())
			blank.setStyle("-fx-border-color: green;");

		double maxWidth = pagewidth.get() - pagepadding.get().getLeft() - pagepadding.get().getRight();
		double maxTextWidth = maxWidth - (item.totalIndent() * INDENT_PIXEL);

		double height = calcHeight(item, maxTextWidth);
		addtopage(blank, height);

		if (item.hasChild())
		{
			for (RMItem ri : item.children)
				Publish_imp(ri);

			return true;
		}

		return true;
	}

	/**
	 * Lays out a TABLE_COL4 as a GridPane, placing LABEL and CONTEXT children left to right and
	 * wrapping after four cells; other child types take no cell. Labels are measured at one sixth
	 * and values at two sixths of the text width, 86.7 and 173.3 pixels with the defaults. Each
	 * row's height is its tallest cell, and the table reserves the sum of the row heights.
	 */
	protected boolean _publish_imp_tablecol4(RMItem item)
	{
		if (item.hasChild() == false)
			return false;
			
		final int LABELSPAN = 1;
		final int CONTEXTSPAN = 2;
		final int COL = LABELSPAN + CONTEXTSPAN + LABELSPAN + CONTEXTSPAN;
		double maxWidth = pagewidth.get() - pagepadding.get().getLeft() - pagepadding.get().getRight();
		double height = 0;
		double totalheight = 0;
		GridPane table = new GridPane(); 
		int row = 0;
		int column = 0;

		for (int i=0; i< item.children.size(); i++)
		{
			RMItem child = item.children.get(i);
			
			if ( child.itemType.get() == Type.LABEL )
			{
				Label label = new Label( child.getText() );
				label.getStyleClass().add("report-label");
				label.setPadding(new Insets( 0, 0, 0, (child.indent.get() * 5) ));
				label.setFont(child.font.get());
				label.setAlignment(child.align.get());
				label.setUserData(child.item_name.get());

				table.add(label, column, row);
				GridPane.setHgrow(label, Priority.NEVER);
				GridPane.setVgrow(label, Priority.NEVER);

				double maxChildWidth = maxWidth * 1.0/6.0 ;
				height = Math.max(height, calcHeight(child, maxChildWidth));
				
				column++;
			}
			else if ( child.itemType.get() == Type.CONTEXT )
			{
				EditableArea area = new EditableArea();
				area.setPadding( new Insets( 0, 0, 0, (child.indent.get() * INDENT_PIXEL) ) );
				area.setReportMaker(this);
				area.setFont(child.font.get());
				area.setEditable(editable.get());
				double maxChildWidth 	 = maxWidth * 2.0/6.0 ;
				double maxChildTextWidth = maxChildWidth - (item.totalIndent() * INDENT_PIXEL);
				area.setMaxWidth( maxChildWidth );
				area.setAlignment( child.align.get() );
				area.setOriginalText( child.getText() );
				area.setUserData(child.item_name.get());

				double childHeight = calcHeight(child, maxChildTextWidth);
				height = Math.max(height, childHeight);
				
				table.add(area, column, row);
				GridPane.setHgrow(area, Priority.SOMETIMES);
				GridPane.setVgrow(area, Priority.NEVER);
				column++;
			}

			// Two label and value pairs fill one row; the row's height is added to the total at
			// each wrap.
			if (column >= 4)									// fix column count ...
			{
				row++;
				column = 0;
				totalheight += height;
				height = 0;									// reset height for next row calculation ..
			}
		}
		
		// Adds the height of a partly filled last row; for example, five children give one full
		// row plus a one-cell row.
		if (column > 0)
			totalheight += height;
		
		addtopage(table, totalheight);
		
		return true;
	}
	
	/**
	 * Lays out a COLUMN_2 as a GridPane two cells at a time, with labels measured at one third and
	 * values at two thirds of the text width. GridPane.add takes the column index first, so the
	 * cell counter picks the grid column and the pair counter picks the grid row, and each pair
	 * forms one grid row.
	 */
	protected boolean _publish_imp_column2(RMItem item)
	{
		if (item.hasChild() == false)
			return false;
			
		final int LABELSPAN = 1;
		final int CONTEXTSPAN = 2;
		final int COL = LABELSPAN + CONTEXTSPAN;
		double maxWidth = pagewidth.get() - pagepadding.get().getLeft() - pagepadding.get().getRight();
		double rowHeight = 0;
		double height = 0;
		GridPane table = new GridPane(); 
		int row = 0;
		int column = 0;

		for (int i=0; i< item.children.size(); i++)
		{
			RMItem child = item.children.get(i);
			
			// At the start of each pair the previous pair's height is added and rowHeight is
			// reset; for pairs of height 14 and 28 the table reserves 14 + 28 = 42.
			if (row == 0)
			{
				height += rowHeight;
				rowHeight = 0;
			}
			
			if ( child.itemType.get() == Type.LABEL )
			{
				Label label = new Label( child.getText() );
				label.setPadding(new Insets( 0, 0, 0, (child.indent.get() * INDENT_PIXEL) ));
				rowHeight = Math.max(rowHeight, calcHeight(child, maxWidth * 1.0/3.0));
				label.setFont(child.font.get());
				label.setAlignment(child.align.get());
				label.setUserData(child.item_name.get());

				table.add(label, row, column);
				GridPane.setHgrow(label, Priority.NEVER);
				GridPane.setVgrow(label, Priority.NEVER);
				
				row++;
			}
			else if ( child.itemType.get() == Type.CONTEXT )
			{
				EditableArea area = new EditableArea();
				area.setPadding( new Insets( 0, 0, 0, (child.indent.get() * INDENT_PIXEL) ) );
				area.setReportMaker( this );
				area.setFont(child.font.get());
				area.setEditable(editable.get());
				double maxChildWidth 	 = maxWidth * 2.0/3.0 ;
				double maxChildTextWidth = maxChildWidth - (item.totalIndent() * INDENT_PIXEL);
				area.setMaxWidth( maxChildWidth );
				area.setAlignment( child.align.get() );
				area.setOriginalText( child.getText() );

				area.setUserData(child.item_name.get());
				
				double childHeight = calcHeight(child, maxChildTextWidth);
				
				rowHeight = Math.max(rowHeight, childHeight);
				table.add(area, row, column);
				GridPane.setHgrow(area, Priority.SOMETIMES);
				GridPane.setVgrow(area, Priority.NEVER);
				row++;
			}

			if (row >= 2)									
			{
				column++;
				row = 0;
			}
		}
		
		height += rowHeight;
		addtopage(table, height);
		
		return true;
	}
	
	/**
	 * Dispatches one item to its PDF renderer. Containers and CONTEXT items are gated by isValid;
	 * unlike the screen path, TABLE_COL4 and COLUMN_2 are rendered without that check. Returns
	 * false for a null document or item, and for skipped items.
	 */
	protected boolean PublishPDF_imp(Document doc, RMItem item)
	{
		if (doc == null)
			return false;
		
		if (item == null)
			return false;
		
		switch (item.itemType.get())
		{
		case CONTAINER:		if (item.isValid(showEmptystring.get()))
							{
								if (item.hasChild())
								{
									for (RMItem ri : item.children)
										PublishPDF_imp(doc, ri);
									
									return true;
								}
							}
							break;
				
		case LABEL:			return _publishpdf_imp_label(doc, item);
					
		case BLANK:			return _publishpdf_imp_blank(doc, item);			

		case CONTEXT:		if(item.isValid(showEmptystring.get()))
							{
								return _publishpdf_imp_context(doc, item);
							}
							break;
					
		case IMAGE:			return _publishpdf_imp_image(doc, item);
			
		case BREASTIMAGE:	return _publishpdf_imp_breastimage(doc, item);

		case TABLE_COL4:	return _publishpdf_imp_tablecol4(doc, item);
		
		case COLUMN_2:		return _publishpdf_imp_column2(doc, item);

		}

		return false;
	}
	
	/**
	 * Adds the breast image scaled by percentage so its width becomes BREASTIMAGE_WIDTH points;
	 * for example, a 544-pixel-wide image is scaled to 50 percent. Failures are logged and
	 * reported as false.
	 */
	protected boolean _publishpdf_imp_breastimage(Document doc, RMItem item)
	{
		if (breastimg == null)
			return false;
		
		try
		{
			Image image = Image.getInstance( breastimg, null, false);
			float scaleRatio = (float)BREASTIMAGE_WIDTH / (float)image.getWidth() * 100;
			image.scalePercent(scaleRatio);
			doc.add(image);

			return true;
		}
		catch (Exception e)
		{
			log.trace("_publishpdf_imp_breastimage : ", e);
		}
		
		return false;
	}
	
	/**
	 * Writes a LABEL as a paragraph with a hanging indent, maps the item's JavaFX position to an
	 * iText alignment, then writes its children. Positions without their own case fall back to
	 * ALIGN_LEFT.
	 */
	protected boolean _publishpdf_imp_label(Document doc, RMItem item)
	{
		try 
		{
			Paragraph label = new Paragraph(item.getText(), convertFont(item.font.get()) );
			// With left indentation (indent + 1) * 5 and a first-line indent of -5, the first line
			// starts at indent * 5 and wrapped lines one step further in; at indent 2 that is 10
			// and 15 points.
			label.setFirstLineIndent(-INDENT_PIXEL);		// for first line fix
			label.setIndentationLeft( (item.indent.get() + 1) * INDENT_PIXEL );
			switch (item.align.get())
			{
				case TOP_LEFT		: 	label.setAlignment(Element.ALIGN_BOTTOM);
										break;
										
				case TOP_RIGHT		: 	label.setAlignment(Element.ALIGN_BOTTOM);
										break;
										
				case CENTER			: 	label.setAlignment(Element.ALIGN_CENTER);
										break;
										
				case CENTER_RIGHT	: 	label.setAlignment(Element.ALIGN_RIGHT);
										break;
										
				case BOTTOM_LEFT	: 	label.setAlignment(Element.ALIGN_TOP);
										break;
										
				case BOTTOM_RIGHT	: 	label.setAlignment(Element.ALIGN_BOTTOM);
										break;
										
				default				: 	label.setAlignment(Element.ALIGN_LEFT);
										break;
			}
			
			doc.add(label);

			if (item.hasChild())
			{
				for (RMItem ri : item.children)
					PublishPDF_imp(doc, ri);

				return true;
			}

			return true;
		}
		catch (Exception e)
		{
			log.trace("_publishpdf_imp_label : ", e);
		}

		return false;
	}

	/**
	 * Copies a file through a 1024-byte buffer until read reports end of stream. Both streams are
	 * closed in finally, and exceptions propagate to the caller.
	 */
	protected static void copyFileUsingStream(File source, File dest) throws IOException 
	{
	    InputStream is = null;
	    OutputStream os = null;
	    try 
	    {
	        is = new FileInputStream(source);
	        os = new FileOutputStream(dest);
	        
	        byte[] buffer = new byte[1024];
	        int length;
	        
	        while ((length = is.read(buffer)) > 0) 
	        {
	            os.write(buffer, 0, length);
	        }
	    } 
	    finally 
	    {
	        is.close();
	        os.close();
	    }
	}
	
	/**
	 * Writes a CONTEXT as a hanging-indent paragraph, after its DICOM images when showImage is on,
	 * using the same alignment mapping as labels, then writes its children. Failures are logged
	 * and return false.
	 */
	protected boolean _publishpdf_imp_context(Document doc, RMItem item)
	{
		if (showImage.get())
			if (item.getImages() != null)
				if (item.getImages().size() > 0)
					_publishpdf_imp_dicomimg(doc, item);
		
		try 
		{
			Paragraph area = new Paragraph(item.getText(), convertFont(item.font.get()));
			area.setFirstLineIndent(-INDENT_PIXEL);		// for first line fix
			area.setIndentationLeft( (item.indent.get() + 1) * INDENT_PIXEL );

			switch (item.align.get())
			{
				case TOP_LEFT		: 	area.setAlignment(Element.ALIGN_BOTTOM);
										break;
										
				case TOP_RIGHT		: 	area.setAlignment(Element.ALIGN_BOTTOM);
										break;
										
				case CENTER			: 	area.setAlignment(Element.ALIGN_CENTER);
										break;
										
				case CENTER_RIGHT	: 	area.setAlignment(Element.ALIGN_RIGHT);
										break;
										
				case BOTTOM_LEFT	: 	area.setAlignment(Element.ALIGN_TOP);
										break;
										
				case BOTTOM_RIGHT	: 	area.setAlignment(Element.ALIGN_BOTTOM);
										break;
										
				default				: 	area.setAlignment(Element.ALIGN_LEFT);
										break;
			}
			
			doc.add(area);

			if (item.hasChild())
			{
				for (RMItem ri : item.children)
					PublishPDF_imp(doc, ri);

				return true;
			}

			return true;
		}
		catch (Exception e)
		{
			log.trace("_publishpdf_imp_context : ", e);
		}

		return false;
	}
	
	/**
	 * Adds each IMAGE picture at 100 percent with the item indent. A picture that fails is logged
	 * and skipped, and the method returns true regardless.
	 */
	protected boolean _publishpdf_imp_image(Document doc, RMItem item)
	{
		List<DicomImage> images = item.getImages();
		
		for (DicomImage image : images)
		{
			try 
			{
				Image pdfimage = Image.getInstance( image.getBi(), null, false);
				pdfimage.scalePercent(100);
				pdfimage.setIndentationLeft( item.indent.get() * INDENT_PIXEL );
				doc.add(pdfimage);
			}
			catch (Exception e)
			{
				log.trace("_publishpdf_imp_image : ", e);
			}
		}
		
		return true;
	}
	
	/**
	 * Picks the layout by image count: two or more images go into a two-column table, fewer go one
	 * per line. _publishpdf_imp_context calls it only when at least one image exists.
	 */
	protected boolean _publishpdf_imp_dicomimg(Document doc, RMItem item)
	{
		if (item.getImages().size() > 1)		// 1개 이상.. 2열로..
		{
			return _publishpdf_imp_dicomimg_col2(doc, item);
		}
		else
		{
			return _publishpdf_imp_dicomimg_col1(doc, item);
		}
	}
	
	/**
	 * Adds each image on its own line scaled to DICOM_WIDTH points wide; for example, a
	 * 1088-pixel-wide image becomes 25 percent. Per-image failures are logged and skipped.
	 */
	protected boolean _publishpdf_imp_dicomimg_col1(Document doc, RMItem item)
	{
		List<DicomImage> images = item.getImages();
		
		for (DicomImage image : images)
		{
			try 
			{
				Image pdfimage = Image.getInstance( image.getBi(), null, false);
				float scaleRatio = (float)DICOM_WIDTH / (float)image.getBi().getWidth() * 100;
				pdfimage.scalePercent(scaleRatio);
				pdfimage.setIndentationLeft( item.indent.get() * INDENT_PIXEL );
				doc.add(pdfimage);
			}
			catch (Exception e)
			{
				log.trace("_publishpdf_imp_img : ", e);
			}
		}
		
		return true; 
	}
	
	/**
	 * Puts the images into a full-width two-column table with 7 points of space before it, each
	 * image scaled to DICOM_WIDTH and inset by the item indent on both sides. Any failure abandons
	 * the whole table and returns false.
	 */
	protected boolean _publishpdf_imp_dicomimg_col2(Document doc, RMItem item)
	{
		List<DicomImage> images = item.getImages();
		
		try
		{
			PdfPTable infoTable = new PdfPTable(2);

			int column 	= 0;
			for (DicomImage image : images)
			{
				Image pdfimage = Image.getInstance( image.getBi(), null, false);
				float scaleRatio = (float)DICOM_WIDTH / (float)image.getBi().getWidth() * 100;
				pdfimage.scalePercent(scaleRatio);
				pdfimage.setIndentationLeft( item.indent.get() * INDENT_PIXEL );
				pdfimage.setIndentationRight( item.indent.get() * INDENT_PIXEL );
				infoTable.addCell(pdfimage);

				// The column counter only tracks whether the last row is half full.
				if (++column >= 2)
					column = 0;
			}

			// With an odd count, e.g. three images, one empty borderless cell completes the second
			// row.
			if (column > 0)
			{
				PdfPCell label_cell = new PdfPCell();
				label_cell.setBorder(0);
				label_cell.setNoWrap(false);
				label_cell.setPadding(0);
				infoTable.addCell(label_cell);
			}
			
			infoTable.setWidthPercentage(100);
			infoTable.setSpacingBefore(7);
			doc.add(infoTable);
			
			return true;
		}
		catch (Exception e)
		{
			log.trace("_publishpdf_imp_dicomimg_col2 : ", e);

			return false;
		}
	}
	
	/**
	 * Writes a paragraph holding a line break in the item font as vertical space, then any
	 * children.
	 */
	protected boolean _publishpdf_imp_blank(Document doc, RMItem item)
	{
		try 
		{
			Paragraph blank = new Paragraph("\r\n", convertFont(item.font.get()));
			doc.add(blank);
		}
		catch (Exception e)
		{
			log.trace("_publishpdf_imp_blank - new Paragraph : ", e);
			return false;
		}

		if (item.hasChild())
		{
			for (RMItem ri : item.children)
				PublishPDF_imp(doc, ri);

			return true;
		}

		return true;
	}
	
	/**
	 * Writes a TABLE_COL4 as a 22-column PdfPTable in which labels span 4 and values 7, so label,
	 * value, label, value fills exactly one row. Label cells have no padding, while value cells
	 * keep the default padding.
	 */
	protected boolean _publishpdf_imp_tablecol4(Document doc, RMItem item)
	{
		if (item.hasChild() == false)
			return false;
			
		final int LABELSPAN = 4;
		final int CONTEXTSPAN = 7;
		final int COL = LABELSPAN + CONTEXTSPAN + LABELSPAN + CONTEXTSPAN;
		
		try
		{
			PdfPTable infoTable = new PdfPTable(COL);

			int column 	= 0;

			for (int i=0; i< item.children.size(); i++)
			{
				RMItem child = item.children.get(i);
				
				if ( child.itemType.get() == Type.LABEL )
				{
					Paragraph label = new Paragraph(child.getText(), convertFont(child.font.get()));
					label.setIndentationLeft(child.indent.get() * INDENT_PIXEL);
					PdfPCell label_cell = new PdfPCell(label);
					label_cell.setBorder(0);
					label_cell.setNoWrap(false);
					label_cell.setPadding(0);
					label_cell.setColspan(LABELSPAN);
					infoTable.addCell(label_cell);
					column += LABELSPAN; 
				}
				else if ( child.itemType.get() == Type.CONTEXT )
				{
					Paragraph label = new Paragraph(child.getText(), convertFont(child.font.get()));
					label.setIndentationLeft(child.indent.get() * INDENT_PIXEL);
					PdfPCell label_cell = new PdfPCell(label);
					label_cell.setBorder(0);
					label_cell.setNoWrap(false);
					label_cell.setColspan(CONTEXTSPAN);
					infoTable.addCell(label_cell);
					column += CONTEXTSPAN; 
				}
				
				// The counter is reset once a row's 22 columns are used, so it always holds the
				// used part of the current row.
				if (column >= COL)
					column = 0;
			}
			
			// Pads a partial last row; after a single label and value the counter is 11, and one
			// empty cell spanning 11 is added.
			if (column > 0)
			{
				PdfPCell label_cell = new PdfPCell();
				label_cell.setBorder(0);
				label_cell.setNoWrap(false);
				label_cell.setPadding(0);
				label_cell.setColspan(COL - column );
				infoTable.addCell(label_cell);
			}
			
			infoTable.setWidthPercentage(100);
			doc.add(infoTable);

			return true;
		}
		catch (Exception e)
		{
			log.trace("_publishpdf_imp_tablecol4", e);
			
			return false;
		}
	}
	
	/**
	 * Writes a COLUMN_2 as an 11-column table in which a label spanning 4 and a value spanning 7
	 * make one row, indenting through the cell rather than the paragraph. Unlike the TABLE_COL4
	 * writer, it has no empty-children check.
	 */
	protected boolean _publishpdf_imp_column2(Document doc, RMItem item)
	{
		
		final int LABELSPAN = 4;
		final int CONTEXTSPAN = 7;
		final int COL = LABELSPAN + CONTEXTSPAN;
		
		try
		{
			PdfPTable infoTable = new PdfPTable(COL);

			int column 	= 0;

			for (int i=0; i< item.children.size(); i++)
			{
				RMItem child = item.children.get(i);
				
				if ( child.itemType.get() == Type.LABEL )
				{
					Paragraph label = new Paragraph(child.getText(), convertFont(child.font.get()));
					PdfPCell label_cell = new PdfPCell(label);
					label_cell.setBorder(0);
					label_cell.setNoWrap(false);
					label_cell.setColspan(LABELSPAN);
					label_cell.setPadding(0);
					label_cell.setIndent( child.indent.get() * INDENT_PIXEL );
					infoTable.addCell(label_cell);
					column += LABELSPAN; 
				}
				else if ( child.itemType.get() == Type.CONTEXT )
				{
					Paragraph label = new Paragraph(child.getText(), convertFont(child.font.get()));
					PdfPCell label_cell = new PdfPCell(label);
					label_cell.setBorder(0);
					label_cell.setNoWrap(false);
					label_cell.setColspan(CONTEXTSPAN);
					label_cell.setIndent( child.indent.get() * INDENT_PIXEL );
					infoTable.addCell(label_cell);
					column += CONTEXTSPAN; 
				}
				
				// A row is complete at 11 columns; a leftover label alone uses 4 and gets a
				// 7-column filler below.
				if (column >= COL)
					column = 0;
			}
			
			if (column > 0)
			{
				PdfPCell label_cell = new PdfPCell();
				label_cell.setBorder(0);
				label_cell.setNoWrap(false);
				label_cell.setPadding(0);
				label_cell.setColspan(COL - column );
				infoTable.addCell(label_cell);
			}
			
			infoTable.setWidthPercentage(100);
			doc.add(infoTable);

			return true;
		}
		catch (Exception e)
		{
			log.trace("_publishpdf_imp_column2 : ", e);
			
			return false;
		}
	}
	
	/**
	 * Dispatches one item to its clipboard writer, with the same isValid gating as the screen
	 * path. IMAGE and BREASTIMAGE add nothing but report success, so pictures never stop the copy.
	 */
	protected boolean PublishClipboard_imp(StringJoiner sj, RMItem item)
	{
		switch (item.itemType.get())
		{
			case CONTAINER 	: 		if (item.isValid(showEmptystring.get()))
									{
										for (RMItem ri : item.children)
											PublishClipboard_imp(sj, ri);
										
										return true;
									} 
									break;
									
			case TABLE_COL4 :		if (item.isValid(showEmptystring.get()))
			     						return _publishclipboard_imp_tablecol4(sj, item);
									break;
									
			case COLUMN_2 	:		if (item.isValid(showEmptystring.get()))
			     						return _publishclipboard_imp_column2(sj, item);
									break;
									
			case BLANK		:		return _publishclipboard_imp_blank(sj, item);

			case CONTEXT 	: 		if(item.isValid(showEmptystring.get()))
									{
										return _publishclipboard_imp_text(sj, item);
									}
									break;
			
			case LABEL 		: 		return _publishclipboard_imp_text(sj, item);			
			
			case IMAGE 		: 		return true;
			
			case BREASTIMAGE: 		return true;
		}
		
		return false;
	}
	
	/**
	 * Adds one line per item: one space per indent level followed by the text, so indent 4 gives
	 * four leading spaces. Children follow on their own lines.
	 */
	protected boolean _publishclipboard_imp_text(StringJoiner sj, RMItem item)
	{
		String strIndex = "";
		for (int indent=0; indent<item.indent.get(); indent++)
		{
			strIndex += " ";
		}
		sj.add( new StringBuilder().append(strIndex).append(item.getText()).toString() );

		if (item.hasChild())
		{
			for (RMItem ri : item.children)
				PublishClipboard_imp(sj, ri);

			return true;
		}

		return true;
	}
	
	/**
	 * A BLANK adds no line of its own, so blank layout rows do not appear in the copied text; its
	 * children are still written.
	 */
	protected boolean _publishclipboard_imp_blank(StringJoiner sj, RMItem item)
	{
		if (item.hasChild())
		{
			for (RMItem ri : item.children)
				PublishClipboard_imp(sj, ri);

			return true;
		}

		return true;
	}
	
	/**
	 * Joins every four LABEL or CONTEXT cells into one space-separated line. The leading spaces
	 * come from the table item's own indent, not from each child's, and a trailing partial line is
	 * still written.
	 */
	protected boolean _publishclipboard_imp_tablecol4(StringJoiner sj, RMItem item)
	{
		if (item.hasChild() == false)
			return false;
			
		int row 	= 0;
		StringJoiner sjinner = new StringJoiner(" ");

		for (int i=0; i< item.children.size(); i++)
		{
			RMItem child = item.children.get(i);
			
			if ( child.itemType.get() == Type.LABEL ||
				 child.itemType.get() == Type.CONTEXT )
			{
				String strIndex = "";
				for (int indent=0; indent<item.indent.get(); indent++)
				{
					strIndex += " ";
				}
				sjinner.add( new StringBuilder().append(strIndex).append(child.getText()).toString() );
				row++;
			}
			
			if (row >= 4)												// fix column count ...
			{
				// A StringJoiner with no elements yields an empty string, so only lines with
				// content are added.
				if (sjinner.toString().isEmpty() == false)
					sj.add(sjinner.toString());
				sjinner = new StringJoiner(" ");					// reset inner....
				row = 0;
			}
		}
		
		if (sjinner.toString().isEmpty() == false)
			sj.add(sjinner.toString());
		
		return true;
	}
	
	/**
	 * Joins each pair of cells with no separator and writes one line per pair, taking indentation
	 * from each child. For example, an unindented label "Size: " and value "3 mm" give "Size: 3
	 * mm".
	 */
	protected boolean _publishclipboard_imp_column2(StringJoiner sj, RMItem item)
	{
		if (item.hasChild() == false)
			return false;
			
		int column = 0;
		StringJoiner sjinner = new StringJoiner("");

		for (int i=0; i< item.children.size(); i++)
		{
			RMItem child = item.children.get(i);
			
			if ( child.itemType.get() == Type.LABEL ||
				 child.itemType.get() == Type.CONTEXT )
			{
				String strIndex = "";
				for (int indent=0; indent<child.indent.get(); indent++)
				{
					strIndex += " ";
				}
				sjinner.add( new StringBuilder().append(strIndex).append(child.getText()).toString() );
				column++;
			}
			
			if (column >= 2)												// fix column count ...
			{
				if (sjinner.toString().isEmpty() == false)
					sj.add(sjinner.toString());
				sjinner = new StringJoiner("");					// reset inner....
				column = 0;
			}
		}
		
		if (sjinner.toString().isEmpty() == false)
			sj.add(sjinner.toString());
		
		return true;
		
	}

	
	// comment will be separated with pipe(|), end of period will be added..
	protected String GetSegmentComment(String comments)
	{
		// Turns a pipe-separated comment into sentences: blank segments are dropped, a period is
		// added to any segment not already ending with one, segments are joined with single
		// spaces, and a leading space is prepended. For "a|b.| |c" the result is " a. b. c.", and
		// input with no text gives an empty string. Segments are not trimmed individually, and a
		// null input throws on trim.
		String 	cmt  	= comments.trim();
		String[] cmts 	= cmt.split("\\|", -1);
		StringBuffer sb = new StringBuffer();
		
		for ( String onecmt : cmts )
		{
			if ( onecmt.isBlank())
				continue;
			
			if ( !sb.isEmpty())
				sb.append(" ");
				
			sb.append(onecmt);
				
			if ( !onecmt.endsWith("."))
				sb.append(".");
		}
			
		if ( !sb.isEmpty())
			sb.insert(0, " ");

		return sb.toString();
	}

	/**
	 * Builds a lesion description without separate dimensions. It passes a one-element dimension
	 * array, so getBiRadsTerm always uses strSizeAsMm followed by " cm" for the size.
	 */
	public static String getBiRadsDescription(	int iLR,
									double dMassDirectionClock,
									double dMassDistance,
									String strSizeAsMm,
									Nature nature,
									Category category,
									EchoPattern echoPattern,
									Shape shape,
									Orientation orientation,
									Margin margin,
									LesionBoundary lesionBoundary,
									AcousticPosterior acoustic,
									Vascularity vascularity,
									Calcification calcification,
									LymphNode lymphNode,
									List<SurroundingTissue> listTissue,
									boolean saArea,
									boolean axArea,
									boolean scar)
	{
		double arrDepthLengthWidth[] =
		{ 0 };

		return getBiRadsTerm(	iLR,
								dMassDirectionClock,
								dMassDistance,
								arrDepthLengthWidth,
								strSizeAsMm,
								nature,
								category,
								echoPattern,
								shape,
								orientation,
								margin,
								lesionBoundary,
								acoustic,
								vascularity,
								calcification,
								lymphNode,
								listTissue,
								saArea,
								axArea, scar);
	}
	
	/**
	 * Builds the sentence piece by piece: size; echo pattern, shape, orientation and margin when
	 * not EMPTY; nature or the scar phrase; location; then acoustic, echogenic halo,
	 * calcification, lymph node, vascularity, tissues and category, ending with a period. Enums
	 * are written as lower-case toString after ", ". For size "1.2", all optional enums EMPTY, no
	 * scar, clock 2.6, distance 1.4 and an empty category description, the result is "1.2 cm " +
	 * nature + " at the 3 o'clock, 1cm from nipple.".
	 */
	private static String getBiRadsTerm(	int iLR,
										double dMassDirectionClock,
										double dMassDistance,
										double arrDepthLengthWidth[],
										String strSizeAsMm,
										Nature nature,
										Category category,
										EchoPattern echoPattern,
										Shape shape,
										Orientation orientation,
										Margin margin,
										LesionBoundary lesionBoundary,
										AcousticPosterior acoustic,
										Vascularity vascularity,
										Calcification calcification,
										LymphNode lymphNode,
										List<SurroundingTissue> listTissue,
										boolean saArea,
										boolean axArea,
										boolean scar)
	{
		// The three-value branch is taken only for an array of length three, read as depth,
		// length, width and printed length first in one-decimal centimetres, e.g. " 2.0cm, 1.5cm";
		// any other length uses strSizeAsMm.
		String strResult = "";
		// Size
		if (arrDepthLengthWidth.length == 3)
		{
			double dDepth = arrDepthLengthWidth[0];
			double dLength = arrDepthLengthWidth[1];
			double dWidth = arrDepthLengthWidth[2];
			// Counts printed dimensions so that a comma goes only before the second and third.
			int dimCount = 0;

			// 길이가 입력되었을 때
			if (dLength > 0.0)
			{
				String strLength = String.format("%.01f", dLength);
				strResult = new StringBuilder().append(strResult).append(" ").append(strLength).append("cm").toString();
				dimCount++;
			}
			// 폭이 입력되었을 때
			if (dWidth > 0.0)
			{
				String strWidth = String.format("%.01f", dWidth);
				if (dimCount > 0)
					strResult = new StringBuilder().append(strResult).append(",").toString();
				strResult = new StringBuilder().append(strResult).append(" ").append(strWidth).append("cm").toString();
				dimCount++;
			}
			// 깊이가 입력되었을 때
			if (dDepth > 0.0)
			{
				String strDepth = String.format("%.01f", dDepth);
				if (dimCount > 0)
					strResult = new StringBuilder().append(strResult).append(",").toString();
				strResult = new StringBuilder().append(strResult).append(" ").append(strDepth).append("cm").toString();
			}
		}
		else
		{
			strResult = new StringBuilder().append(strResult).append(strSizeAsMm).append(" cm").toString();
		}

		// Clock position and distance are rounded to whole numbers; a value that is still negative
		// after rounding leaves that part out.
		int iMassDirection = (int) Math.round(dMassDirectionClock);
		int iMassDistance = (int) Math.round(dMassDistance);

		if (echoPattern != EchoPattern.EMPTY)
		{
			strResult = new StringBuilder().append(strResult).append(", ").append(echoPattern.toString().toLowerCase()).toString();
		}

		// 크기 이후 shape, Orientation, margin,
		if (shape != Shape.EMPTY)
		{
			strResult = new StringBuilder().append(strResult).append(", ").append(shape.toString().toLowerCase()).toString();
		}

		if (orientation != Orientation.EMPTY)
		{
			strResult = new StringBuilder().append(strResult).append(", ").append(orientation.toString().toLowerCase()).toString();
		}

		if (margin != Margin.EMPTY)
		{
			strResult = new StringBuilder().append(strResult).append(", ").append(margin.toString().toLowerCase()).toString();
		}

		// The scar phrase replaces the nature text. Nature has no EMPTY check, so it is always
		// written when scar is false.
		if (scar)
		{
			strResult = new StringBuilder().append(strResult).append(" ").append("Op(Bx.) scar without recurrence").toString();
		}
		else
		{
			strResult = new StringBuilder().append(strResult).append(" ").append(nature.toString().toLowerCase()).toString();
		}

		if (iMassDirection >= 0)
		{
			// Subareolar takes priority over axillary, and an axillary lesion gets no location
			// text; either flag also suppresses the nipple distance below.
			if (saArea == true)
			{
				strResult = new StringBuilder().append(strResult).append(" ").append("at subareolar area").toString();
			} else if (axArea == true)
			{
				strResult = new StringBuilder().append(strResult).append("").toString();
			}
			else
			{
				strResult = new StringBuilder().append(strResult).append(" ").append("at the ").append(iMassDirection).append(" o'clock").toString();
			}
		}
		if (iMassDistance >= 0)
		{
			if (saArea == false && axArea == false)
			{
				strResult = new StringBuilder().append(strResult).append(", ").append(iMassDistance).append("cm from nipple").toString();
			}
		}
		if (acoustic != AcousticPosterior.EMPTY)
		{
			strResult = new StringBuilder().append(strResult).append(", ").append(acoustic.toString().toLowerCase()).toString();
		}

		// Of the boundary values, only ECHOGENIC_HALO is written; any other boundary adds nothing.
		if (lesionBoundary == LesionBoundary.ECHOGENIC_HALO)
		{
			strResult = new StringBuilder().append(strResult).append(", ").append(lesionBoundary.toString().toLowerCase()).toString();
		}

		if (calcification != Calcification.EMPTY)
		{
			strResult = new StringBuilder().append(strResult).append(", ").append(calcification.toString().toLowerCase()).toString();
		}
		
		if (lymphNode != LymphNode.EMPTY)
		{
			strResult = new StringBuilder().append(strResult).append(", ").append(lymphNode.toString().toLowerCase()).toString();
		}

		if (vascularity != Vascularity.EMPTY)
		{
			strResult = new StringBuilder().append(strResult).append(", ").append(vascularity.toString().toLowerCase()).toString();
		}

		// A null tissue list is skipped, and EMPTY entries within the list are left out.
		if (listTissue != null)
		{
			if (listTissue.size() >= 1)
			{
				for (int i = 0; i < listTissue.size(); i++)
				{
					SurroundingTissue tissue = listTissue.get(i);
					if (tissue != SurroundingTissue.EMPTY)
					{
						strResult = new StringBuilder().append(strResult).append(", ").append(tissue.toString().toLowerCase()).toString();
					}
				}
			}
		}

		// getDescription must return a non-null value because it is lower-cased here; an empty
		// description adds nothing.
		String strCategory = category.getDescription().toLowerCase();
		if (strCategory.isEmpty() == false)
		{
			strResult = new StringBuilder().append(strResult).append(", ").append(strCategory).toString();
		}

		strResult = new StringBuilder().append(strResult).append(".").toString();
		return strResult;
	}
	
	/**
	 * Page event that draws a border inset by PDF_BORDER_GAP on each page, plus a footer table
	 * with header text, an optional certification icon and message, and "Page n of" followed by
	 * the total. The total is a template filled only when the document closes, so every page shows
	 * the final count.
	 */
	public class PDFPageDeco extends PdfPageEventHelper
	{
        /**
         * These strings are defaults that the setters replace. certification starts as
         * uncertified, which shows two empty footer cells.
         */
        String header 		= "Sample Imaging Co.";
        String certified 	= "This document is digitally signed.";
        String doctored 	= "Verify digital signature failed.";
        DigitalCertification certification = DigitalCertification.uncertified;
        /**
         * A reserved 30 by 15 area, created in onOpenDocument and filled with the page count in
         * onCloseDocument; it must exist before the first onEndPage.
         */
        PdfTemplate total;
        final int FOOTER_HEIGHT = 15;

        public void setHeader(String header) 
        {
            this.header = header;
        }
        
        public void setVerified(String verified)
        {
        	this.certified = verified;
       }       
        
        public void setDoctored(String failed)
        {
        	this.doctored = failed;
        }
        
        public void setCertification( DigitalCertification certification )
        {
        	this.certification = certification;
        }

        @Override
        public void onOpenDocument(PdfWriter writer, Document document) 
        {
            total = writer.getDirectContent().createTemplate(30, FOOTER_HEIGHT );
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) 
        {
        	// The page rectangle is copied, so the inset does not alter the document's own page
        	// size; on A4, which is 595 points wide, the border is 555 wide.
        	PdfContentByte canvas = writer.getDirectContent();
        	Rectangle rectPage = document.getPageSize();		// A4 size
        	Rectangle rect = new Rectangle(rectPage);
        	rect.normalize();
        	rect.setLeft  ( rect.getLeft()  + PDF_BORDER_GAP );
        	rect.setRight ( rect.getRight() - PDF_BORDER_GAP );
        	rect.setTop   ( rect.getTop()   - PDF_BORDER_GAP );
        	rect.setBottom( rect.getBottom()+ PDF_BORDER_GAP );
        	rect.normalize();
        	
        	rect.setBorder( Rectangle.LEFT | Rectangle.RIGHT | Rectangle.BOTTOM | Rectangle.TOP );
        	rect.setBorderWidth(1);
        	rect.setBorderColor( java.awt.Color.black);
        	rect.setUseVariableBorders(true);
        	canvas.rectangle(rect);
            
            // Five columns weighted 27, 2, 27, 15 and 1 hold the header text, icon, certification
            // message, page label and total count, and every branch below adds exactly five cells.
            // The width is the border width less two gaps, 555 - 40 = 515 on A4.
            PdfPTable table = new PdfPTable(5);
            try 
            {
                table.setWidths(new int[]{ 27, 2, 27, 15, 1 });
                table.setTotalWidth(rect.getWidth() - 2 * PDF_BORDER_GAP);
                table.setLockedWidth(true);
                table.getDefaultCell().setFixedHeight(FOOTER_HEIGHT);
                table.getDefaultCell().setBorder(Rectangle.TOP);
                // The header cell is added before the defaults change, so it keeps the default
                // left alignment while later cells are centred.
                table.addCell(new Phrase(header, convertFont(Font.font("NanumGothic", FontWeight.NORMAL, 8))));
                table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                table.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                
                if (certification == DigitalCertification.verified)
                {
                    java.awt.image.BufferedImage certifiedIconImage = SwingFXUtils.fromFXImage(new javafx.scene.image.Image("res/ico/green.png"), null );
                    try
                    {
                        Image certifiedIcon = Image.getInstance( certifiedIconImage, null, false);
                        table.addCell(certifiedIcon);
                    }
                    catch (IOException e)
                    {
                    	// An empty phrase stands in for the icon, so the row still holds five
                    	// cells.
                    	log.trace("footer image load failed.", e);
                    	table.addCell(new Phrase( "", convertFont(Font.font("NanumGothic", FontWeight.NORMAL, 8)) ));
                    }

                    table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                    com.lowagie.text.Font fontCertified = convertFont(Font.font("NanumGothic", FontWeight.NORMAL, 8));
                    fontCertified.setColor(new java.awt.Color(0, 255, 0));
                    table.addCell( new Phrase(certified, fontCertified) );
                }
	            else if (certification == DigitalCertification.doctored)
	            {
                    java.awt.image.BufferedImage certifiedIconImage = SwingFXUtils.fromFXImage(new javafx.scene.image.Image("res/ico/red.png"), null );
                    
                    try
                    {
                        Image doctoredIcon = Image.getInstance( certifiedIconImage, null, false);
                        table.addCell(doctoredIcon);
                    }
                    catch (IOException e)
                    {
                    	log.trace("footer image load failed.", e);
                    	table.addCell(new Phrase( "", convertFont(Font.font("NanumGothic", FontWeight.NORMAL, 8)) ));
                    }
                    
                    table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                    table.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                    com.lowagie.text.Font fontDoctored = convertFont(Font.font("NanumGothic", FontWeight.NORMAL, 8));
                    fontDoctored.setColor(new java.awt.Color(255, 0, 0));
                    table.addCell( new Phrase(doctored, fontDoctored) );
	            }
                else
                {
                	// Without certification, the icon and message columns get empty cells to keep
                	// the column count.
                	table.addCell(new Phrase( "", convertFont(Font.font("NanumGothic", FontWeight.NORMAL, 8)) ));
                	table.addCell(new Phrase( "", convertFont(Font.font("NanumGothic", FontWeight.NORMAL, 8)) ));
                }
                table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
                table.getDefaultCell().setVerticalAlignment(Element.ALIGN_CENTER);
                table.addCell(new Phrase(String.format("Page %d of", document.getPageNumber()), convertFont(Font.font("NanumGothic", FontWeight.NORMAL, 8))));
                PdfPCell cell = new PdfPCell(Image.getInstance(total));
                cell.setBorder(Rectangle.TOP);
                table.addCell(cell);
                // Writes all rows at x = 40 and y = 35 points from the page's lower-left corner,
                // so the 15-point row ends on the bottom border line at y = 20.
                table.writeSelectedRows(0, -1, 2 * PDF_BORDER_GAP, PDF_BORDER_GAP + 15, writer.getDirectContent());
            } 
            catch (DocumentException de)
            {
            	log.trace("onEndPage : ", de);
            } 
        }

	    /**
	     * Fills the shared template once the document closes. The writer's page number is then one
	     * past the last page, so one is subtracted; the text is drawn 4.5 points above the
	     * template's bottom edge.
	     */
	    @Override
	    public void onCloseDocument(PdfWriter writer, Document document) 
	    {
	        ColumnText.showTextAligned( total, Element.ALIGN_LEFT,
	                	new Phrase(String.valueOf(writer.getPageNumber() - 1), convertFont(Font.font("NanumGothic", FontWeight.NORMAL, 8))), 0, 4.5f, 0);
	    }
	}
}
