/*
 * Lets the user mark a rectangular capture region on a captured image and saves that region for
 * later OCR. The image is drawn on a canvas that can be zoomed. setOCRdata must run first, because
 * it supplies the image that every redraw reads. The drag corners are held in canvas pixels, while
 * initRect and getSelectedArea use image pixels, converting by zoomFactor. Mouse and zoom handlers
 * change the corners and redraw, and confirm checks the area before writing it to Config.
 */
package elbelor.ctr;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopCaptureArea extends MyFxSceneController {
    protected  static Logger log = LoggerFactory.getLogger(PopCaptureArea.class );

    @FXML
    private Canvas canvas;
    @FXML
    private Button btnZoomout;
    @FXML
    private Button btnZoomin;
    @FXML
    private Button btnZoomreset;
    @FXML
    private Label lbInfo;
    @FXML
    private Button btnConfirm;
    @FXML
    private Button btnCancel;

    /**
     * Minimum width and height in image pixels, not zoomed canvas pixels, that a selection needs
     * on mouse release and on confirm.
     */
    final  int MINIMUM_OCR_AREA = 10 ;
    private Image image;

    private double zoomFactor = 1.0;
    /**
     * Drag corners in canvas pixels, in either order, so readers take min and abs to get the
     * top-left corner and the size.
     */
    private double startX;
    private double startY;
    private double endX;
    private double endY;

    /**
     * Last accepted selection in image pixels; a drag that is too small snaps back to it, scaled
     * by the current zoom.
     */
    private Rectangle2D initRect = new Rectangle2D(0, 0, 0, 0);
    private GraphicsContext gc;

    private String strProgram = "";
    private String strProcess = "";

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        gc = canvas.getGraphicsContext2D();

        btnZoomin.setOnAction(e -> {
            // save
            Rectangle2D selectedArea = getSelectedArea();

            zoomFactor += 0.1;
            startX = selectedArea.getMinX() * zoomFactor;
            endX = selectedArea.getMaxX() * zoomFactor;
            startY = selectedArea.getMinY() * zoomFactor;
            endY = selectedArea.getMaxY() * zoomFactor;

            Platform.runLater( ()-> resizeCanvas(image));
        });
        btnZoomout.setOnAction(e -> {
            // save
            Rectangle2D selectedArea = getSelectedArea();

            zoomFactor -= 0.1;
            // Clamped at 0.1 so the zoom never reaches zero, which getSelectedArea divides by.
            zoomFactor = Math.max(zoomFactor,0.1);
            startX = selectedArea.getMinX() * zoomFactor;
            endX = selectedArea.getMaxX() * zoomFactor;
            startY = selectedArea.getMinY() * zoomFactor;
            endY = selectedArea.getMaxY() * zoomFactor;

            Platform.runLater( ()-> resizeCanvas(image));
        });
        btnZoomreset.setOnAction(e -> {
            // save
            Rectangle2D selectedArea = getSelectedArea();

            zoomFactor = 1.0 ;
            startX = selectedArea.getMinX() * zoomFactor;
            endX = selectedArea.getMaxX() * zoomFactor;
            startY = selectedArea.getMinY() * zoomFactor;
            endY = selectedArea.getMaxY() * zoomFactor;
            Platform.runLater( ()-> resizeCanvas(image));
        });

        btnConfirm.setOnAction(e -> {
            confirm();
            if( getStage() != null)
                getStage().close();
        });
        btnCancel.setOnAction(e -> {
            if( getStage() != null)
                getStage().close();
        });

        // A press starts a zero-size selection, which drawRedBox does not draw until the mouse is
        // dragged.
        canvas.setOnMousePressed(e -> {
            startX = e.getX();
            startY = e.getY();
            endX = startX;
            endY = startY;
            resizeCanvas(image);
        });
        canvas.setOnMouseDragged(e -> {
            endX = e.getX();
            endY = e.getY();
            resizeCanvas(image);
        });
        // Size is checked in image pixels; e.g. at zoom 2.0 a 15-pixel-wide drag is 7.5 image
        // pixels, below 10, so the previous initRect is restored and redrawn. A valid area becomes
        // the new initRect.
        canvas.setOnMouseReleased(e -> {
            Rectangle2D rect = getSelectedArea();
            if( rect.getWidth() < MINIMUM_OCR_AREA || rect.getHeight() < MINIMUM_OCR_AREA ){
                MyFxAlert.showErrBox("Capture area is too small.");
                startX = initRect.getMinX() * zoomFactor;
                startY = initRect.getMinY() * zoomFactor;
                endX = initRect.getMaxX() * zoomFactor;
                endY = initRect.getMaxY() * zoomFactor;
                resizeCanvas(image);
            }else {
                initRect = rect ;
            }
        } );
    }
    /**
     * Binds Escape to Cancel and Enter to Confirm on the scene, firing the buttons so their own
     * handlers run; if the root or its scene is missing, no keys are bound.
     */
    @Override
    public void afterInit() {
        if( getRoot() != null){
            var scn = getRoot().getScene() ;
            if( scn!= null) {
                scn.addEventHandler(KeyEvent.KEY_PRESSED,e -> {
                    if( e.getCode() == KeyCode.ESCAPE) {
                        btnCancel.fire();
                    }
                    if( e.getCode() == KeyCode.ENTER) {
                        btnConfirm.fire();
                    }
                });
            }
        }
    }

    /**
     * Needs a non-null image, and must run before any mouse or zoom event because resizeCanvas
     * reads it. The rectangle's corners are truncated to whole pixels and used directly as canvas
     * coordinates.
     */
    public void setOCRdata(String programStr  , String processStr , Image capturedimage , Rectangle2D initRect ){
        this.strProgram = programStr ;
        this.strProcess = processStr ;

        this.image = capturedimage ;
        this.initRect = initRect ;

        canvas.setWidth( image.getWidth());
        canvas.setHeight( image.getHeight());

        this.startX = (int) initRect.getMinX();
        this.startY = (int) initRect.getMinY();
        this.endX = (int) initRect.getMaxX();
        this.endY = (int) initRect.getMaxY();

        resizeCanvas(image);
    }
    /**
     * Rechecks the minimum size, since the starting area from setOCRdata is not checked anywhere
     * else. On success it stores the program, process and image-space rectangle and saves the
     * Config before showing the message.
     */
    private void confirm(){
        Rectangle2D rc = getSelectedArea() ;
        if( rc.getWidth() < MINIMUM_OCR_AREA || rc.getHeight() < MINIMUM_OCR_AREA ){
            MyFxAlert.showErrBox("Capture area is too small.");
            return ;
        }

        Config cfg = Config.getInstance();
        cfg.setString("mView/ocr/capture/pid/targetprogram", this.strProgram);
        cfg.setString("mView/ocr/capture/pid/targetprocess", this.strProcess);
        
        cfg.setCapturePidRc(rc) ;
        cfg.Save(null);

        MyFxAlert.showMsgBoxUntilChecked("Capture area setup complete");
    }
    /**
     * Every selection or zoom change redraws from scratch here: the canvas is resized to image
     * size times zoomFactor and cleared, then the scaled image, the box and the info label are
     * drawn.
     */
    private void resizeCanvas(Image image) {
        double scalew = image.getWidth() *  zoomFactor;
        double scaleh = image.getHeight() *  zoomFactor;

        canvas.setWidth(scalew);
        canvas.setHeight(scaleh);
        gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
        gc.drawImage(image,  0, 0, scalew , scaleh );

        drawRedBox();
        updateImageInfo();
    }
    private void drawRedBox() {
        if( startX == endX && startY == endY)
            return ;

        gc.setStroke(Color.RED);
        gc.setLineWidth(2);

        double x = Math.min(startX, endX);
        double y = Math.min(startY, endY);
        double width = Math.abs(startX - endX);
        double height = Math.abs(startY - endY);

        gc.strokeRect(x, y, width, height);
    }

    private void updateImageInfo(){
        StringJoiner sj = new StringJoiner("\n") ;
        sj.add(String.format("Captured image size = %d x %d", (int)image.getWidth()  , (int)image.getHeight()   ));
        sj.add(String.format("Zoom ratio = %.1f", (double)(zoomFactor  )));

        Rectangle2D rect = getSelectedArea();
        sj.add(String.format("Selected area = %d x %d, width = %d, height = %d",
                (int)rect.getMinX()  , (int)rect.getMinY()  ,
                (int)rect.getWidth() , (int)rect.getHeight() ));
        lbInfo.setText( sj.toString() );
    }

    /**
     * Divides the canvas corners by zoomFactor; e.g. corners (220,110) and (110,330) at zoom 1.1
     * give x=100, y=100, width=100, height=200.
     */
    public Rectangle2D getSelectedArea() {
        double x = (Math.min(startX, endX)) / zoomFactor;
        double y = (Math.min(startY, endY)) / zoomFactor;
        double width = (Math.abs(startX - endX)) / zoomFactor;
        double height = (Math.abs(startY - endY)) / zoomFactor;

        return new Rectangle2D(x, y, width, height);
    }
}
