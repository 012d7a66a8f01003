import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceBankTest
{
  static byte[] png;
  
  @BeforeClass
  public static void host() throws Exception
  {
    // Images need the host's device.
    Phone.start();
    // Bank 1, entry 0 (1 << 10), a PNG used as the sprite image.
    png = ResourceBank.loadBytes(1024);
  }
  
  /**
   * A bank as readIndex reads it, with 4-byte sizes when wide.
   */
  static DataInputStream bank(boolean wide, byte[]... entries) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Flag byte: 1 for 4-byte sizes, 0 for 2-byte sizes.
    out.write(wide ? 1 : 0);
    // Entry count as an unsigned 16-bit value.
    out.writeChar(entries.length);
    int total = 0;
    for (int i = 0; i < entries.length; i++)
    {
      if (wide) {
        out.writeInt(entries[i].length);
      } else {
        out.writeShort(entries[i].length);
      }
      total += entries[i].length;
    }
    // One zero byte per entry, then the total size of the data.
    out.write(new byte[entries.length]);
    out.writeInt(total);
    for (int i = 0; i < entries.length; i++) {
      out.write(entries[i]);
    }
    return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }
  
  @Test
  public void indexSizesAndAbsentBank() throws Exception
  {
    // 70000 is over 65535, so only a wide bank can give its size.
    byte[] big = new byte[70000];
    big[69999] = 9;
    assertTrue(ResourceBank.readIndex(bank(false, new byte[] {1, 2, 3 }, new byte[] {4, 5 })));
    assertArrayEquals(new int[] {3, 2 }, ResourceBank.entrySizes);
    assertArrayEquals(new byte[] {4, 5 }, ResourceBank.loadBytes(1));
    assertTrue(ResourceBank.readIndex(bank(true, new byte[] {1 }, big)));
    assertEquals(70000, ResourceBank.entrySizes[1]);
    assertEquals(9, ResourceBank.loadBytes(1)[69999]);
    // There is no bank 99, so no data is loaded.
    ResourceBank.selectBank(99 << 10);
    assertEquals(99, ResourceBank.currentBank);
    assertNull(ResourceBank.data);
    // Row 0 of the menu table, "Play", leads to row 8.
    assertEquals(8, ResourceBank.loadBytes(12290)[2]);
  }
  
  @Test
  public void framesAreReadColumnWise() throws Exception
  {
    // Two frames; fields 0 and 5 take one byte, the others two (flag bits 5 and 10).
    byte[] table = {
      1, 2, 0, 3, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      (byte)200, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeChar(0);
    out.write(0);
    // The table plus the two chars that follow: 36 + 4 bytes.
    out.writeShort(table.length + 4);
    // 1056 = 1024 + 32, flag bits 10 and 5.
    out.writeChar(1056);
    out.writeChar(2);
    // Column-wise: 2 + 4 * 4 + 2 + 4 * 4 = 36 bytes, both frames' field 0 first.
    out.write(table);
    ResourceBank.readIndex(bank(false, png, bytes.toByteArray()));
    Sprite[] frames = ResourceBank.loadSprites(1);
    assertEquals(2, frames.length);
    // Field 5, the height, is read unsigned.
    assertEquals(200, frames[0].frameHeight);
    assertEquals(7, frames[1].frameHeight);
  }
  
  @Test
  public void paletteSwapLeavesBothArraysAsTheyWere() throws Exception
  {
    // The PLTE chunk's data starts at 41, after the signature, IHDR and its own header; its CRC
    // is made for the palette that is swapped in, which the host's decoder checks.
    byte[] swapped = (byte[])png.clone();
    swapped[41] = 1;
    swapped[42] = 2;
    swapped[43] = 3;
    CRC32 crc = new CRC32();
    // The CRC covers the chunk type at 37 to 40 and the 9 palette bytes at 41 to 49.
    crc.update(swapped, 37, 4 + 9);
    byte[] withCrc = (byte[])png.clone();
    for (int i = 0; i < 4; i++) {
      // The CRC goes at 50 to 53, most significant byte first.
      withCrc[(50 + i)] = ((byte)(int)(crc.getValue() >> 24 - 8 * i));
    }
    ResourceBank.readIndex(bank(false, withCrc));
    // A copy, to show that loadImage leaves the bank data unchanged.
    byte[] data = (byte[])ResourceBank.data.clone();
    byte[] palette = {1, 2, 3 };
    Image image = ResourceBank.loadImage(0, palette);
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
    // The first pixel takes the swapped-in colour.
    assertEquals(0x010203, rgb[0] & 0xFFFFFF);
    assertArrayEquals(data, ResourceBank.data);
    assertArrayEquals(new byte[] {1, 2, 3 }, palette);
  }
  
}
