/*
 * Keeps one application-wide record of the current stage mode and of which action each mouse
 * button and the wheel perform for each set of held modifier keys. Each binding is a map from an
 * EnumSet of Modifier to a mode, held in a JavaFX ObjectProperty. The Modifier helpers turn a
 * MouseEvent or ScrollEvent into the key that the getters look up. setStageMode swaps in the left,
 * right and wheel maps stored on the chosen StageMode, and the invalidation listeners registered
 * in the private constructor pass each change to the single IModeChangeListener, if one is set.
 */
package elbelor.vm;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

/**
 * ELBELOR mouse event operation
 */
public class StageModeMgr {

  // :::::::::::::::::::::::::::::::::::::::::
  // Enum
  // :::::::::::::::::::::::::::::::::::::::::

  /**
   * Scroll wheel mode
   * 
   * <li>scroll : scroll the image</li> <li>zoom : zoom up/down</li>
   */
  public enum WheelMode {
    /** scroll the image */
    SCROLL,

    /** zoom up/down */
    ZOOM
  };

  /**
   * Stage mode
   * 
   * <li>sel : select the object</li> <li>ams : adjust magty mode</li>
   * <li>sga : segment a object mode</li> <li>sge : segment edit mode</li>
   */
  public enum StageMode {
    /** select the object */
    SEL(//
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT), // main mode
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN), // middle mode
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT, EnumSet.of(Modifier.SHIFT), MouseMode.PAN), // right
                                                                                                         // mode
        Map.of(EnumSet.noneOf(Modifier.class), WheelMode.SCROLL, EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM)), // wheel
                                                                                                               // mode

    /** adjust magty mode */
    AMS(//
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT), // main mode
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN), // middle mode
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT, EnumSet.of(Modifier.SHIFT), MouseMode.PAN), // right
                                                                                                         // mode
        Map.of(EnumSet.noneOf(Modifier.class), WheelMode.SCROLL, EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM)), // wheel
                                                                                                               // mode

    /** segment a object mode */
    SGA(//
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT), // main mode
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN), // middle mode
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT, EnumSet.of(Modifier.SHIFT), MouseMode.PAN), // right
                                                                                                         // mode
        Map.of(EnumSet.noneOf(Modifier.class), WheelMode.SCROLL, EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM)), // wheel
                                                                                                               // mode

    /** segment edit mode */
    SGE(//
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT), // main mode
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN), // middle mode
        Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT, EnumSet.of(Modifier.SHIFT), MouseMode.PAN), // right
                                                                                                         // mode
        Map.of(EnumSet.noneOf(Modifier.class), WheelMode.SCROLL, EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM)); // wheel
                                                                                                               // mode

    private StageMode(Map<EnumSet<Modifier>, MouseMode> lm, Map<EnumSet<Modifier>, MouseMode> mm,
        Map<EnumSet<Modifier>, MouseMode> rm, Map<EnumSet<Modifier>, WheelMode> wheel) {
      // Every constant supplies the same bindings: left DFT; middle PAN; right BRT, or PAN with
      // SHIFT; wheel SCROLL, or ZOOM with SHIFT. The keys are EnumSets, which compare by contents,
      // so a freshly built set with SHIFT finds the SHIFT entry.
      this.lbmode = lm;
      this.mbmode = mm;
      this.rbmode = rm;
      this.whlmode = wheel;
    }

    /**
     * These HashMap initializers run first and are then replaced by the maps passed to the
     * constructor.
     */
    Map<EnumSet<Modifier>, MouseMode> lbmode = new HashMap<>();
    Map<EnumSet<Modifier>, MouseMode> mbmode = new HashMap<>();
    Map<EnumSet<Modifier>, MouseMode> rbmode = new HashMap<>();
    Map<EnumSet<Modifier>, WheelMode> whlmode = new HashMap<>();
  }

  /**
   * Mouse mode
   * 
   * <li>dft : default</li> <li>zoom : zoom up and down</li> <li>pan : move
   * position</li> <li>brt : adjust magty</li> <li>mag : change view size</li>
   * <li>slp : adjust magty slope</li> <li>srl : scroll the view</li>
   */
  public enum MouseMode {
    /** default */
    DFT,

    /** zoom up and down */
    ZOOM,

    /** move position */
    PAN,

    /** adjust magty */
    BRT,

    /** change view size */
    MAG,

    /** adjust magty slope */
    SLP,

    /** scroll the view */
    SRL
  }

  /** for mouse and wheel modifier */
  public enum Modifier {
    SHIFT, CONTROL, META
  }

  /**
   * Interface to notify stage, mouse and wheel mode changes
   */
  public interface IModeChangeListener {
    /**
     * Each button and wheel callback gets the mode bound to the empty modifier set, not the whole
     * map.
     */
    public void onStageModeChanged(StageMode stageMode);

    public void onLeftMouseModeChanged(MouseMode mouseMode);

    public void onMiddleMouseModeChanged(MouseMode mouseMode);

    public void onRightMouseModeChanged(MouseMode mouseMode);

    public void onMouseWheelModeChanged(WheelMode wheelMode);
  }

  /** instance */
  private static final StageModeMgr instance = new StageModeMgr();

  /**
   * get instance
   */
  public static StageModeMgr getInstance() {
    // The instance is created eagerly when the class loads, and the constructor is private, so
    // every caller shares the same properties and listener.
    return instance;
  }

  // ::::::::::::::::::::::::::::::::::::::::
  // member
  // ::::::::::::::::::::::::::::::::::::::::
  ObjectProperty<StageMode> stageMode = new SimpleObjectProperty<StageMode>(StageMode.SEL);
  /**
   * The left, middle and right maps start with only an unmodified entry; the wheel map starts
   * equal to SEL's wheel bindings.
   */
  ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> leftMouseMode =
      new SimpleObjectProperty<Map<EnumSet<Modifier>, MouseMode>>(Map.of(EnumSet.noneOf(Modifier.class), MouseMode.DFT));
  ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> middleMouseMode =
      new SimpleObjectProperty<Map<EnumSet<Modifier>, MouseMode>>(Map.of(EnumSet.noneOf(Modifier.class), MouseMode.PAN));
  ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> rightMouseMode =
      new SimpleObjectProperty<Map<EnumSet<Modifier>, MouseMode>>(Map.of(EnumSet.noneOf(Modifier.class), MouseMode.BRT));
  ObjectProperty<Map<EnumSet<Modifier>, WheelMode>> wheelMode =
      new SimpleObjectProperty<Map<EnumSet<Modifier>, WheelMode>>(
          Map.of(EnumSet.noneOf(Modifier.class), WheelMode.SCROLL, EnumSet.of(Modifier.SHIFT), WheelMode.ZOOM));

  /**
   * Only one listener is kept; setListener replaces any earlier one.
   */
  private IModeChangeListener lsnr = null;

  public StageMode getStageMode() {
    return stageMode.get();
  }

  public void setStageMode(StageMode stageMode) {
    if (getStageMode() != stageMode) {
      // The current stage mode is passed to set only when it differs.
      this.stageMode.set(stageMode);
    }
    // The left, right and wheel maps are applied on every call, even when the stage mode is
    // unchanged; the middle map is not touched here.
    this.setLeftMouseMode(stageMode.lbmode);
    this.setRightMouseMode(stageMode.rbmode);
    this.setWheelMode(stageMode.whlmode);
  }

  public MouseMode getLeftMouseMode(EnumSet<Modifier> modifier) {
    // The lookup tries the exact modifier set first, then the unmodified entry, then a fixed
    // default; for example, SHIFT and CONTROL together are not a key in SEL's maps, so the
    // unmodified DFT is returned.
    if (leftMouseMode.get().containsKey(modifier)) {
      return leftMouseMode.get().get(modifier);
    } else if (leftMouseMode.get().containsKey(EnumSet.noneOf(Modifier.class))) {
      return leftMouseMode.get().get(EnumSet.noneOf(Modifier.class));
    } else {
      return MouseMode.DFT;
    }
  }

  public void setLeftMouseMode(MouseMode leftMouseMode) {
    if (leftMouseMode == null) return;
    // The map built here has a single key, so any modifier bindings such as SHIFT to PAN are
    // dropped until a map is set again.
    Map<EnumSet<Modifier>, MouseMode> m = Map.of(EnumSet.noneOf(Modifier.class), leftMouseMode);
    setLeftMouseMode(m);
  }

  public void setLeftMouseMode(Map<EnumSet<Modifier>, MouseMode> leftMouseMode) {
    if (this.leftMouseMode != leftMouseMode) {
      // ObjectProperty.set ignores the identical map instance, so listeners fire only when a
      // different map object is stored.
      this.leftMouseMode.set(leftMouseMode);
    }
  }

  public MouseMode getMiddleMouseMode(EnumSet<Modifier> modifier) {
    if (middleMouseMode.get().containsKey(modifier)) {
      return middleMouseMode.get().get(modifier);
    } else if (middleMouseMode.get().containsKey(EnumSet.noneOf(Modifier.class))) {
      return middleMouseMode.get().get(EnumSet.noneOf(Modifier.class));
    } else {
      return MouseMode.DFT;
    }
  }

  public void setMiddleMouseMode(MouseMode middleMouseMode) {
    if (middleMouseMode == null) return;
    Map<EnumSet<Modifier>, MouseMode> m = Map.of(EnumSet.noneOf(Modifier.class), middleMouseMode);
    setMiddleMouseMode(m);
  }

  public void setMiddleMouseMode(Map<EnumSet<Modifier>, MouseMode> middleMouseMode) {
    if (this.middleMouseMode != middleMouseMode) {
      this.middleMouseMode.set(middleMouseMode);
    }
  }

  public MouseMode getRightMouseMode(EnumSet<Modifier> modifier) {
    if (rightMouseMode.get().containsKey(modifier)) {
      return rightMouseMode.get().get(modifier);
    } else if (rightMouseMode.get().containsKey(EnumSet.noneOf(Modifier.class))) {
      return rightMouseMode.get().get(EnumSet.noneOf(Modifier.class));
    } else {
      // The right button falls back to BRT, unlike the left and middle buttons, which fall back to
      // DFT.
      return MouseMode.BRT;
    }
  }

  public void setRightMouseMode(MouseMode rightMouseMode) {
    if (rightMouseMode == null) return;
    Map<EnumSet<Modifier>, MouseMode> m = Map.of(EnumSet.noneOf(Modifier.class), rightMouseMode);
    setRightMouseMode(m);
  }

  public void setRightMouseMode(Map<EnumSet<Modifier>, MouseMode> rightMouseMode) {
    if (this.rightMouseMode != rightMouseMode) {
      this.rightMouseMode.set(rightMouseMode);
    }
  }

  public WheelMode getWheelMode(EnumSet<Modifier> modifier) {
    if (wheelMode.get().containsKey(modifier)) {
      return wheelMode.get().get(modifier);
    } else if (wheelMode.get().containsKey(EnumSet.noneOf(Modifier.class))) {
      return wheelMode.get().get(EnumSet.noneOf(Modifier.class));
    } else {
      // With no matching or unmodified entry, the wheel scrolls.
      return WheelMode.SCROLL;
    }
  }

  public void setWheelMode(Map<EnumSet<Modifier>, WheelMode> wheelMode) {
    if (this.wheelMode != wheelMode) {
      this.wheelMode.set(wheelMode);
    }
  }

  @Override
  public String toString() {
    StringJoiner sj = new StringJoiner(", ");
    // The mouse and wheel parts use the property's own toString, which wraps the map in the
    // property's description.
    sj.add(new StringBuilder("Stage : ").append(getStageMode().toString()).toString());
    sj.add(new StringBuilder("Left Mouse : ").append(leftMouseMode.toString()).toString());
    sj.add(new StringBuilder("Middle Mouse : ").append(middleMouseMode.toString()).toString());
    sj.add(new StringBuilder("Right Mouse : ").append(rightMouseMode.toString()).toString());
    sj.add(new StringBuilder("Mouse Wheel : ").append(wheelMode.toString()).toString());
    return sj.toString();
  }

  public void setListener(IModeChangeListener lsnr) {
    this.lsnr = lsnr;
  }

  /**
   * Registers one invalidation listener per property; each listener calls get() on the property,
   * which returns the new value to the listener.
   */
  private StageModeMgr() {
    // stage mode listener
    stageMode.addListener(m -> {
      // The lambda receives the property as a plain Observable, so it is cast back to the property
      // to read the new value.
      ObjectProperty<StageMode> sm = (ObjectProperty<StageMode>) m;
      if (sm != null && lsnr != null) lsnr.onStageModeChanged(sm.get());
    });

    // left mouse mode listener
    leftMouseMode.addListener(m -> {
      ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> mm = (ObjectProperty<Map<EnumSet<Modifier>, MouseMode>>) m;
      // The listener reports only the unmodified entry, so the callback receives null if the new
      // map has no empty-set key.
      if (mm != null && lsnr != null) lsnr.onLeftMouseModeChanged(mm.get().get(EnumSet.noneOf(Modifier.class)));
    });

    // middle mouse mode listener
    middleMouseMode.addListener(m -> {
      ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> mm = (ObjectProperty<Map<EnumSet<Modifier>, MouseMode>>) m;
      if (mm != null && lsnr != null) lsnr.onMiddleMouseModeChanged(mm.get().get(EnumSet.noneOf(Modifier.class)));
    });

    // right mouse mode listener
    rightMouseMode.addListener(m -> {
      ObjectProperty<Map<EnumSet<Modifier>, MouseMode>> mm = (ObjectProperty<Map<EnumSet<Modifier>, MouseMode>>) m;
      if (mm != null && lsnr != null) lsnr.onRightMouseModeChanged(mm.get().get(EnumSet.noneOf(Modifier.class)));
    });

    // wheel mode listener
    wheelMode.addListener(m -> {
      ObjectProperty<Map<EnumSet<Modifier>, WheelMode>> wm = (ObjectProperty<Map<EnumSet<Modifier>, WheelMode>>) m;
      if (wm != null && lsnr != null) lsnr.onMouseWheelModeChanged(wm.get().get(EnumSet.noneOf(Modifier.class)));
    });
  }

  public boolean IsLeftMouseDefault(StageMode stage) {
    // True only when the given stage is the current one and the left button's unmodified mode is
    // DFT.
    if (stage == getStageMode() && getLeftMouseMode(EnumSet.noneOf(Modifier.class)) == MouseMode.DFT) {
      return true;
    }
    return false;
  }

  public static EnumSet<Modifier> Modifier(ScrollEvent e) {
    // Builds a lookup key from the keys held during the event; for example, SHIFT alone gives the
    // set with SHIFT, which selects ZOOM in the wheel maps.
    EnumSet<Modifier> modifier = EnumSet.noneOf(Modifier.class);
    if (e.isShiftDown()) modifier.add(Modifier.SHIFT);
    if (e.isControlDown()) modifier.add(Modifier.CONTROL);
    if (e.isMetaDown()) modifier.add(Modifier.META);
    return modifier;
  }

  public static EnumSet<Modifier> Modifier(MouseEvent e) {
    EnumSet<Modifier> modifier = EnumSet.noneOf(Modifier.class);
    if (e.isShiftDown()) modifier.add(Modifier.SHIFT);
    if (e.isControlDown()) modifier.add(Modifier.CONTROL);
    if (e.isMetaDown()) modifier.add(Modifier.META);
    return modifier;
  }
}
