import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * All state is static and none of these methods is synchronized, so every caller shares one set of
 * buffers, fonts and player.
 */
public final class GameScreen extends GameCanvas
    implements Runnable, CommandListener
{

    private static int intValues[];
    private static int intValue;
    // true when the current image is RGBA (4 bytes per pixel) instead of palette-indexed
    private static boolean finished;
    private static byte chunkTypeHeader[] = "IHDR".getBytes();
    private static byte chunkTypePalette[] = "PLTE".getBytes();
    private static byte chunkTypeTransparency[] = "tRNS".getBytes();
    private static byte iendTag[] = "IEND".getBytes();
    private static byte idatChunk[] = "IDAT".getBytes();
    private static short palettes[][];
    private static boolean groupsLoaded = false;
    /**
     * Scratch payload for one chunk; writePngData caps each stored block so it and its 5 header
     * bytes fit in 4096.
     */
    private static byte readBuffer[] = new byte[4096];
    /**
     * The PNG is built here from index 0, and decodeImage reads it from there, so raw pixels are
     * parked at the tail.
     */
    private static byte backBuffer[] = new byte[122211];
    private static int screenState;
    // true when width and height are swapped by a rotating transform
    private static boolean transposed;
    private static int fontHeight;
    private static int selectedIndex;
    /**
     * Untouched copy of the current sheet's pixels; every transformed variant is rebuilt from it.
     */
    private static byte backBuffer2[] = new byte[122211];
    private static int bufferOffset;
    private static Image frameImages[] = new Image[1233];
    private static int frameDelays[];
    private static int frameCount2;
    private static int frameCount3;
    private static int frameCount4;
    private static int curLevel = 0;
    private static int phase = 0;
    private static int turnCount = 0;
    private static int difficulty = 1;
    private static boolean heldKeys[];
    private static int lives;
    private static byte soundData[][];
    private static PlayerListener playerListener = new MusicListener();
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static boolean paused2 = false;

    private static Font font = Font.getFont(64, 1, 16);
    private static Font bodyFont = Font.getFont(64, 1, 16);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font tinyFont = Font.getFont(0, 0, 8);
    private static int hoveredIndex = -1;
    private static int selectedIndex2 = -1;
    private static Graphics graphics = null;
    private static int clipX2;
    private static int clipY3;
    private static int clipWidth2;
    private static int clipHeight;
    private static int cursorCol2;
    private static int elapsedTime2;
    private static byte saveData[];
    private static byte auxBytes[];
    private static short shortTable[];
    private static int intTable[];
    private static DataInputStream dataStream;
    private static Graphics graphics2;

  // Builds an uncompressed PNG (stored deflate blocks) from the raw pixels at start;
  // returns the position after the consumed pixels.
  private static int writePngData(int start)
  {
    frameCount2 = 0;
    // The fixed 8-byte PNG file signature.
    byte pngSignature[] = {
      -119, 80, 78, 71, 13, 10, 26, 10
    };
    writeSignature(pngSignature, 8);
    int width = transposed ? selectedIndex : fontHeight;
    int height = transposed ? fontHeight : selectedIndex;
    int paletteIndex = screenState;
    writeInt(0, width);
    writeInt(4, height);
    // IHDR: bit depth 8, colour type 6 (RGBA) for palette index 255, otherwise 3 (indexed);
    // compression, filter and interlace all 0.
    readBuffer[8] = 8;
    if((finished = paletteIndex == 255))
      readBuffer[9] = 6;
    else
      readBuffer[9] = 3;
    readBuffer[10] = 0;
    readBuffer[11] = 0;
    readBuffer[12] = 0;
    writeChunk(chunkTypeHeader, 13);
    if(paletteIndex != 255)
    {
      // Starts at 1 because loadSpriteGroup never reads entry 0 of a palette.
      for(int i = 1; i < palettes[paletteIndex].length; i++)
      {
        int color = palettes[paletteIndex][i];
        // Expands 5- and 6-bit fields to 8 bits by repeating the top bits, e.g. 31 -> 248+7 = 255
        // and 63 -> 252+15 = 255.
        int b = color >> 11 & 0x1f;
        readBuffer[i * 3] = (byte)((b << 3) + (b >> 2));
        int g = color >> 5 & 0x3f;
        readBuffer[i * 3 + 1] = (byte)((g << 2) + (g >> 4));
        int r = color & 0x1f;
        readBuffer[i * 3 + 2] = (byte)((r << 3) + (r >> 2));
      }

      writeChunk(chunkTypePalette, (palettes[paletteIndex].length * 3) + 3);
      // A one-byte tRNS gives an alpha only to palette index 0; under PNG rules every later entry
      // stays opaque.
      writeChunk(chunkTypeTransparency, 1);
    }
    // Offset of the pixels from bufferOffset; the copyTile methods read backBuffer2 from here.
    frameCount4 = start - bufferOffset;
    // zlib header 0x78 0xDA; 0x78DA = 30938 = 31 * 998, which meets zlib's multiple-of-31 check.
    readBuffer[0] = 120;
    readBuffer[1] = -38;
    writeChunk(idatChunk, 2);
    // Adler-32 checksum of the uncompressed data
    int adler32a = 1;
    int adler32b = 0;
    // Each row is preceded by one filter-type byte, e.g. 16x8 gives 17*8 = 136 units. For RGBA a
    // unit is a whole pixel, not a byte.
    int remaining = (width + 1) * height;
    int counter = 0;
    int b = remaining;
    do
    {
      int blockSize = b;
      if(paletteIndex == 255)
      {
        // An RGBA pixel emits 4 bytes, so 1015 units give at most 4060 bytes; indexed units are 1
        // byte, so 4087 + 5 = 4092.
        if(blockSize > 1015)
          blockSize = 1015;
      } else
      if(blockSize > 4087)
        blockSize = 4087;
      b -= blockSize;
      if(paletteIndex == 255)
      {
        int pos = 0;
        for(int i = 0; i < blockSize;)
        {
          int color = 0;
          // Position 0 of each row is the filter byte: it is written as 0 (None) and consumes no
          // source pixel.
          if(counter % (width + 1) != 0)
          {
            int r = backBuffer[start++];
            int g = backBuffer[start++];
            int _b = backBuffer[start++];
            int a = backBuffer[start++];
            if(a < 0)
              a += 256;
            if(_b < 0)
              _b += 256;
            if(g < 0)
              g += 256;
            if(r < 0)
              r += 256;
            // The first and third source bytes swap places in the output; the second and fourth
            // keep theirs.
            readBuffer[pos + 5] = (byte)_b;
            adler32a += _b;
            adler32b += adler32a;
            // Reducing after every byte keeps both sums far from int overflow.
            adler32a %= 65521;
            adler32b %= 65521;
            pos++;
            readBuffer[pos + 5] = (byte)g;
            adler32a += g;
            adler32b += adler32a;
            adler32a %= 65521;
            adler32b %= 65521;
            pos++;
            readBuffer[pos + 5] = (byte)r;
            adler32a += r;
            adler32b += adler32a;
            adler32a %= 65521;
            adler32b %= 65521;
            pos++;
            color = a;
          }
          counter++;
          readBuffer[pos + 5] = (byte)color;
          if(color < 0)
            color += 256;
          adler32a += color;
          adler32b += adler32a;
          adler32a %= 65521;
          adler32b %= 65521;
          i++;
          pos++;
        }

        // For RGBA the stored block length is the bytes written, not the units counted.
        blockSize = pos;
      } else
      {
        for(int i = 0; i < blockSize; i++)
        {
          int color = 0;
          if(counter % (width + 1) != 0)
            color = backBuffer[start++];
          counter++;
          readBuffer[i + 5] = (byte)color;
          if(color < 0)
            color += 256;
          adler32a += color;
          adler32b += adler32a;
          adler32a %= 65521;
          adler32b %= 65521;
        }

      }
      // BFINAL is set only on the last block; BTYPE 00 means stored, uncompressed.
      if(b == 0)
        readBuffer[0] = 1;
      else
        readBuffer[0] = 0;
      // LEN little-endian, then NLEN as its complement, e.g. 4087 = 0x0FF7 gives F7 0F 08 F0.
      readBuffer[1] = (byte)blockSize;
      readBuffer[2] = (byte)(blockSize >>> 8);
      readBuffer[3] = (byte)(65535 - blockSize);
      readBuffer[4] = (byte)(65535 - blockSize >>> 8);
      writeChunk(idatChunk, blockSize + 5);
    } while(b > 0);
    // Adler-32 trailer: the b sum in the high 16 bits, a in the low.
    writeInt(0, (adler32b << 16) + adler32a);
    writeChunk(idatChunk, 4);
    writeChunk(iendTag, 0);
    // Total PNG length, which decodeImage uses.
    frameCount3 = frameCount2;
    return start;
  }

  private static Image decodeImage(byte data[], int offset, int len)
  {
    Image result = null;
    result = Image.createImage(data, 0, len);
    return result;
  }

  /**
   * Mirrors the backBuffer2 pixels into backBuffer without swapping width (fontHeight) and height
   * (selectedIndex).
   */
  private static void copyTileMirrored(boolean flipX, boolean flipY)
  {
    transposed = false;
    int overlapOffsetWidth = 1;
    int overlapOffsetHeight = 0;
    int oWritePos = bufferOffset + frameCount4;
    int read_pos = frameCount4;
    if(flipX)
    {
      overlapOffsetWidth = -1;
      if(finished)
        oWritePos += (fontHeight - 1) << 2;
      else
        oWritePos += fontHeight - 1;
      if(!flipY)
        overlapOffsetHeight = fontHeight << 1;
    }
    if(flipY)
    {
      if(finished)
        oWritePos += fontHeight * (selectedIndex - 1) << 2;
      else
        oWritePos += fontHeight * (selectedIndex - 1);
      if(!flipX)
        overlapOffsetHeight = -fontHeight << 1;
    }
    for(int y = 0; y < selectedIndex; y++)
    {
      for(int x = 0; x < fontHeight; x++)
      {
        backBuffer[oWritePos] = backBuffer2[read_pos];
        if(finished)
        {
          backBuffer[oWritePos + 1] = backBuffer2[read_pos + 1];
          backBuffer[oWritePos + 2] = backBuffer2[read_pos + 2];
          backBuffer[oWritePos + 3] = backBuffer2[read_pos + 3];
          oWritePos += overlapOffsetWidth << 2;
          read_pos += 4;
        } else
        {
          oWritePos += overlapOffsetWidth;
          read_pos++;
        }
      }

      if(finished)
        oWritePos += overlapOffsetHeight << 2;
      else
        oWritePos += overlapOffsetHeight;
    }

  }

  /**
   * Transposes backBuffer2 into backBuffer, so output width is the source height; every source row
   * becomes one output column.
   */
  private static void copyTileRotated(boolean flipX, boolean flipY)
  {
    transposed = true;
    // Default: stepping one output width per pixel goes down a column; after a row, minus the
    // whole image plus 1 gives the next column's top.
    int overlapOffsetWidth = selectedIndex;
    int overlapOffsetHeight = -fontHeight * selectedIndex + 1;
    int write_pos = bufferOffset + frameCount4;
    int read_pos = frameCount4;
    if(flipX && flipY)
    {
      // Source row y goes to column selectedIndex-1-y and pixel x to row fontHeight-1-x, starting
      // at the last element.
      overlapOffsetWidth = -selectedIndex;
      overlapOffsetHeight = selectedIndex * fontHeight - 1;
      if(finished)
        write_pos += fontHeight * selectedIndex - 1 << 2;
      else
        write_pos += fontHeight * selectedIndex - 1;
    } else
    if(flipX)
    {
      // Source row y goes to column selectedIndex-1-y, read top to bottom.
      overlapOffsetHeight = -selectedIndex * fontHeight - 1;
      if(finished)
        write_pos += selectedIndex - 1 << 2;
      else
        write_pos += selectedIndex - 1;
    } else
    if(flipY)
    {
      // Source row y goes to column y and pixel x to row fontHeight-1-x, read bottom to top.
      overlapOffsetHeight = selectedIndex * fontHeight + 1;
      overlapOffsetWidth = -selectedIndex;
      if(finished)
        write_pos += selectedIndex * (fontHeight - 1) << 2;
      else
        write_pos += selectedIndex * (fontHeight - 1);
    }
    for(int y = 0; y < selectedIndex; y++)
    {
      for(int x = 0; x < fontHeight; x++)
      {
        backBuffer[write_pos] = backBuffer2[read_pos];
        if(finished)
        {
          backBuffer[write_pos + 1] = backBuffer2[read_pos + 1];
          backBuffer[write_pos + 2] = backBuffer2[read_pos + 2];
          backBuffer[write_pos + 3] = backBuffer2[read_pos + 3];
          write_pos += overlapOffsetWidth << 2;
          read_pos += 4;
        } else
        {
          write_pos += overlapOffsetWidth;
          read_pos++;
        }
      }

      if(finished)
        write_pos += overlapOffsetHeight << 2;
      else
        write_pos += overlapOffsetHeight;
    }

  }

  /**
   * frameDelays[base+k] holds the transform code of image base+k+1; a 15 ends the list. Transform
   * 0 always gives the base image.
   */
  private static int findFrame(int spriteId, int transform)
  {
    int index = shortTable[spriteId + 1392];
    if(transform != 0)
    {
      int delay;
      while((delay = frameDelays[index]) != 15) 
      {
        index++;
        if(delay == transform)
          return index;
      }
    }
    return index;
  }

  private static int getSpriteHeight(int spriteId)
  {
    int frameIdx = findFrame(spriteId, 0);
    return frameImages[frameIdx].getHeight();
  }

  private static int getSpriteWidth(int spriteId)
  {
    int frameIdx = findFrame(spriteId, 0);
    return frameImages[frameIdx].getWidth();
  }

  private static void loadSpriteGroup(int groupId)
  {
    int index = shortTable[groupId + 1362];
    if(!groupsLoaded)
    {
      try
      {
        openResource("p", 0L);
        int imageCount = dataStream.readUnsignedByte();
        palettes = new short[imageCount][];
        for(int i = 0; i < imageCount; i++)
        {
          int colorCount = dataStream.readUnsignedByte();
          palettes[i] = new short[colorCount];
          for(int j = 1; j < colorCount; j++)
            palettes[i][j] = dataStream.readShort();

        }

        groupsLoaded = true;
      }
      catch(Exception exception) { }
    }
    if(frameImages[index] != null)
      return;
    try
    {
      openResource((new StringBuffer()).append("g").append(groupId).toString(), 0L);
      for(; index < shortTable[1362 + (groupId + 1)]; index = loadSpriteSheet(index))
        tick(2, index);

      closeStream();
    }
    catch(Exception exception)
    {
      return;
    }
  }

  private static void unloadSpriteGroup(int groupId)
  {
    for(int i = shortTable[groupId + 1362]; i < shortTable[1362 + (groupId + 1)]; i++)
      frameImages[i] = null;

  }

  /**
   * Reads one sheet header and pixels, decodes the base image and its transformed copies. Returns
   * the next free index, e.g. base 10 with 2 transforms fills 10..12 and returns 13.
   */
  private static int loadSpriteSheet(int write_pos)
  {
    int imageHeight;
    try
    {
      int bytesToRead;
      int readabyte;
      fontHeight = dataStream.readUnsignedShort();
      selectedIndex = dataStream.readUnsignedShort();
      screenState = dataStream.readUnsignedByte();
      // 4 bytes per pixel for RGBA (palette 255), else 1, e.g. 16x8 RGBA = 512.
      bytesToRead = (screenState == 255 ? fontHeight << 2 : fontHeight) * selectedIndex;
      readFully(readabyte = 122211 - bytesToRead - 1, bytesToRead, backBuffer);
      transposed = false;
      imageHeight = bytesToRead;
      byte objectBuffer[] = backBuffer2;
      int readPos = readabyte;
      bufferOffset = readabyte;
      for(int i = 0; i < imageHeight; i++)
        objectBuffer[i] = backBuffer[i + readPos];

      writePngData(readabyte);
      frameImages[write_pos] = decodeImage(backBuffer, 0, frameCount3);

      int transformCount;
      // At most 15 transformed copies, from the low nibble.
      if((transformCount = dataStream.readByte() & 0xf) > 0)
      {
        int avByte[] = new int[transformCount];
        for(int i = 0; i < transformCount; i++)
          avByte[i] = dataStream.readByte();

        for(int i = 0; i < transformCount; i++)
        {
          int transform = avByte[i];
          for(int j = 0; j < frameCount4; j++)
            backBuffer[j + bufferOffset] = backBuffer2[j];

          switch(transform)
          {
            case 1: // '\001'
              copyTileRotated(true, false);
              break;

            case 6: // '\006'
              copyTileRotated(false, false);
              break;

            case 7: // '\007'
              copyTileRotated(true, true);
              break;

            case 3: // '\003'
              copyTileRotated(false, true);
              break;

            case 4: // '\004'
              copyTileMirrored(true, false);
              break;

            case 5: // '\005'
              copyTileMirrored(false, true);
              break;

            case 2: // '\002'
              copyTileMirrored(true, true);
              break;
          }
          writePngData(bufferOffset);
          frameImages[write_pos + 1] = decodeImage(backBuffer, 0, frameCount3);
          // Stored one slot before its image, where findFrame looks.
          frameDelays[write_pos] = avByte[i];
          write_pos++;
        }

        frameDelays[write_pos] = 15;
      }
    }
    catch(Exception exception) { }
    return write_pos + 1;
  }

  /**
   * Shows a width x height window of the sprite starting at (offsetX, offsetY) inside it, within
   * the 240x320 screen and the current clip.
   */
  private static void drawSpriteClipped(int spriteId, int x, int y, int anchor, int width, int height, 
      int offsetX, int offsetY)
  {
    int left = x - getAnchorOffsetX(anchor, width);
    int top = y - getAnchorOffsetY(anchor, height);
    if(left >= 240 || top >= 320 || left + width < 0 || top + height < 0)
      return;
    int h = height;
    int w = width;
    int clipTop = top;
    int clipLeft = left;
    int clipRight = clipLeft + w;
    int clipBottom = clipTop + h;
    if(clipLeft < clipX2)
      clipLeft = clipX2;
    if(clipTop < clipY3)
      clipTop = clipY3;
    if(clipRight > clipWidth2 + clipX2)
      clipRight = clipWidth2 + clipX2;
    if(clipBottom > clipHeight + clipY3)
      clipBottom = clipHeight + clipY3;
    graphics2.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
    drawSprite(spriteId, left - offsetX, top - offsetY, 0, 0);
    applyClip();
  }

  private static void drawSprite(int spriteId, int x, int y, int anchor, int transform)
  {
    int width = getSpriteWidth(spriteId);
    int height = getSpriteHeight(spriteId);
    // These are the codes built by copyTileRotated, so width and height swap; keep both lists in
    // step.
    if(transform == 1 || transform == 3 || transform == 6 || transform == 7)
    {
      int tmp = width;
      width = height;
      height = tmp;
    }
    int drawX = x - getAnchorOffsetX(anchor, width);
    int drawY = y - getAnchorOffsetY(anchor, height);
    int frame = findFrame(spriteId, transform);
    graphics2.drawImage(frameImages[frame], drawX, drawY, 0);
  }

  private static void setVolume(int level)
  {
    if(musicPlayer != null)
    {
      // Maps 0..64 to about 0..62, e.g. 64 -> 100 -> 62; high byte values reach 100 and negative
      // ones fall to 0.
      int volume = (level * 100 >> 6) * 160 >> 8;
      if(volume > 100)
        volume = 100;
      else
      if(volume < 0)
        volume = 0;
      volumeControl = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
      volumeControl.setLevel(volume);
    }
  }

  /**
   * Loads one of three sound banks from resource "s"; heldKeys marks a loaded bank.
   */
  private static void fontHeightFor(int bank)
  {
    // One-time setup; lives == -1 means nothing is playing.
    if(!paused2)
    {
      musicPlayer = null;
      lives = -1;
      heldKeys = new boolean[3];
      soundData = new byte[29][];
      for(int j = 0; j < 3; j++)
        heldKeys[j] = false;

      paused2 = true;
    }
    if(heldKeys[bank])
      return;
    int first = shortTable[bank + 2598];
    int count = shortTable[bank + 2595];
    int offset = intTable[first + 4];
    try
    {
      openResource("s", offset);
      for(int l = first; l < first + count; l++)
      {
        tick(3, l);
        byte type = auxBytes[l + 3875];
        int len = intTable[l + 100];
        switch(type)
        {
          default:
            long rem = len;
            // skip may consume fewer bytes than asked, so it repeats until the whole entry is
            // passed.
            while(rem > 0L) 
              rem -= dataStream.skip(rem);
            break;

          case 1: // '\001'
          case 3: // '\003'
          case 4: // '\004'
          case 9: // '\t'
          case 11: // '\013'
          case 15: // '\017'
          case 16: // '\020'
            int slot = shortTable[l + 2601];
            soundData[slot] = new byte[len];
            readFully(0, len, soundData[slot]);
            break;
        }
      }

      // Set only after the whole bank is read, so a failed load is retried on the next call.
      heldKeys[bank] = true;
    }
    catch(Exception exception) { }
  }

  private static void unloadSounds(int bank)
  {
    if(!paused2)
      return;
    if(heldKeys[bank])
    {
      int first = shortTable[bank + 2598];
      int count = shortTable[bank + 2595];
      // Stops playback first if the sound now playing belongs to this bank.
      if(first <= lives && first + count > lives)
        stopPlayer();
    }
    if(heldKeys[bank])
    {
      int first = shortTable[bank + 2598];
      int count = shortTable[bank + 2595];
      for(int k = first; k < first + count; k++)
      {
        byte type = auxBytes[k + 3875];
        switch(type)
        {
          default:
            break;

          case 1: // '\001'
          case 3: // '\003'
          case 4: // '\004'
          case 9: // '\t'
          case 15: // '\017'
          case 16: // '\020'
            int slot = shortTable[k + 2601];
            soundData[slot] = null;
            break;
        }
      }

      heldKeys[bank] = false;
    }
  }

  private static void startPlayer(int slot, String mime, int loop)
  {
    stopPlayer();
    try
    {
      musicPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[slot]), mime);
      musicPlayer.prefetch();
      musicPlayer.addPlayerListener(playerListener);
      setVolume(saveData[1]);
      // 1 plays once by default; 0 becomes -1, which loops forever; other counts pass through.
      if(loop != 1)
      {
        if(loop == 0)
          loop = -1;
        musicPlayer.setLoopCount(loop);
      }
      musicPlayer.start();
    }
    catch(Exception exception) { }
  }

  private static void playSoundEffect(int soundId, int priority, int loopCount)
  {
    byte type = auxBytes[soundId + 3875];
    if(saveData[0] == 0 || type == 0)
      return;
    // a lower-priority sound does not interrupt one that is still playing
    if(priority < phase && (difficulty <= 0 || elapsedTime2 < curLevel + difficulty * turnCount))
      return;
    stopPlayer();
    short slot = shortTable[soundId + 2601];
    switch(type)
    {
      case 15: // '\017'
        startPlayer(slot, "audio/aac", loopCount);
        break;

      case 16: // '\020'
        startPlayer(slot, "audio/mp4", loopCount);
        break;

      case 3: // '\003'
        startPlayer(slot, "audio/x-wav", loopCount);
        break;

      case 4: // '\004'
        startPlayer(slot, "audio/amr", loopCount);
        break;

      case 1: // '\001'
        startPlayer(slot, "audio/midi", loopCount);
        break;

      case 9: // '\t'
        startPlayer(slot, "audio/mpeg", loopCount);
        break;

      case 11: // '\013'
        stopPlayer();
        try
        {
          musicPlayer = Manager.createPlayer("device://tone");
          // Controls such as ToneControl are only available once the player is realized.
          musicPlayer.realize();
          ToneControl toneControl = (ToneControl)((Controllable)musicPlayer).getControl("ToneControl");
          toneControl.setSequence(soundData[slot]);
          setVolume(saveData[1]);
          musicPlayer.start();
        }
        catch(Exception exception) { }
        break;
    }
    // Recorded for the priority check: start time, priority, one loop's length and the loop count;
    // e.g. start 1000, length 300, 2 loops blocks lower priorities until 1600. A count of 0 or
    // less blocks them until stopped.
    lives = soundId;
    curLevel = elapsedTime2;
    phase = priority;
    turnCount = intTable[soundId + 52];
    difficulty = loopCount;
  }

  private static void stopPlayer()
  {
    curLevel = 0;
    phase = 0;
    turnCount = 0;
    // Resetting the fields above lets any priority play next.
    if(lives != -1 && paused2)
    {
      try
      {
        musicPlayer.stop();
        musicPlayer.close();
      }
      catch(Exception exception) { }
      musicPlayer = null;
      lives = -1;
    }
  }

  /**
   * Returns the amount to subtract from x, e.g. width 30: 15 for HCENTER (1), 30 for RIGHT (8).
   */
  private static int getAnchorOffsetX(int anchor, int w)
  {
    if((anchor & 1) != 0)
      return w >> 1;
    if((anchor & 8) != 0)
      return w;
    else
      return 0;
  }

  private static int getAnchorOffsetY(int anchor, int h)
  {
    if((anchor & 2) != 0)
      return h >> 1;
    if((anchor & 0x20) != 0)
      return h;
    else
      return 0;
  }

  /**
   * The low 7 bits pick the font: below 3 a system font, 3 and above a bitmap font placed here.
   * 0x2000 uppercases, 0x4000 lowercases and wins if both are set, 0x400 adds an outline.
   */
  private static void drawText(int flags, String text, int x, int y, int anchor)
  {
    if(text == null)
      text = "";
    if((flags & 0x2000) != 0)
      text = text.toUpperCase();
    if((flags & 0x4000) != 0)
      text = text.toLowerCase();
    if((flags & 0x7f) >= 3)
    {
      x -= getAnchorOffsetX(anchor, measureText(flags, text));
      y -= getAnchorOffsetY(anchor, fontHeightOf(flags));
    }
    Graphics sourceGraphics = graphics2;
    int fontFlags = flags & 0x7f;
    Graphics g = sourceGraphics;
    int fontIndex = fontFlags & 0x7f;
    // setFont is only called when the target, cursorCol2 or font index changed.
    if(graphics != g || selectedIndex2 != cursorCol2 || hoveredIndex != fontIndex)
    {
      graphics = g;
      selectedIndex2 = cursorCol2;
      hoveredIndex = fontIndex;
      g.setFont(getFont(fontIndex));
    }
    int color = graphics2.getColor();
    graphics2.setColor(0);
    // Outline: the text is drawn in colour 0 at the four 1-pixel neighbours, then in the saved
    // colour on top.
    if((flags & 0x400) != 0)
    {
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x - 1, y);
      else
        graphics2.drawString(text, x - 1, y, anchor);
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x, y - 1);
      else
        graphics2.drawString(text, x, y - 1, anchor);
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x + 1, y);
      else
        graphics2.drawString(text, x + 1, y, anchor);
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x, y + 1);
      else
        graphics2.drawString(text, x, y + 1, anchor);
    }
    graphics2.setColor(color);
    if((flags & 0x7f) >= 3)
      drawString(flags & 0x7f, text, x, y);
    else
      graphics2.drawString(text, x, y, anchor);
  }

  /**
   * text must not be null; drawText substitutes an empty string before calling.
   */
  private static int measureText(int index, String text)
  {
    if((index & 0x2000) != 0)
      text = text.toUpperCase();
    if((index & 0x4000) != 0)
      text = text.toLowerCase();
    if((index & 0x7f) >= 3)
    {
      String str = text;
      int fontIndex = index & 0x7f;
      int width = 0;
      for(int i = 0; i < str.length(); i++)
      {
        int charIdx = charIndex(fontIndex, str.charAt(i));
        // Bitmap fonts sum per-character advances from auxBytes, indexed from that font's start in
        // shortTable.
        width += auxBytes[0 + (shortTable[43 + (fontIndex - 3)] + charIdx)];
      }

      return width;
    }
    Font cFont = getFont(index);
    return cFont.stringWidth(text);
  }

  private static Font getFont(int flags)
  {
    switch(flags & 0x7f)
    {
    case 0: // '\0'
      return font;

    case 1: // '\001'
      return bodyFont;

    case 2: // '\002'
      return largeFont;

    case 16: // '\020'
      return tinyFont;
    }
    return null;
  }

  static 
  {
    // Same size as frameImages, since findFrame indexes both with one frame index.
    frameDelays = new int[1233];
  }
}
