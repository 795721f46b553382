package uz.shift.colorpicker;

public final class R {

  public static final class id {
    public static final int horizontal=0x7f0e001d;
    public static final int vertical=0x7f0e001e;
  }
  public static final class attr {
    public static final int colors=0x7f01004d;
    public static final int orientation=0x7f01004c;
    public static final int selectedColorIndex=0x7f01004e;
  }
  public static final class styleable {
    public static final int[] LineColorPicker = {
      0x7f01004c, 0x7f01004d, 0x7f01004e };
    public static final int LineColorPicker_colors = 1;
    public static final int LineColorPicker_orientation = 0;
    public static final int LineColorPicker_selectedColorIndex = 2;
  }
}
