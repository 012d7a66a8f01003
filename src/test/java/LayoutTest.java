/*
 * Sets several screen sizes through Layout.setScreenSize and checks the layout values it derives
 * from each, starting with portrait sizes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LayoutTest
{
  @Test
  public void portraitScreens()
  {
    Layout.setScreenSize(176, 208);
    assertEquals(-12, Layout.clipY);
    assertEquals(104, Layout.halfHeight);
    assertEquals(79, Layout.headerHeight);
    assertEquals(176, Layout.viewWidth);
    Layout.setScreenSize(240, 300);
    assertEquals(-20, Layout.clipY);
    Layout.setScreenSize(128, 150);
    assertEquals(-10, Layout.clipY);
    assertEquals(58, Layout.headerHeight);
    assertEquals(-4, Layout.yOffset);
  }
  
  @Test
  public void landscapeWiderThan320()
  {
    // At 400 pixels wide the view stays 320 wide, with viewX 40 = (400 - 320) / 2 and centerX at
    // 200, half the screen.
    Layout.setScreenSize(400, 240);
    assertEquals(320, Layout.viewWidth);
    assertEquals(40, Layout.viewX);
    assertEquals(0, Layout.clipY);
    assertEquals(200, Layout.centerX);
  }
  
}
