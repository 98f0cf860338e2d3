/*
 * Loads a sprite definition from a binary stream and draws its frames. load fills, in stream
 * order, a table of tile rectangles in a sheet image, frames built from tile placements with
 * optional hit and attack boxes, and modes that list frame and duration slots with an attribute
 * byte and up to four motion shorts. bindImage then takes the sheet image from GameScreen by
 * format, and getFrame and getDuration look up a mode's slots. drawFrame places each tile of a
 * frame with flips and quarter turns through the Nokia DirectGraphics API on
 * GameScreen.screenGraphics, clipped to rows 0 to 319.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;

public class SpriteSheet {

    /**
     * Read first by load; bindImage maps 6, 7 and 8 to an image and leaves image unchanged for
     * other values.
     */
    public int format = -1;

    public Image image;

    /**
     * Four unsigned bytes per tile: source x, y, width and height in image.
     */
    public byte[] tileTable;

    /**
     * Eight bytes per frame; a box that the frame's flags do not supply stays 0.
     */
    public byte[] boxes;

    /**
     * Four bytes per placement: tile index, transform bits, then signed x and y offsets from the
     * draw point.
     */
    public byte[][] frames;

    /**
     * Slot count of each mode, used as the bound in getFrame and getDuration.
     */
    public byte[] frameCounts;

    /**
     * Two bytes per slot: frame index, then duration.
     */
    public byte[][] frameSlots;

    public byte[] attributes;

    /**
     * Four shorts per mode; entries a record does not supply stay 0.
     */
    public short[] motion;

    /**
     * Reads tiles, frames and modes in that order and returns the bytes consumed. readBytes
     * results are added, so a short read shows in the total.
     */
    public int load(InputStream in) throws Exception {
        int bytesRead = 0;
        this.format = GameScreen.readShort(in);
        bytesRead += 2;
        int tileCount = GameScreen.readShort(in);
        bytesRead += 2;
        this.tileTable = new byte[tileCount * 4];
        bytesRead += GameScreen.readBytes(in, this.tileTable, 0, this.tileTable.length);
        int frameCount = GameScreen.readShort(in);
        bytesRead += 2;
        this.boxes = new byte[frameCount * 8];
        this.frames = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            // leading byte of each frame record is skipped
            GameScreen.readUnsignedByte(in);
            int frameFlags = GameScreen.readUnsignedByte(in);
            // tileDataLen counts placements, each 4 bytes long.
            int tileDataLen = GameScreen.readUnsignedByte(in);
            bytesRead += 3;
            this.frames[i] = new byte[tileDataLen * 4];
            bytesRead += GameScreen.readBytes(in, this.frames[i], 0, this.frames[i].length);
            // Flag bit 128 fills the frame's hit box, bytes 0-3 of its 8 bytes in boxes; bit 64
            // fills its attack box, bytes 4-7.
            if ((frameFlags & 128) != 0) {
                bytesRead += GameScreen.readBytes(in, this.boxes, i * 8, 4);
            }
            if ((frameFlags & 64) != 0) {
                bytesRead += GameScreen.readBytes(in, this.boxes, (i * 8) + 4, 4);
            }
        }
        int modeCount = GameScreen.readShort(in);
        bytesRead += 2;
        this.frameCounts = new byte[modeCount];
        this.frameSlots = new byte[modeCount][];
        this.attributes = new byte[modeCount];
        this.motion = new short[modeCount * 4];
        for (int i = 0; i < modeCount; i++) {
            int recordLength = GameScreen.readUnsignedByte(in);
            int slotCount = GameScreen.readUnsignedByte(in);
            bytesRead += 2;
            this.frameCounts[i] = (byte) slotCount;
            this.frameSlots[i] = new byte[slotCount * 2];
            bytesRead += GameScreen.readBytes(in, this.frameSlots[i], 0, this.frameSlots[i].length);
            this.attributes[i] = (byte) GameScreen.readUnsignedByte(in);
            bytesRead++;
            // The first mode byte is a record length. For example, length 10 with 2 slots gives
            // (9-4-1)/2 = 2 extra shorts. motion holds at most 4 per mode.
            int extraShorts = (((recordLength - 1) - (slotCount * 2)) - 1) / 2;
            // A record too short for any shorts gives a count of 0 or less, and the loop reads
            // none.
            for (int j = 0; j < extraShorts; j++) {
                this.motion[(i * 4) + j] = (short) GameScreen.readShort(in);
                bytesRead += 2;
            }
        }
        return bytesRead;
    }

    /**
     * Must follow load, since it switches on format; returns true in every case.
     */
    public boolean bindImage() {
        switch (this.format) {
            case 6:
                this.image = GameScreen.itemImage;
                break;
            case 7:
                this.image = GameScreen.clxImage;
                break;
            case 8:
                this.image = GameScreen.altImage;
                break;
        }
        return true;
    }

    public int getDuration(int mode, int step) {
        // Returns -1 for any mode or step out of range. Slots are stored as frame, duration byte
        // pairs.
        if (mode < 0 || mode >= this.frameCounts.length || step < 0 || step >= this.frameCounts[mode]) {
            return -1;
        }
        return this.frameSlots[mode][(step * 2) + 1];
    }

    /**
     * Returns the frame index of a slot, or -1 outside the mode's range, like getDuration.
     */
    public int getFrame(int mode, int step) {
        if (mode < 0 || mode >= this.frameCounts.length || step < 0 || step >= this.frameCounts[mode]) {
            return -1;
        }
        return this.frameSlots[mode][step * 2];
    }

    /**
     * Draws frame frameIdx with (x, y) as origin, mirroring offsets around it for flipH and flipV;
     * load and bindImage must have run first.
     */
    public void drawFrame(int x, int y, boolean flipH, boolean flipV, int frameIdx) {
        byte[] frame = this.frames[frameIdx];
        int imgW = this.image.getWidth();
        int imgH = this.image.getHeight();
        for (int i = 0; i < frame.length; i += 4) {
            // Transform bit 1 is a horizontal flip, bit 2 a vertical flip, and bit 4 swaps width
            // and height.
            int tileIdx = (frame[i] & 255) * 4;
            int transform = frame[i + 1] & 255;
            int srcX = this.tileTable[tileIdx] & 255;
            int srcY = this.tileTable[tileIdx + 1] & 255;
            int srcW = this.tileTable[tileIdx + 2] & 255;
            int srcH = this.tileTable[tileIdx + 3] & 255;
            // Rectangles that run past the image are cut to its edge, and those left empty are
            // skipped.
            if (srcX + srcW > imgW) {
                srcW = imgW - srcX;
            }
            if (srcY + srcH > imgH) {
                srcH = imgH - srcY;
            }
            if (srcW > 0 && srcH > 0) {
                int drawX = x;
                int drawY = y;
                // Mirroring negates the offset and toggles the flip bit; the width is subtracted
                // below, so offset 5 with width 10 covers x-15 to x-5, the mirror of x+5 to x+15.
                if (flipH) {
                    drawX -= frame[i + 2];
                    transform ^= 1;
                } else {
                    drawX += frame[i + 2];
                }
                if (flipV) {
                    drawY -= frame[i + 3];
                    transform ^= 2;
                } else {
                    drawY += frame[i + 3];
                }
                int dstW = srcW;
                int dstH = srcH;
                // With axes swapped the drawn box is srcH wide and srcW tall.
                if ((transform & 4) != 0) {
                    if ((transform & 1) == 0) {
                        drawX -= srcH;
                    }
                    if ((transform & 2) != 0) {
                        drawY -= srcW;
                    }
                    dstW = srcH;
                    dstH = srcW;
                } else {
                    if ((transform & 1) != 0) {
                        drawX -= srcW;
                    }
                    if ((transform & 2) != 0) {
                        drawY -= srcH;
                    }
                }
                int rotation = 0;
                int realSrcX = srcX;
                int realSrcY = srcY;
                // DirectGraphics transforms the whole image, so each case finds where the tile's
                // source rectangle lands in the transformed image. For case 1 in a 128-wide image,
                // x 16 and width 8 land at 128 - 16 - 8 = 104.
                switch (transform) {
                    case 1:
                        rotation = DirectGraphics.FLIP_HORIZONTAL;
                        realSrcX = (imgW - srcX) - srcW;
                        break;
                    case 2:
                        rotation = DirectGraphics.FLIP_VERTICAL;
                        realSrcY = (imgH - srcY) - srcH;
                        break;
                    case 3:
                        rotation = DirectGraphics.ROTATE_180;
                        realSrcX = (imgW - srcX) - srcW;
                        realSrcY = (imgH - srcY) - srcH;
                        break;
                    case 4:
                        rotation = DirectGraphics.ROTATE_270;
                        realSrcX = (imgH - srcY) - srcH;
                        realSrcY = srcX;
                        break;
                    case 5:
                        rotation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                        realSrcX = srcY;
                        realSrcY = srcX;
                        break;
                    case 6:
                        rotation = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                        realSrcX = (imgH - srcY) - srcH;
                        realSrcY = (imgW - srcX) - srcW;
                        break;
                    case 7:
                        rotation = DirectGraphics.ROTATE_90;
                        realSrcX = srcY;
                        realSrcY = (imgW - srcX) - srcW;
                        break;
                }
                // Tiles lying wholly above row 0 or at row 320 and below are not drawn; the rest
                // have their clip cut at those rows.
                if (drawY + dstH >= 0 && drawY < 320) {
                    if (drawY < 0) {
                        GameScreen.screenGraphics.setClip(drawX, 0, dstW, dstH + drawY);
                        GameScreen.screenGraphics.clipRect(drawX, 0, dstW, dstH + drawY);
                    } else if (drawY + dstH > 320) {
                        GameScreen.screenGraphics.setClip(drawX, drawY, dstW, 320 - drawY);
                        GameScreen.screenGraphics.clipRect(drawX, drawY, dstW, 320 - drawY);
                    } else {
                        GameScreen.screenGraphics.setClip(drawX, drawY, dstW, dstH);
                        GameScreen.screenGraphics.clipRect(drawX, drawY, dstW, dstH);
                    }
                    if (rotation == 0) {
                        // The whole image is drawn offset so the tile's rectangle lands at drawX,
                        // drawY and the clip hides the rest; anchor 20 is TOP | LEFT.
                        GameScreen.screenGraphics.drawImage(this.image, drawX - realSrcX, drawY - realSrcY, 20);
                    } else {
                        GameScreen.directGraphics.drawImage(this.image, drawX - realSrcX, drawY - realSrcY, 20, rotation);
                    }
                }
            }
        }
    }
}
