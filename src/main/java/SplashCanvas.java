/*
 * Splash screen that draws an optional centred image on black and, if asked, a white box with
 * three centred text lines; any key sets dismissed, which is also set at once when the image fails
 * to load.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    private Image background;
    public boolean dismissed = false;
    private Font font;
    private boolean showLabels;
    private static final String[] labels = {" MobiDB", "СЛОВАРЬ ИМЁН", "NAMES"};

    /**
     * A null path gives no image without dismissing; the font exists only when labels are shown,
     * as paint uses it only then.
     */
    public SplashCanvas(String imagePath, boolean showLabels) {
        this.showLabels = showLabels;
        try {
            if (imagePath != null) {
                this.background = Image.createImage(imagePath);
            }
        } catch (IOException e) {
            this.background = null;
            this.dismissed = true;
        }
        if (showLabels) {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.background != null) {
            g.drawImage(this.background, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.showLabels) {
            int lineHeight = this.font.getHeight();
            int count = labels.length;
            int blockHeight = lineHeight * count;
            int maxWidth = 0;
            for (int i = 0; i < count; i++) {
                int width = this.font.stringWidth(labels[i]);
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }
            // Centres the widest line; e.g. width 176, widest 80, three lines of height 12 on
            // height 160 give x 48 and y 62, and the box adds 3 pixels on each side.
            int x = (getWidth() - maxWidth) / 2;
            int y = (getHeight() - blockHeight) / 2;
            g.setColor(0xFFFFFF);
            g.fillRect(x - 3, y - 3, maxWidth + 6, blockHeight + 6);
            g.setFont(this.font);
            g.setColor(0);
            for (int i = 0; i < count; i++) {
                g.drawString(labels[i], getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += lineHeight;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        this.dismissed = true;
    }
}
