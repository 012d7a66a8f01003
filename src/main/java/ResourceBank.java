/*
 * Loads resources packed into bank files. The bits of an id from 10 up name the bank, which is
 * read from /RP<n>, with an optional prefix, into one shared data array. The low ten bits pick an
 * entry whose offset is the sum of the sizes of earlier entries. Entries come back as byte copies,
 * streams, PNG images with an optional palette swapped in, or sprite frame tables. Only one bank
 * is held at a time, so each lookup calls selectBank first, and loading another bank replaces
 * data.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceBank
{
  /**
   * -1 means no index is loaded; ids in bank 0 never trigger a load and use whatever bank is
   * current.
   */
  public static int currentBank = -1;
  public static int[] entrySizes;
  public static byte[] data;
  public static byte[] entryFlags;
  private static boolean[] bitFlags;
  private static String prefix;
  /**
   * Set by findPalette and read by swapRegion: the offset of the PLTE data from the start of the
   * entry.
   */
  private static int paletteOffset;
  private static ResourceBank instance;
  
  private static ResourceBank getInstance()
  {
    if (instance == null) {
      instance = new ResourceBank();
    }
    return instance;
  }
  
  private ResourceBank() {}
  
  public static Sprite[] loadSprites(int id)
  {
    return loadSprites(id, null);
  }
  
  public static Sprite[] loadSprites(int id, byte[] palette)
  {
    try
    {
      DataInputStream in = openEntry(id);
      int imageId = in.readChar();
      in.readByte();
      // frameBytes gets the short length minus the 4 bytes of the flags and count fields read
      // next; the frame count is the low 12 bits of rawCount.
      byte[] frameBytes = new byte[in.readShort() - 4];
      int flags = in.readChar();
      int rawCount = in.readChar();
      in.readFully(frameBytes);
      if (bitFlags == null) {
        bitFlags = new boolean[17];
      }
      int frameCount = rawCount & 0xFFF;
      for (int i = 0; i < 16; i++) {
        // bitFlags[i] is true when bit i of flags is clear.
        bitFlags[i] = ((flags >> i & 0x1) == 0);
      }
      int bitPos = 5;
      int bits = 0;
      int[] bitFormats = new int[10];
      // The ten fields come in groups of 2, 4 and 4. A group is present when its bit 0 to 2 is
      // clear, and each present field takes the next flag from bit 5 on to choose 1 or 2 bytes;
      // absent fields read as 0.
      for (int c = 0; c < 3; c++) {
        for (int i = 0; i < (c == 0 ? 2 : 4); i++) {
          bitFormats[(bits++)] = (bitFlags[c] ? bitFlags[(bitPos++)] ? 2 : 1 : 0);
        }
      }
      Image image = loadImage(imageId, palette);
      Sprite[] sprites = new Sprite[frameCount];
      short[] data = new short[10];
      for (int s = 0; s < frameCount; s++)
      {
        sprites[s] = new Sprite(image);
        int pos = 0;
        for (int i = 0; i < data.length; i++)
        {
          int value = 0;
          int bf = bitFormats[i] - 1;
          if (bf >= 0)
          {
            // Values are stored one field at a time across all frames: with 3 frames and 2-byte
            // fields, frame 1 reads at pos + 2, then pos moves to pos + 6, past the whole column.
            int p = pos + (s << bf);
            if (bf == 0)
            {
              value = frameBytes[p];
              // One-byte fields 0, 1, 6 and 7 keep their sign; the rest are read unsigned.
              if ((i > 1) && (i != 6) && (i != 7)) {
                value &= 255;
              }
            }
            else
            {
              value = (frameBytes[p] & 0xFF) << 8 | frameBytes[(p + 1)] & 0xFF;
            }
            pos = p + (frameCount - s << bf);
          }
          data[i] = ((short)value);
        }
        sprites[s].setData(data);
      }
      return sprites;
    }
    catch (Exception e) {}
    // Any read failure yields null instead of an exception.
    return null;
  }
  
  public static Image createImage(byte[] imageData, int offset, int length)
  {
    return Image.createImage(imageData, offset, length);
  }
  
  /**
   * When palette is given, its bytes are swapped into the PNG right after the PLTE chunk header
   * before decoding and swapped back afterwards. The bank data is unchanged once this returns, and
   * palette is left holding its own bytes again.
   */
  public static Image loadImage(int id, byte[] palette)
  {
    Image im = null;
    
    selectBank(id);
    // The bank bits are dropped only after selectBank has used them.
    id &= 0x3FF;
    int offs = offsetOf(id);
    swapRegion(data, offs, palette);
    im = createImage(data, offs, entrySizes[id]);
    swapRegion(data, offs, palette);
    
    return im;
  }
  
  private static void swapRegion(byte[] src, int srcOffs, byte[] dst)
  {
    if (dst != null)
    {
      DataInputStream stream = wrapStream(src, srcOffs, src.length - srcOffs);
      try
      {
        findPalette(stream);
        int dstPos = 0;
        // Swaps dst.length bytes starting at the PLTE data, so a second identical call restores
        // both arrays.
        for (int srcPos = srcOffs + paletteOffset; dstPos < dst.length; srcPos++)
        {
          byte swapped = src[srcPos];
          src[srcPos] = dst[dstPos];
          dst[(dstPos++)] = swapped;
        }
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Walks PNG chunks after the 8-byte signature and leaves paletteOffset at the start of the PLTE
   * data. It returns the PLTE length, or -1 when IEND comes first.
   */
  private static int findPalette(DataInputStream in)
    throws IOException
  {
    // paletteOffset counts from the start of the entry: with a 13-byte IHDR it is 8 + 8 + 17 = 33
    // after skipping IHDR, and 41 at the PLTE data.
    in.skip(8L);
    paletteOffset = 8;
    for (;;)
    {
      int len = in.readInt();
      int fcc = in.readInt();
      paletteOffset += 8;
      // "PLTE" chunk
      if (1347179589 == fcc) {
        return len;
      }
      // "IEND" chunk
      if (1229278788 == fcc) {
        break;
      }
      in.skip(len + 4);
      paletteOffset += (len + 4);
    }
    return -1;
  }
  
  public static byte[] loadBytes(int id)
  {
    selectBank(id);
    id &= 0x3FF;
    int offs = offsetOf(id);
    // Returns a copy, so callers may change it without touching the bank.
    byte[] out = new byte[entrySizes[id]];
    System.arraycopy(data, offs, out, 0, out.length);
    return out;
  }
  
  public static DataInputStream openEntry(int id)
  {
    selectBank(id);
    id &= 0x3FF;
    // The stream covers only this entry's bytes.
    return wrapStream(data, offsetOf(id), entrySizes[id]);
  }
  
  private static int offsetOf(int id)
  {
    // Sums the sizes of all earlier entries, so sizes 100 and 50 put entry 2 at offset 150.
    int offs = 0;
    while (--id >= 0)
    {
      offs += entrySizes[id];
    }
    return offs;
  }
  
  public static void selectBank(int id)
  {
    // For example, 12290 >> 10 is bank 12, and 12290 & 0x3FF gives entry 2.
    int bankNo = id >> 10;
    if ((bankNo == 0) || (bankNo == currentBank)) {
      return;
    }
    // The old index is dropped before loading; any exception is swallowed, and currentBank is set
    // to bankNo regardless.
    readIndex(null);
    if (bankNo > 0) {
      try
      {
        String path;
        if (prefix == null) {
          path = new StringBuffer("/RP").append(bankNo).toString();
        } else {
          path = new StringBuffer("/").append(prefix).append("RP").append(bankNo).toString();
        }
        DataInputStream in = new DataInputStream(getInstance().getClass().getResourceAsStream(path));
        
        readIndex(in);
        in.close();
      }
      catch (Exception e) {}
    }
    currentBank = bankNo;
  }
  
  public static boolean readIndex(DataInputStream in)
  {
    entrySizes = null;
    entryFlags = null;
    data = null;
    if (in == null)
    {
      currentBank = -1;
      return false;
    }
    currentBank = 0;
    try
    {
      // The low bit of the first byte picks 2- or 4-byte big-endian entry sizes. After it come a
      // char count, the sizes, one flag byte per entry, and an int-prefixed data block.
      int bitSize = 1 + (in.read() & 0x1);
      int count = in.readChar();
      byte[] index = new byte[count * bitSize << 1];
      in.readFully(index);
      
      entrySizes = new int[count];
      int p = 0;
      for (int i = 0; i < count; i++)
      {
        for (int b = (bitSize << 1) - 1; b >= 0; b--) {
          entrySizes[i] |= (0xFF & index[(p++)]) << (b << 3);
        }
      }
      entryFlags = new byte[count];
      in.readFully(entryFlags);
      data = new byte[in.readInt()];
      in.readFully(data);
      return true;
    }
    catch (Exception e) {}
    return false;
  }
  
  public static DataInputStream wrapStream(byte[] data, int offset, int length)
  {
    return new DataInputStream(new ByteArrayInputStream(data, offset, length));
  }
  
}
