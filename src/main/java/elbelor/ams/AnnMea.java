/*
 * Holds the annotation and measurement items drawn over one image, identified by workload, study,
 * series, instance and plane, and keeps them in step with a viewport and a JavaFX pane. Items are
 * kept in a synchronized list with at most one selected item. Setting a viewport or loading JSON
 * rescales every item from the viewport's zoom, rotation and pixel spacing through
 * resetDestByZoomPan, while adding or moving an item recomputes its source coordinates with
 * resetSorc. attach and detach move all items onto or off a pane. toJson and fromJson round-trip
 * the identifiers and the item list, using the shape name to recreate each item through
 * AmGlobal.createFactory.
 */
package elbelor.ams;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javafx.scene.layout.Pane;

import elbelor.cmn.Viewport;
import elbelor.vm.ViewportMpr;

public class AnnMea {
    protected String wkl = null;                        ///< workload id
    protected String stdinstuid = null;                  ///< study instance uid
    /**
     * Series and instance default to -1 until the constructor or fromJson assigns them.
     */
    protected int srn = -1;          ///< series sequence
    protected int iin = -1;          ///< instance sequence
    protected ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined; ///< plane type
    boolean bVisible = true;                        ///< flag for visibility

    /**
     * Stays null while detached; fromJson reattaches newly loaded items to this pane when it is
     * set.
     */
    protected Pane attachedPane = null; ///< pane the annotation items are drawn on

    public String getWkl() {
        return wkl;
    }

    public String getStdinstuid() {
        return stdinstuid;
    }

    public int getSrn() {
        return srn;
    }

    public int getIin() {
        return iin;
    }

    public ViewportMpr.MPRPLANE getPln() {
        return pln;
    }

    public Pane getAttachedPane() {
        return attachedPane;
    }

    /*********************************************************************************
     * external object data (weak)
     *********************************************************************************/
    protected Viewport vp = null;  ///< viewport the annotations belong to

    public Viewport getViewport() {
        return vp;
    }

    /**
     * Passes pixel spacing X as the row spacing and Y as the column spacing, so every held item is
     * rescaled at once; a null viewport is stored without rescaling.
     */
    public void setViewport(Viewport vp) {
        this.vp = vp;
        if (vp != null) {
            resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
        }
    }

    /*********************************************************************************
     * own data (strong)
     *********************************************************************************/
    protected List<IAmObj> amObjs = Collections.synchronizedList(new ArrayList<IAmObj>());        ///< annotation items
    /**
     * Returns the live synchronized list itself, so callers that add or remove through it change
     * this holder directly and bypass addAmObj's duplicate check and resetSorc.
     */
    public List<IAmObj> getAmObjs(){return amObjs;}

    /**
     * Either an element of amObjs or null; select, deselect, delAmObj and delAll all reset it
     * before doing anything else.
     */
    protected IAmObj amObjSel = null;                    ///< selected item
    public IAmObj getSelectedAmObj(){return amObjSel;}



    public int getHasItemCnt() {
        return amObjs.size();
    }

    public boolean isbVisible() {
        return bVisible;
    }

    /**
     * The flag is applied only to items already in the list; items added later are neither shown
     * nor hidden here.
     */
    public void setbVisible(boolean bVisible) {
        this.bVisible = bVisible;
        if (bVisible) {
            for (IAmObj amo : amObjs) {
                amo.show();
            }
        } else {
            for (IAmObj amo : amObjs) {
                amo.hide();
            }
        }
    }

    public AnnMea(String wkl, String stdinstuid, int srn, int iin, ViewportMpr.MPRPLANE pln) {
        this.wkl = wkl;
        this.stdinstuid = stdinstuid;
        this.srn = srn;
        this.iin = iin;
        this.pln = pln;
    }

    /***********************************************************************************
     * operation
     *********************************************************************************/
    public void addAmObj(IAmObj amo) {
        // Duplicates are detected with contains, so equals decides; an item already present still
        // has its source coordinates recomputed below.
        if (!amObjs.contains(amo)) {
            amObjs.add(amo);
        }
        if (vp != null) {
            amo.resetSorc(vp);
        }
    }

    /**
     * z is forwarded to each item's resetDest, whereas resetDestByZoomPan always passes -1.
     */
    public void attach(Pane pn, double z) {
        attachedPane = pn;
        for (int i = 0; i < amObjs.size(); i++) {
            IAmObj amo = amObjs.get(i);
            amo.reattach(pn);
            if (vp != null) {
                amo.resetDest(vp, z);
            }
        }
    }

    public void detach() {
        for (int i = 0; i < amObjs.size(); i++) {
            IAmObj amo = amObjs.get(i);
            amo.detach();
        }
        attachedPane = null;
    }

    /**
     * The selection is cleared even when the removed item was not the selected one; a null
     * argument only clears the selection.
     */
    public void delAmObj(IAmObj amo) {
        if (amo != null) {
            amo.detach();
            amObjs.remove(amo);
        }
        amObjSel = null;
    }

    /**
     * Each item is detached from its pane before the list is emptied so no drawn nodes are left
     * behind.
     */
    public void delAll() {
        Iterator<IAmObj> itr = amObjs.iterator();
        while (itr.hasNext()) {
            IAmObj amo = itr.next();
            amo.detach();
        }
        amObjs.clear();
        amObjSel = null;
    }


    /**
     * Matches by identity, and every item is either selected or deselected and then refreshed, so
     * an object that is not in the list leaves nothing selected and returns false.
     */
    public boolean select(IAmObj obj) {
        boolean bSelected = false;
        amObjSel = null;
        Iterator<IAmObj> itr = amObjs.iterator();
        while (itr.hasNext()) {
            IAmObj amo = itr.next();

            if (amo == obj) {
                amo.select();
                amObjSel = amo;
                bSelected = true;
            } else {
                amo.deselect();
            }
            amo.updateSelection();
        }
        return bSelected;
    }

    /**
     * The first item in list order whose hit test succeeds wins; once found, later items are
     * deselected without being tested. Example: if items A then B both contain the point, A is
     * selected and B is not asked. Returns null when nothing is hit.
     */
    public IAmObj select(double dx, double dy) {
        amObjSel = null;
        Iterator<IAmObj> itr = amObjs.iterator();
        boolean bFoundSelect = false;
        while (itr.hasNext()) {
            IAmObj amo = itr.next();

            if (!bFoundSelect && amo.select(dx, dy)) {
                amObjSel = amo;
                bFoundSelect = true;
            } else {
                amo.deselect();
            }
            amo.updateSelection();
        }
        return amObjSel;
    }

    public void deselect() {
        amObjSel = null;
        Iterator<IAmObj> itr = amObjs.iterator();
        while (itr.hasNext()) {
            IAmObj amo = itr.next();
            amo.deselect();
            amo.updateSelection();
        }
    }

    /**
     * With no viewport nothing moves; after moving, the selected item's source coordinates are
     * recomputed from the viewport so they match its new drawn position.
     */
    public void move(double x, double y) {
        if (vp == null)
            return;

        if (amObjSel != null) {

            amObjSel.move(x, y);
            amObjSel.resetSorc(vp);
        }
    }

    /**
     * An even quarter-turn count keeps the row/column order, and an odd count swaps it. Example:
     * row 0.5, column 0.25, zero turns gives aspect 2.0 and spacing 0.25; with one turn it gives
     * aspect 0.5 and spacing 0.5.
     */
    public void resetDestByZoomPan(double pixelSpacingRow, double pixelSpacingCol) {
        if (vp == null)
            return;

        double aspectRatio = 0.0;
        double pixelSpacing = 0.0;
        if ((vp.getRotate90Count() % 2) == 0) {
            aspectRatio = pixelSpacingRow / pixelSpacingCol;
            pixelSpacing = pixelSpacingCol;
        } else {
            aspectRatio = pixelSpacingCol / pixelSpacingRow;
            pixelSpacing = pixelSpacingRow;
        }


        Iterator<IAmObj> itr = amObjs.iterator();
        while (itr.hasNext()) {
            IAmObj amo = itr.next();
            amo.setZoomRate(vp.getZoomRate());
            amo.setPixelSpaceScale(pixelSpacing);
            amo.setAspectRatio(aspectRatio);
            amo.resetDest(vp, -1.);
        }
    }

    /***********************************************************************************
     * import / export
     *********************************************************************************/
    public synchronized boolean fromJson(JsonObject data) {

        // Fields are overwritten as each key is read, so input that has srn but lacks iin returns
        // false after srn has already changed.
        if (data == null)
            return false;

        if (!data.has("srn"))
            return false;
        srn = data.get("srn").getAsNumber().intValue();

        if (!data.has("iin"))
            return false;
        iin = data.get("iin").getAsNumber().intValue();

        if (!data.has("pln"))
            return false;
        // An unknown plane name only prints the exception and keeps the previous plane.
        try {
            pln = ViewportMpr.MPRPLANE.valueOf(data.get("pln").getAsString());
        }catch (Exception ex){ex.printStackTrace();}

        // The current items are left as they are in this case.
        if (!data.has("Measures")) {         //measure가 없이 srn, iin, pln만 있는 json
            return true;
        }

        JsonArray   jsoArray;           // list of am
        JsonObject  jsoObj, jsoAmObj;   // one am item

        // When Measures is present, every current item is removed first, so the loaded list
        // replaces it entirely.
        delAll();
        jsoArray = data.get("Measures").getAsJsonArray();
        for ( JsonElement jseObj : jsoArray ) {
            if ( jseObj != null && jseObj.isJsonObject() ) {
                jsoObj = jseObj.getAsJsonObject();

                if ( ! jsoObj.has("Shape") )
                    continue;
                // An unrecognised shape name stays NONE and is still handed to the factory; a null
                // result or a failed item import skips just that entry.
                AmGlobal.AM_SHAPE shape = AmGlobal.AM_SHAPE.NONE;
                try {
                    shape = AmGlobal.AM_SHAPE.valueOf( jsoObj.get("Shape").getAsString() );
                }catch (Exception ex){ex.printStackTrace();}

                if ( ! jsoObj.has("Data") )
                    continue;
                jsoAmObj    = jsoObj.get("Data").getAsJsonObject();

                IAmObj amo  = AmGlobal.createFactory(shape);
                if ( amo==null || !amo.fromJson(jsoAmObj) ) {
                    continue;
                }
                // Loaded items start deselected and are appended directly, so no duplicate check
                // or resetSorc happens here; the rescale below positions them.
                amo.deselect();
                amObjs.add(amo);
                if (attachedPane != null) {
                    amo.reattach(attachedPane);
                }
            }
        }

        if (vp != null) {
            resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
        }

        return true;
    }

    /**
     * Writes the same srn, iin and pln keys that fromJson requires.
     */
    public synchronized JsonObject toJson() {
        JsonObject object = new JsonObject();

        object.addProperty("srn",   getSrn());
        object.addProperty("iin",   getIin());
        object.addProperty("pln",   getPln().toString());

        JsonArray  jsoArray;            // list of am
        JsonObject jsoObj;              // one am item

        jsoArray    = new JsonArray();
        for ( IAmObj  amo : amObjs ) {
            jsoObj  = new JsonObject();
            AmGlobal.AM_SHAPE shape = amo.getShapeType();
            jsoObj.addProperty( "Shape", shape.toString() );
            jsoObj.add( "Data", amo.toJson() );
            jsoArray.add( jsoObj );
        }

        // With no items, Measures is omitted, so feeding this output back to fromJson returns true
        // without clearing any existing items.
        if ( ! jsoArray.isEmpty() )
            object.add("Measures", jsoArray);

        return object;
    }
}
