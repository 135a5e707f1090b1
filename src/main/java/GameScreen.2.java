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

  // Builds an uncompressed PNG (stored deflate blocks) from the raw pixels at start;
  // returns the position after the consumed pixels.
  private static int writePngData(int start)
  {
    frameCount2 = 0;
    // The fixed 8-byte PNG file signature.
    byte pngSignature[] = {
      -119, 80, 78, 71, 13, 10, 26, 10
    };
    appendBytes(pngSignature, 8);
    int width = resourceOpen ? resourceIndex : resourceSize;
    int height = resourceOpen ? resourceSize : resourceIndex;
    int paletteIndex = resourceOffset;
    putInt(0, width);
    putInt(4, height);
    // IHDR: bit depth 8, colour type 6 (RGBA) for palette index 255, otherwise 3 (indexed);
    // compression, filter and interlace all 0.
    readBuffer[8] = 8;
    if((pngReady = paletteIndex == 255))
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
      for(int i = 1; i < paletteSets[paletteIndex].length; i++)
      {
        int color = paletteSets[paletteIndex][i];
        // Expands 5- and 6-bit fields to 8 bits by repeating the top bits, e.g. 31 -> 248+7 = 255
        // and 63 -> 252+15 = 255.
        int b = color >> 11 & 0x1f;
        readBuffer[i * 3] = (byte)((b << 3) + (b >> 2));
        int g = color >> 5 & 0x3f;
        readBuffer[i * 3 + 1] = (byte)((g << 2) + (g >> 4));
        int r = color & 0x1f;
        readBuffer[i * 3 + 2] = (byte)((r << 3) + (r >> 2));
      }

      writeChunk(chunkTypePalette, (paletteSets[paletteIndex].length * 3) + 3);
      // A one-byte tRNS gives an alpha only to palette index 0; under PNG rules every later entry
      // stays opaque.
      writeChunk(chunkTypeTransparency, 1);
    }
    // Offset of the pixels from backBufferLength; the copyTile methods read backBuffer2 from here.
    imageCount = start - backBufferLength;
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
    putInt(0, (adler32b << 16) + adler32a);
    writeChunk(idatChunk, 4);
    writeChunk(iendTag, 0);
    // Total PNG length, which decodeImage uses.
    encodedLength = frameCount2;
    return start;
  }

  private static Image decodeImage(byte data[], int offset, int len)
  {
    Image result = null;
    result = Image.createImage(data, 0, len);
    return result;
  }

  /**
   * Mirrors the backBuffer2 pixels into backBuffer without swapping width (resourceSize) and height
   * (resourceIndex).
   */
  private static void copyTileMirrored(boolean flipX, boolean flipY)
  {
    resourceOpen = false;
    int overlapOffsetWidth = 1;
    int overlapOffsetHeight = 0;
    int oWritePos = backBufferLength + imageCount;
    int read_pos = imageCount;
    if(flipX)
    {
      overlapOffsetWidth = -1;
      if(pngReady)
        oWritePos += (resourceSize - 1) << 2;
      else
        oWritePos += resourceSize - 1;
      if(!flipY)
        overlapOffsetHeight = resourceSize << 1;
    }
    if(flipY)
    {
      if(pngReady)
        oWritePos += resourceSize * (resourceIndex - 1) << 2;
      else
        oWritePos += resourceSize * (resourceIndex - 1);
      if(!flipX)
        overlapOffsetHeight = -resourceSize << 1;
    }
    for(int y = 0; y < resourceIndex; y++)
    {
      for(int x = 0; x < resourceSize; x++)
      {
        backBuffer[oWritePos] = backBuffer2[read_pos];
        if(pngReady)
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

      if(pngReady)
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
    resourceOpen = true;
    // Default: stepping one output width per pixel goes down a column; after a row, minus the
    // whole image plus 1 gives the next column's top.
    int overlapOffsetWidth = resourceIndex;
    int overlapOffsetHeight = -resourceSize * resourceIndex + 1;
    int write_pos = backBufferLength + imageCount;
    int read_pos = imageCount;
    if(flipX && flipY)
    {
      // Source row y goes to column resourceIndex-1-y and pixel x to row resourceSize-1-x, starting
      // at the last element.
      overlapOffsetWidth = -resourceIndex;
      overlapOffsetHeight = resourceIndex * resourceSize - 1;
      if(pngReady)
        write_pos += resourceSize * resourceIndex - 1 << 2;
      else
        write_pos += resourceSize * resourceIndex - 1;
    } else
    if(flipX)
    {
      // Source row y goes to column resourceIndex-1-y, read top to bottom.
      overlapOffsetHeight = -resourceIndex * resourceSize - 1;
      if(pngReady)
        write_pos += resourceIndex - 1 << 2;
      else
        write_pos += resourceIndex - 1;
    } else
    if(flipY)
    {
      // Source row y goes to column y and pixel x to row resourceSize-1-x, read bottom to top.
      overlapOffsetHeight = resourceIndex * resourceSize + 1;
      overlapOffsetWidth = -resourceIndex;
      if(pngReady)
        write_pos += resourceIndex * (resourceSize - 1) << 2;
      else
        write_pos += resourceIndex * (resourceSize - 1);
    }
    for(int y = 0; y < resourceIndex; y++)
    {
      for(int x = 0; x < resourceSize; x++)
      {
        backBuffer[write_pos] = backBuffer2[read_pos];
        if(pngReady)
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

      if(pngReady)
        write_pos += overlapOffsetHeight << 2;
      else
        write_pos += overlapOffsetHeight;
    }

  }

  /**
   * imageOffsets[base+k] holds the transform code of image base+k+1; a 15 ends the list. Transform
   * 0 always gives the base image.
   */
  private static int findFrame(int spriteId, int transform)
  {
    int index = levelMonsters[spriteId + 1392];
    if(transform != 0)
    {
      int delay;
      while((delay = imageOffsets[index]) != 15) 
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
    return images[frameIdx].getHeight();
  }

  private static int getSpriteWidth(int spriteId)
  {
    int frameIdx = findFrame(spriteId, 0);
    return images[frameIdx].getWidth();
  }

  private static void loadSpriteGroup(int groupId)
  {
    int index = levelMonsters[groupId + 1362];
    if(!paletteLoaded)
    {
      try
      {
        openResource("p", 0L);
        int imageCount = resourceStream.readUnsignedByte();
        paletteSets = new short[imageCount][];
        for(int i = 0; i < imageCount; i++)
        {
          int colorCount = resourceStream.readUnsignedByte();
          paletteSets[i] = new short[colorCount];
          for(int j = 1; j < colorCount; j++)
            paletteSets[i][j] = resourceStream.readShort();

        }

        paletteLoaded = true;
      }
      catch(Exception exception) { }
    }
    if(images[index] != null)
      return;
    try
    {
      openResource((new StringBuffer()).append("g").append(groupId).toString(), 0L);
      for(; index < levelMonsters[1362 + (groupId + 1)]; index = loadSpriteSheet(index))
        serviceTimer(2, index);

      closeResource();
    }
    catch(Exception exception)
    {
      return;
    }
  }

  private static void unloadSpriteGroup(int groupId)
  {
    for(int i = levelMonsters[groupId + 1362]; i < levelMonsters[1362 + (groupId + 1)]; i++)
      images[i] = null;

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
      resourceSize = resourceStream.readUnsignedShort();
      resourceIndex = resourceStream.readUnsignedShort();
      resourceOffset = resourceStream.readUnsignedByte();
      // 4 bytes per pixel for RGBA (palette 255), else 1, e.g. 16x8 RGBA = 512.
      bytesToRead = (resourceOffset == 255 ? resourceSize << 2 : resourceSize) * resourceIndex;
      readFully(readabyte = 122211 - bytesToRead - 1, bytesToRead, backBuffer);
      resourceOpen = false;
      imageHeight = bytesToRead;
      byte objectBuffer[] = backBuffer2;
      int readPos = readabyte;
      backBufferLength = readabyte;
      for(int i = 0; i < imageHeight; i++)
        objectBuffer[i] = backBuffer[i + readPos];

      writePngData(readabyte);
      images[write_pos] = decodeImage(backBuffer, 0, encodedLength);

      int transformCount;
      // At most 15 transformed copies, from the low nibble.
      if((transformCount = resourceStream.readByte() & 0xf) > 0)
      {
        int avByte[] = new int[transformCount];
        for(int i = 0; i < transformCount; i++)
          avByte[i] = resourceStream.readByte();

        for(int i = 0; i < transformCount; i++)
        {
          int transform = avByte[i];
          for(int j = 0; j < imageCount; j++)
            backBuffer[j + backBufferLength] = backBuffer2[j];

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
          writePngData(backBufferLength);
          images[write_pos + 1] = decodeImage(backBuffer, 0, encodedLength);
          // Stored one slot before its image, where findFrame looks.
          imageOffsets[write_pos] = avByte[i];
          write_pos++;
        }

        imageOffsets[write_pos] = 15;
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
    if(clipLeft < screenHeight)
      clipLeft = screenHeight;
    if(clipTop < keyState)
      clipTop = keyState;
    if(clipRight > pressedKeys + screenHeight)
      clipRight = pressedKeys + screenHeight;
    if(clipBottom > releasedKeys + keyState)
      clipBottom = releasedKeys + keyState;
    bufferGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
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
    bufferGraphics.drawImage(images[frame], drawX, drawY, 0);
  }

  private static void setVolume(int level)
  {
    if(player != null)
    {
      // Maps 0..64 to about 0..62, e.g. 64 -> 100 -> 62; high byte values reach 100 and negative
      // ones fall to 0.
      int volume = (level * 100 >> 6) * 160 >> 8;
      if(volume > 100)
        volume = 100;
      else
      if(volume < 0)
        volume = 0;
      volumeControl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
      volumeControl.setLevel(volume);
    }
  }

  /**
   * Loads one of three sound banks from resource "s"; soundEnabled marks a loaded bank.
   */
  private static void fontHeightFor(int bank)
  {
    // One-time setup; musicIndex == -1 means nothing is playing.
    if(!musicPlaying)
    {
      player = null;
      musicIndex = -1;
      soundEnabled = new boolean[3];
      musicSequences = new byte[29][];
      for(int j = 0; j < 3; j++)
        soundEnabled[j] = false;

      musicPlaying = true;
    }
    if(soundEnabled[bank])
      return;
    int first = levelMonsters[bank + 2598];
    int count = levelMonsters[bank + 2595];
    int offset = tileMap[first + 4];
    try
    {
      openResource("s", offset);
      for(int l = first; l < first + count; l++)
      {
        serviceTimer(3, l);
        byte type = levelBlocks[l + 3875];
        int len = tileMap[l + 100];
        switch(type)
        {
          default:
            long rem = len;
            // skip may consume fewer bytes than asked, so it repeats until the whole entry is
            // passed.
            while(rem > 0L) 
              rem -= resourceStream.skip(rem);
            break;

          case 1: // '\001'
          case 3: // '\003'
          case 4: // '\004'
          case 9: // '\t'
          case 11: // '\013'
          case 15: // '\017'
          case 16: // '\020'
            int slot = levelMonsters[l + 2601];
            musicSequences[slot] = new byte[len];
            readFully(0, len, musicSequences[slot]);
            break;
        }
      }

      // Set only after the whole bank is read, so a failed load is retried on the next call.
      soundEnabled[bank] = true;
    }
    catch(Exception exception) { }
  }

  private static void unloadSounds(int bank)
  {
    if(!musicPlaying)
      return;
    if(soundEnabled[bank])
    {
      int first = levelMonsters[bank + 2598];
      int count = levelMonsters[bank + 2595];
      // Stops playback first if the sound now playing belongs to this bank.
      if(first <= musicIndex && first + count > musicIndex)
        stopPlayer();
    }
    if(soundEnabled[bank])
    {
      int first = levelMonsters[bank + 2598];
      int count = levelMonsters[bank + 2595];
      for(int k = first; k < first + count; k++)
      {
        byte type = levelBlocks[k + 3875];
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
            int slot = levelMonsters[k + 2601];
            musicSequences[slot] = null;
            break;
        }
      }

      soundEnabled[bank] = false;
    }
  }

  private static void startPlayer(int slot, String mime, int loop)
  {
    stopPlayer();
    try
    {
      player = Manager.createPlayer(new ByteArrayInputStream(musicSequences[slot]), mime);
      player.prefetch();
      player.addPlayerListener(musicListener);
      setVolume(levelData[1]);
      // 1 plays once by default; 0 becomes -1, which loops forever; other counts pass through.
      if(loop != 1)
      {
        if(loop == 0)
          loop = -1;
        player.setLoopCount(loop);
      }
      player.start();
    }
    catch(Exception exception) { }
  }

  private static void playSoundEffect(int soundId, int priority, int loopCount)
  {
    byte type = levelBlocks[soundId + 3875];
    if(levelData[0] == 0 || type == 0)
      return;
    // a lower-priority sound does not interrupt one that is still playing
    if(priority < soundLoop && (soundState <= 0 || keyTimer < soundIndex + soundState * soundVolume))
      return;
    stopPlayer();
    short slot = levelMonsters[soundId + 2601];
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
          player = Manager.createPlayer("device://tone");
          // Controls such as ToneControl are only available once the player is realized.
          player.realize();
          ToneControl toneControl = (ToneControl)((Controllable)player).getControl("ToneControl");
          toneControl.setSequence(musicSequences[slot]);
          setVolume(levelData[1]);
          player.start();
        }
        catch(Exception exception) { }
        break;
    }
    // Recorded for the priority check: start time, priority, one loop's length and the loop count;
    // e.g. start 1000, length 300, 2 loops blocks lower priorities until 1600. A count of 0 or
    // less blocks them until stopped.
    musicIndex = soundId;
    soundIndex = keyTimer;
    soundLoop = priority;
    soundVolume = tileMap[soundId + 52];
    soundState = loopCount;
  }

  private static void stopPlayer()
  {
    soundIndex = 0;
    soundLoop = 0;
    soundVolume = 0;
    // Resetting the fields above lets any priority play next.
    if(musicIndex != -1 && musicPlaying)
    {
      try
      {
        player.stop();
        player.close();
      }
      catch(Exception exception) { }
      player = null;
      musicIndex = -1;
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
      y -= getAnchorOffsetY(anchor, getFontHeight(flags));
    }
    Graphics sourceGraphics = bufferGraphics;
    int fontFlags = flags & 0x7f;
    Graphics g = sourceGraphics;
    int fontIndex = fontFlags & 0x7f;
    // setFont is only called when the target, keyRepeat or font index changed.
    if(graphics != g || pendingKey != keyRepeat || lastKey != fontIndex)
    {
      graphics = g;
      pendingKey = keyRepeat;
      lastKey = fontIndex;
      g.setFont(getFont(fontIndex));
    }
    int color = bufferGraphics.getColor();
    bufferGraphics.setColor(0);
    // Outline: the text is drawn in colour 0 at the four 1-pixel neighbours, then in the saved
    // colour on top.
    if((flags & 0x400) != 0)
    {
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x - 1, y);
      else
        bufferGraphics.drawString(text, x - 1, y, anchor);
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x, y - 1);
      else
        bufferGraphics.drawString(text, x, y - 1, anchor);
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x + 1, y);
      else
        bufferGraphics.drawString(text, x + 1, y, anchor);
      if((flags & 0x7f) >= 3)
        drawString(flags & 0x7f, text, x, y + 1);
      else
        bufferGraphics.drawString(text, x, y + 1, anchor);
    }
    bufferGraphics.setColor(color);
    if((flags & 0x7f) >= 3)
      drawString(flags & 0x7f, text, x, y);
    else
      bufferGraphics.drawString(text, x, y, anchor);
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
        // Bitmap fonts sum per-character advances from levelBlocks, indexed from that font's start in
        // levelMonsters.
        width += levelBlocks[0 + (levelMonsters[43 + (fontIndex - 3)] + charIdx)];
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
      return largeFont;

    case 1: // '\001'
      return boldFont;

    case 2: // '\002'
      return titleFont;

    case 16: // '\020'
      return smallFont;
    }
    return null;
  }

  // One-shot sound effect at the priority every effect uses.
  private static void playSound(int soundId)
  {
    playSoundEffect(soundId, 1, 1);
  }

  // Music or jingle: loopCount 1 plays once, 0 loops until stopped.
  private static void playMusic(int soundId, int loopCount)
  {
    playSoundEffect(soundId, 1, loopCount);
  }
}
