import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

/**
 * Road texture family.
 */
public class RoadTexture {
														// Texture pixels and
														// render buffer
	private short[] pixels, buffer;

	private int time = 0;

														// Constructor for the
														// class
	public RoadTexture(int theme) {
		Image textureSource = MainCanvas.loadImage("c1");
														// Copy to a mutable image
		Image largeTexture = Image.createImage(textureSource.getWidth(),
			textureSource.getHeight());
		// Anchor 20 is TOP | LEFT. Only a mutable image has Graphics, so getPixels reads from the
		// copy.
		largeTexture.getGraphics().drawImage(textureSource, 0, 0, 20);
		textureSource = null;
														// The pixel array
		pixels = new short[largeTexture.getWidth() * largeTexture.getHeight()];
		DirectGraphics dg
		=
			DirectUtils.getDirectGraphics(largeTexture.getGraphics
		());
		// Reads a 48x48 texture, 2304 pixels, with 4 bits per channel.
		dg.getPixels(pixels, 0, 48, 0, 0, 48, 48, dg.getNativePixelFormat());

														// Recolor the texture
														// and swap red and blue
		if (theme == 2) {
			for (int i = 0; i < pixels.length; i++) {
				int r = (pixels[i] & 0xF00) >> 8,
					g = (pixels[i] & 0xF0) >> 4,
					b = pixels[i] & 0xF;
				// Channels are inverted around the middle, and red and blue swap on output. For
				// red, 8 becomes 7, and 0 gives 23; green and blue 0 give 19. All are clamped to 15.
				r = 0xF - (r - Math.abs(8 - r));
				g = 0xF - (g - (Math.abs(8 - g) >> 1));
				b = 0xF - (b - (Math.abs(8 - b) >> 1));
				if (r > 0xF) {
					r = 0xF;
				}
				if (g > 0xF) {
					g = 0xF;
				}
				if (b > 0xF) {
					b = 0xF;
				}
				pixels[i] = (short) ((b << 8) | (g << 4) | r);
			}
		}
		// Holds the 128x64 area drawn per frame.
		buffer = new short[8192];
	}

	public void release() {
		pixels = buffer = null;
	}

														// Draws the scrolling
														// road texture in
														// perspective, every
														// fourth pixel per frame
	public void drawScrolled(DirectGraphics dg, int left, int top,
		int height, int startRow, int width, int endRow, int scrollX,
		int scrollY) {
		int texOffset = scrollY * 48 + scrollX % 48;
		// Over four frames the two phase bits step through a 2x2 grid, so each frame fills a
		// quarter of the pixels. The rest keep the values from earlier frames.
		int phaseX = time & 1;
		int phaseY = (time >> 1) & 1;
		int index = (startRow + phaseY) * width + phaseX;
		int u = (phaseX - 64) << 4;
		int depth = phaseY;
		for (int row = startRow; row < endRow; row += 2) {
			// Rows nearer depth 64 sample further into the texture, giving perspective.
			int rowBase = ((depth << 4) / (64 - depth)) % 48 * 48;
			for (int ox = 0; ox < width; ox += 2) {
				buffer[index] = pixels[(rowBase + u / (64 - depth) % 48 + texOffset) % 2304];
				index += 2;
				u += 32;
			}
			u = (phaseX - 64) << 4;
			depth += 2;
			index += width;
		}
		dg.drawPixels(buffer, false, 0, 128, left, top, 128, 64, 0,
			dg.getNativePixelFormat());
		time++;
	}

														// Draw the ground
														// texture tiled
public void drawTiles(DirectGraphics dg, int x0, int y0, int dx,
	int dy, int zoffset)
{
	for (int y = 0; y < 2; y++)
	{
		// Starting at -1 covers the gap left by the zoffset % 48 shift.
		for (int x = -1; x < dx / 48 + 2; x++)
		{
			dg.drawPixels(pixels, false, 0, 48, x0 + (x * 48) - zoffset
				% 48, y0 + y * 48, 48, 48, 0, dg.getNativePixelFormat());
		}
	}
}
}
