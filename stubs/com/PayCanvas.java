// Stand-in for the SMS billing SDK's pay screen. It shows the item's name and description and
// always answers unpaid: any key or touch returns the display to the game canvas and calls
// updateSmsPay(0). There is no billing service behind it.
package com;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class PayCanvas extends Canvas {
    private final MIDlet midlet;
    private final SmsPay listener;
    private String itemName = "";
    private String itemDescription = "";
    private int textColor;
    private int backColor;

    public PayCanvas(MIDlet midlet, SmsPay listener, String gameId, String appName, String channel,
            String saveName, int width, int height, boolean landscape, boolean fullScreen) {
        this.midlet = midlet;
        this.listener = listener;
        setFullScreenMode(fullScreen);
    }

    public void paySms(boolean silent, byte item, String name, String description, byte level,
            int textColor, int backColor, char separator, String productCode, String feeCode,
            boolean confirm, String phone) {
        this.itemName = name;
        this.itemDescription = description;
        this.textColor = textColor;
        this.backColor = backColor;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(backColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(textColor);
        g.drawString(itemName, getWidth() / 2, 40, Graphics.TOP | Graphics.HCENTER);
        int perLine = Math.max(1, (getWidth() - 40) / Math.max(1, g.getFont().charWidth('\u4e2d')));
        for (int i = 0; i * perLine < itemDescription.length(); i++) {
            String line = itemDescription.substring(i * perLine, Math.min(itemDescription.length(), (i + 1) * perLine));
            g.drawString(line, 20, 80 + i * (g.getFont().getHeight() + 4), Graphics.TOP | Graphics.LEFT);
        }
        listener.drawOther(g);
    }

    protected void keyPressed(int keyCode) {
        decline();
    }

    protected void pointerPressed(int x, int y) {
        listener.keyPointerOther();
        decline();
    }

    private void decline() {
        Display.getDisplay(midlet).setCurrent((Displayable) listener);
        listener.updateSmsPay(0);
    }
}
