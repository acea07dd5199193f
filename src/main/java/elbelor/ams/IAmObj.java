package elbelor.ams;

import com.google.gson.JsonObject;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.FontWeight;

import elbelor.cmn.Viewport;

/**
 *  An abstract definition of a class that needs to support annotation.
 *
 */
public interface IAmObj {

    /**
     * Moves the shape by a specified distance.
     *
     * @param dx the horizontal distance to move.
     * @param dy the vertical distance to move.
     */
    void move(double dx, double dy);

    /**
     * selects an annotation object and shows it's selected representation if the specified point lies on it.
     * @param dx
     * @param dy
     * @return true if the point lies on the object.
     */
    boolean select(double dx, double dy);

    /**
     * selects the annotation object.
     */
    void select();


    /**
     * AnnMea calls show or hide on every item when its visibility flag changes.
     */
    void show();

    void hide();
    /**
     * deselect the annotation object.
     */
    void deselect();

    /**
     * reattach moves the item's nodes to newPane. AnnMea calls detach before it removes an item.
     */
    void reattach(Pane newPane);
    void detach();

    /**
     * AnnMea calls this after every select or deselect, so it must reflect the state just set.
     */
    void updateSelection();

    /**
     * AnnMea calls this after add and move, while a viewport is set, to re-derive source
     * coordinates.
     */
    void resetSorc(Viewport vp);

    /**
     * AnnMea passes its attach z here, or -1 from resetDestByZoomPan after it has set zoom, scale
     * and aspect.
     */
    void resetDest(Viewport vp, double znz);

    double getZoomRate();

    void setZoomRate(double zr);

    double getPixelSpaceScale();

    void setPixelSpaceScale(double pss);

    double getAspectRatio();

    void setAspectRatio(double ar);

    /**
     * Gets the shape type.
     * @return the shape type.
     */
    AmGlobal.AM_SHAPE       getShapeType();

    /**
     * Gets the line style of shape.
     * @return the line style.
     */
    AmGlobal.AM_LINE_STYLE   getLineStyle();

    /**
     * Gets the line width of shape.
     * @return the line width.
     */
    double  getLineWidth();

    /**
     * Gets the color of shape and the text drawn on the shape.
     * @return the color.
     */
    Color   getColor();


    /**
     * Gets the point style of arrow.
     * @return the point style, null by default.
     */
    default AmGlobal.AM_POINT_STYLE getPointStyle() {return null;}



    /**
     * Gets the type font family of text.
     * @return the font family.
     */
    default String getFontFamily() {return AmGlobal.getInstance().getAmFontFamily();}

    /**
     * Gets the font weight of text.
     * @return the font weight.
     */
    default FontWeight getFontWeight() {return AmGlobal.getInstance().getAmFontWeight();}

    /**
     * Gets the size ratio of text.
     * @return the text size ratio.
     */
    default double getTextSizeRatio() {return AmGlobal.getInstance().getAmTextSizeRatio();}

    /**
     * sets the line style of shape.
     * @param style
     */
    void setLineStyle(AmGlobal.AM_LINE_STYLE style);

    /**
     * sets the line width of shape.
     * @param width
     */
    void setLineWidth(double width);

    /**
     * Width is applied before style.
     */
    default void setLine(AmGlobal.AM_LINE_STYLE style, double width) {
        setLineWidth(width);
        setLineStyle(style);
    }

    /**
     * sets the color of shape and the text drawn on the shape.
     * @param color the color of line.
     */
    void setColor(Color color);

    /**
     * sets point style of arrow.
     * @param ptStyle
     */
    default void setPointStyle(AmGlobal.AM_POINT_STYLE ptStyle) {

    }

    /**
     * sets font-family of text.
     * @param fontFamily
     */
    default void setFontFamily(String fontFamily) {

    }

    /**
     * sets font-weight of text.
     * @param fontWeight
     */
    default void setFontWeight(FontWeight fontWeight) {

    }

    /**
     * sets text size ratio; ignored by default.
     * @param sizeRatio
     */
    default void setTextSizeRatio(double sizeRatio) {

    }

    /**
     * Get the name of AmObj.
     * @return the name.
     */
    String getName();

    void setName(String name);

    /**
     * Boxed Boolean, so null is a possible value.
     */
    Boolean fromIView();

    void setFromIView(Boolean fromIView);



    /**
     * export am object to json.
     * @return json object exported from am.
     */
    JsonObject toJson();

    /**
     * import am object from json.
     * @param data
     * @return true if the importing was success.
     */
    boolean fromJson(JsonObject data);

}
