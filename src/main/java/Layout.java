/**
 * Keeps screen geometry in static fields shared by the rest of the program. setScreenSize derives
 * all of them from the display width and height, so every value except the preset ones stays zero
 * until it runs. It must be called again whenever the size changes.
 */
public class Layout
{
  public static int yOffset;
  public static int headerHeight;
  public static int fontSize;
  public static byte[] keyMap = {
    8, 21, 1, 
    18, 6, 24, 2, 
    20, 5, 22, 27, 
    29, 15, 4, 16, 
    17, 19, 23, 25, 
    26, 10 };
  public static byte alignment = 0;
  public static int centerX;
  public static int bottomY;
  public static int clipY;
  public static int screenWidth;
  public static int screenHeight;
  public static int halfWidth;
  public static int halfHeight;
  public static int halfY;
  public static int listHeight;
  public static int halfListHeight;
  public static int viewWidth;
  public static int viewX;
  public static int scrollX = 0;
  public static int referenceWidth = 320;
  public static int y;
  
  public static void setScreenSize(int width, int height)
  {
    screenWidth = width;
    halfWidth = (screenWidth >> 1);
    screenHeight = height;
    halfHeight = (screenHeight >> 1);
    listHeight = height;
    y = height;
    halfListHeight = (listHeight >> 1);
    halfY = (height >> 1);
    // Wider screens get a 320-pixel view centred horizontally, so a width of 360 gives viewWidth
    // 320 and viewX 20.
    if (width > referenceWidth)
    {
      viewWidth = referenceWidth;
      viewX = (width - referenceWidth >> 1);
    }
    else
    {
      viewWidth = screenWidth;
      viewX = 0;
    }
    // Screens shorter than 180 pixels get the smaller offset, header and font values.
    yOffset = screenHeight < 180 ? -4 : 0;
    headerHeight = screenHeight < 180 ? 58 : 79;
    fontSize = screenHeight < 180 ? 5 : 6;
    centerX = (screenWidth >> 1);
    bottomY = (height - (height >> 2) - (height >> 4) - 14);
    // On portrait screens, clipY picks a 320, 220 or 160 reference height by width, so 176x208
    // gives -(220 - 208) = -12; landscape or narrower screens get 0.
    clipY = (screenWidth >= 220) && (screenWidth < screenHeight) ? -(320 - screenHeight) : (screenWidth >= 170) && (screenWidth < screenHeight) ? -(220 - screenHeight) : (screenWidth >= 128) && (screenWidth < screenHeight) ? -(160 - screenHeight) : 0;
  }
  
}
