/*
 * Runs in-game dialogue as a single shared instance. One of several setters picks a display mode
 * and loads text or reward data; render is then called once per frame to reveal and draw it, and
 * advance, driven by input, finishes or turns pages. Plain text is revealed one character per
 * render call until a page of two lines is full, then a blinking marker waits for advance.
 * Backslash escapes change the colour mid-text, and that colour carries over to the next page.
 * Each text or panel setter sets Controller.cancelPending, and advance clears it once the last
 * page is acknowledged. A static table read on first construction maps group and key codes to
 * portraits for lookupCode, so getInstance must run before lookupCode is called with a nonzero
 * group; a separate title banner is started by setTitle and animated by renderTitle.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class DialogueView
{
    /**
     * Display mode chosen by the last setter; render switches on it, and modes -1 and 0 fall
     * through into the shared two-line panel of modes 2 and 3.
     */
    private byte mode;
    private char[] text;
    private char[] lineBuffer;
    private char[] lastLine;
    private char[] secondaryText;
    private char[] altText;
    private short[] rubyOffsets;
    private short[] leftRubyOffsets;
    private short[] rightRubyOffsets;
    private int rubyValue;
    private int pageIndex;
    /**
     * Index just past the last revealed character; together with startPos it bounds the slice
     * text[startPos..readPos) that the panel draws.
     */
    private int readPos;
    /**
     * 0 while characters are still being revealed, 1 once the page is full and the blinking marker
     * waits for advance.
     */
    private int state;
    private String caption;
    private int blinkTimer;
    private int textColor;
    /**
     * Colour in effect after the last escape drawn; advance copies it into textColor so a colour
     * change runs on across a page break.
     */
    private int lastColor;
    private int accentColor;
    /**
     * Visible characters per page, two lines' worth. tickCount counts revealed characters across
     * the whole text and is not reset per page, so a page ends on each multiple of this value.
     */
    private int pageChars;
    private int charsPerLine;
    private int tickCount;
    /**
     * Half the width left over after fitting whole characters, used to centre the rows.
     */
    private int leftMargin;
    private String nameTop;
    private String nameBottom;
    private int startPos;
    private int titleColor;
    private int fadeStep;
    private int panelHeight;
    /**
     * Rows holding group, key, portrait resource id and anchor in slots 0 to 3, as searched by
     * lookupCode.
     */
    public static byte[][] resourceTable;
    private int titleMode;
    private static DialogueView instance;

    private DialogueView()
    {
        this.mode = 0;
        this.state = 0;
        this.caption = "";
        this.blinkTimer = 0;
        this.textColor = 16777215;
        this.accentColor = 16777215;
        this.lastColor = 16777215;
        this.fadeStep = 0;
        this.titleMode = 0;
        if (DialogueView.resourceTable == null) {
            // The table is static and is read only by the first construction; an IOException is
            // ignored, leaving it null.
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/s/nh.hy"));
            try {
                DialogueView.resourceTable = DataReader.readTable(dataInputStream);
                dataInputStream.close();
            }
            catch (IOException ex) {}
        }
    }
    
    public static DialogueView getInstance() {
        if (DialogueView.instance == null) {
            DialogueView.instance = new DialogueView();
        }
        return DialogueView.instance;
    }
    
    public final void render(final Graphics graphics) {
        switch (this.state) {
            case 0: {
                // A backslash starts a colour escape that occupies the next two characters
                if (this.text[this.readPos] == '\\') {
                    this.readPos += 2;
                }
                // Jumping over an escape can pass the end, so readPos is clamped to text.length.
                if (++this.readPos >= this.text.length) {
                    this.readPos = this.text.length;
                }
                // With pageChars 60, the page stops after the 60th, 120th and so on revealed
                // character, or at the end of the text; an escape and the character after it count
                // as one tick.
                if (++this.tickCount % this.pageChars == 0 || this.readPos == this.text.length) {
                    this.state = 1;
                    break;
                }
                break;
            }
            case 1: {
                // Cycles through 0 to 10; the marker is drawn only for values 6 to 10, so it shows
                // on 5 of every 11 frames.
                this.blinkTimer = ((++this.blinkTimer > 10) ? 0 : this.blinkTimer);
                break;
            }
        }
        switch (this.mode) {
            // There is no break: mode -1 draws the portrait, then falls into mode 0's caption,
            // which in turn falls into the text panel of modes 2 and 3.
            case -1: {
                if (Input.portrait != null) {
                    // Anchor 0 places the portrait at (0, 300) and anchor 1 at (576, 236); any
                    // other anchor keeps its current position.
                    switch (Input.portrait.anchor) {
                        case 0: {
                            Input.portrait.setPosition(0, 300);
                            break;
                        }
                        case 1: {
                            Input.portrait.setPosition(576, 236);
                            break;
                        }
                    }
                    Input.portrait.paint(graphics);
                    Input.portrait.nextFrame();
                }
            }
            case 0: {
                if (!this.caption.equals("")) {
                    if (Input.portrait != null) {
                        // Anchor 0 pins the caption box to the right edge and anchor 1 to the
                        // left. Both boxes are caption length times charWidth plus 20 wide, with
                        // the text centred in them.
                        switch (Input.portrait.anchor) {
                            case 0: {
                                MenuScreen.getInstance().drawDialogBox(graphics, 640 - this.caption.length() * TextMetrics.charWidth - 10, 268, this.caption.length() * TextMetrics.charWidth + 20, 26, false);
                                Draw.drawString(graphics, this.caption, 640 - (this.caption.length() * TextMetrics.charWidth >> 1), 282 - TextMetrics.ascent, 17, 16777215);
                                break;
                            }
                            case 1: {
                                MenuScreen.getInstance().drawDialogBox(graphics, 0, 269, this.caption.length() * TextMetrics.charWidth + 20, 26, false);
                                Draw.drawString(graphics, this.caption, (this.caption.length() * TextMetrics.charWidth >> 1) + 10, 282 - TextMetrics.ascent, 17, 16777215);
                                break;
                            }
                        }
                    }
                    else {
                        // Without a portrait the caption sits in a coloured box at the left, a few
                        // pixels higher.
                        MenuScreen.getInstance().drawColorBox(graphics, 25, 0, 262, this.caption.length() * TextMetrics.charWidth + 20, 26);
                        Draw.drawString(graphics, this.caption, (this.caption.length() * TextMetrics.charWidth >> 1) + 10, 276 - TextMetrics.ascent, 17, 16777215);
                    }
                }
            }
            case 2:
            case 3: {
                for (int i = 0; i < 3; ++i) {
                    MenuScreen.uiTiles.draw(graphics, 40, 120 + i * 240, 360);
                }
                Draw.drawPanel(graphics, 0, 295, 640, 65, false);
                graphics.setColor(this.textColor);
                // k walks the text while j counts only drawn glyphs, so escapes take no cell.
                // Glyph n lands at column n % charsPerLine and row n / charsPerLine, with rows 25
                // pixels apart.
                for (int j = this.startPos, k = this.startPos; k < this.readPos; ++k) {
                    if (this.text[k] == '\\') {
                        this.lastColor = TextMetrics.colorForCode(this.text[k + 1], this.textColor);
                        graphics.setColor(this.lastColor);
                        k += 2;
                        // An escape at the very end leaves no character to draw.
                        if (k >= this.readPos) {
                            break;
                        }
                    }
                    graphics.drawChar(this.text[k], 15 + this.leftMargin + (j - this.startPos) % this.charsPerLine * TextMetrics.charWidth, 317 - TextMetrics.ascent + (j - this.startPos) / this.charsPerLine * 25, 20);
                    ++j;
                }
                // The green triangle under the panel appears only while waiting for advance,
                // during the visible half of the blink cycle.
                if (this.state == 1 && this.blinkTimer > 5) {
                    graphics.setColor(65280);
                    graphics.fillTriangle(320, 355, 315, 352, 325, 352);
                    break;
                }
                break;
            }
            case 1: {
                MenuScreen.getInstance().drawDialogBox(graphics, 22, 158, 596, 52, false);
                graphics.setColor(this.textColor);
                // Centring uses the full array length, escape characters included.
                for (int idx = 0; idx < this.text.length; ++idx) {
                    if (this.text[idx] == '\\') {
                        this.lastColor = TextMetrics.colorForCode(this.text[idx + 1], this.textColor);
                        graphics.setColor(this.lastColor);
                        idx += 2;
                    }
                    // Skips drawing when an escape was the last thing in the text.
                    if (idx < this.text.length) {
                        graphics.drawChar(this.text[idx], 320 - (TextMetrics.charWidth * this.text.length >> 1) + idx * TextMetrics.charWidth, 182 - TextMetrics.ascent, 20);
                    }
                }
                break;
            }
            case 4: {
                MenuScreen.getInstance().drawDialogBox(graphics, 0, 143, 640, 72, false);
                graphics.setColor(this.textColor);
                graphics.drawChars(this.text, 0, this.text.length, 320, 168 - TextMetrics.ascent, 17);
                graphics.drawChars(this.lineBuffer, 0, this.lineBuffer.length, 320, 192 - TextMetrics.ascent, 17);
                break;
            }
            case 5: {
                // Each full row above the last shifts the box up by ascent and adds lineHeight to
                // its height; 20 characters give two such rows.
                MenuScreen.getInstance().drawDialogBox(graphics, 206, 151 - (this.text.length - 1) / 9 * TextMetrics.ascent, 228, 56 + (this.text.length - 1) / 9 * TextMetrics.lineHeight, false);
                graphics.setColor(this.textColor);
                // Full rows of nine characters, then the remainder row
                for (int row = 0; row < (this.text.length - 1) / 9; ++row) {
                    // Copies nine characters into the nine-slot lineBuffer built by setText, then
                    // draws them centred on x 320 (HCENTER | TOP).
                    for (int col = row * 9; col < (row + 1) * 9; ++col) {
                        this.lineBuffer[col - row * 9] = this.text[col];
                    }
                    graphics.drawChars(this.lineBuffer, 0, this.lineBuffer.length, 320, 180 - TextMetrics.ascent - (this.text.length - 1) / 9 * TextMetrics.ascent + row * TextMetrics.lineHeight, 17);
                }
                // lastLine holds the final 1 to 9 characters, prepared by setText.
                graphics.drawChars(this.lastLine, 0, this.lastLine.length, 320, 180 - TextMetrics.ascent + (this.text.length - 1) / 9 * TextMetrics.ascent, 17);
                break;
            }
            case 6: {
                MenuScreen.getInstance().drawDialogBox(graphics, 233, 126, 174, 101, false);
                graphics.setColor(this.textColor);
                // Mode 6 ignores readPos and lays out every character in a grid 160 pixels wide.
                for (short idx = 0; idx < this.text.length; ++idx) {
                    graphics.drawChar(this.text[idx], 240 + this.leftMargin + idx % this.charsPerLine * TextMetrics.charWidth, 140 + idx / this.charsPerLine * TextMetrics.lineHeight, 20);
                }
                break;
            }
            case 7: {
                MenuScreen.getInstance().drawDialogBox(graphics, 0, 143, 640, 72, false);
                graphics.setColor(this.textColor);
                graphics.drawChars(this.text, 0, this.text.length, 320, 168 - TextMetrics.ascent, 17);
                graphics.setColor(this.accentColor);
                Draw.drawIcon(graphics, this.rubyOffsets, -1, 320, 192, 2);
                break;
            }
            case 9: {
                // Box height comes from panelHeight set by setPanel and is centred vertically on
                // 180.
                MenuScreen.getInstance().drawDialogBox(graphics, 232, 180 - (this.panelHeight >> 1) - 10, 176, this.panelHeight + 12, false);
                graphics.setColor(16777215);
                graphics.drawString("\u771f\u53ef\u60dc,\u672a\u80fd\u83b7\u5f97:", 320, 180 - (this.panelHeight >> 1) + 4, 17);
                // startPos here is the reward group index stored by setPanel. Icons go in two
                // columns 88 pixels apart: slot & 1 picks the column and slot >> 1 the row, each
                // row 13 pixels down. Slots [0] and [1] of each entry are tile arguments and [2]
                // is a count.
                for (byte slot = 0; slot < GameData.rewardIcons[this.startPos].length; ++slot) {
                    MenuScreen.getInstance().drawTileWithCount(graphics, GameData.rewardIcons[this.startPos][slot][0], GameData.rewardIcons[this.startPos][slot][1], 285 + 88 * (slot & 0x1), 180 - (this.panelHeight >> 1) + 6 + TextMetrics.lineHeight + (slot >> 1) * 13, GameData.rewardIcons[this.startPos][slot][2], 0);
                }
                break;
            }
            case 10: {
                MenuScreen.getInstance().drawDialogBox(graphics, 0, 143, 640, 72, false);
                graphics.setColor(this.textColor);
                graphics.drawChars(this.text, 0, this.text.length, 320, 168 - TextMetrics.ascent, 17);
                graphics.setColor(this.accentColor);
                Draw.drawIcon(graphics, this.rubyOffsets, -1, 320, 192, 2);
                graphics.setColor(this.textColor);
                graphics.drawChars(this.altText, 0, this.altText.length, 368, 183, 17);
                break;
            }
            case 11: {
                // Three rows around y 180: text above, icons and lastLine in the middle,
                // secondaryText below.
                MenuScreen.getInstance().drawDialogBox(graphics, 0, 180 - TextMetrics.lineHeight - TextMetrics.ascent - 5, 640, TextMetrics.lineHeight * 3 + 10, false);
                graphics.setColor(this.textColor);
                graphics.drawChars(this.text, 0, this.text.length, 320, 180 - TextMetrics.lineHeight - TextMetrics.ascent, 17);
                // lastLine sits left of centre, the left icon at centre, and the right icon with
                // rubyValue after it.
                graphics.drawChars(this.lastLine, 0, this.lastLine.length, 320 - TextMetrics.charWidth - 18, 180 - TextMetrics.ascent, 17);
                graphics.setColor(this.accentColor);
                Draw.drawIcon(graphics, this.leftRubyOffsets, -1, 320, 180, 2);
                Draw.drawIcon(graphics, this.rightRubyOffsets, -1, 320 + TextMetrics.charWidth + 18, 180, 2);
                Draw.drawNumber(graphics, this.rubyValue, 320 + TextMetrics.charWidth + 24, 178, 7, 3);
                graphics.setColor(this.textColor);
                graphics.drawChars(this.secondaryText, 0, this.secondaryText.length, 320, 180 - TextMetrics.ascent + TextMetrics.lineHeight, 17);
                break;
            }
        }
    }
    
    public final void advance() {
        // Does nothing unless Input.isPressed reports the given mask.
        if (Input.isPressed(4112)) {
            switch (this.state) {
                case 0: {
                    // Reveal the rest of the current page at once
                    do {
                        // Same step as render's state 0, repeated until a page boundary or the end
                        // of the text.
                        if (this.text[this.readPos] == '\\') {
                            this.readPos += 2;
                        }
                        if (++this.readPos >= this.text.length) {
                            this.readPos = this.text.length;
                        }
                    } while (++this.tickCount % this.pageChars != 0 && this.readPos != this.text.length);
                    this.state = 1;
                    break;
                }
                case 1: {
                    // Acknowledging the last page clears cancelPending; the page counters still
                    // move on.
                    if (this.readPos == this.text.length) {
                        Controller.cancelPending = false;
                    }
                    // The next page starts where this one stopped and keeps the colour last set by
                    // an escape.
                    this.startPos = this.readPos;
                    ++this.pageIndex;
                    this.textColor = this.lastColor;
                    this.state = 0;
                    break;
                }
            }
        }
    }
    
    /**
     * Shows the portrait registered for the given group and key and returns -1;
     * for group 0 the key is mapped to a dialogue mode instead.
     */
    public static byte lookupCode(final byte group, final byte key, final byte action) {
        // Group 0 never touches the portrait: keys 0, 1 and 2 give modes 2, 3 and 1, and any other
        // key gives 0.
        if (group == 0) {
            switch (key) {
                case 0: {
                    return 2;
                }
                case 1: {
                    return 3;
                }
                case 2: {
                    return 1;
                }
                default: {
                    return 0;
                }
            }
        }
        else {
            // Linear search where the first matching row wins. The portrait is reloaded from /f/
            // plus its id only when the id differs from the current one, so repeated lookups only
            // change action and anchor.
            for (int i = 0; i < DialogueView.resourceTable.length; ++i) {
                if (DialogueView.resourceTable[i][0] == group && DialogueView.resourceTable[i][1] == key) {
                    if (Input.portrait == null || Input.portrait.resourceId != DialogueView.resourceTable[i][2]) {
                        (Input.portrait = ResourceLoader.load("/f/" + DialogueView.resourceTable[i][2])).resourceId = (short)DialogueView.resourceTable[i][2];
                    }
                    Input.portrait.setAction(action);
                    Input.portrait.anchor = DialogueView.resourceTable[i][3];
                    return -1;
                }
            }
            // With no match the portrait stays as it was.
            return 0;
        }
    }
    
    public final void setText(final int type, final char[] text) {
        int displayMode = type;
        // Type 12 is shown like type 3 but starts with the text already revealed
        if (displayMode == 12) {
            displayMode = 3;
        }
        this.mode = (byte)displayMode;
        // Red for mode 2, yellow for mode 3, white for the rest.
        switch (displayMode) {
            case 2: {
                this.textColor = 16711680;
                break;
            }
            case 3: {
                this.textColor = 16776960;
                break;
            }
            default: {
                this.textColor = 16777215;
                break;
            }
            case 5: {
                this.textColor = 16777215;
                this.lineBuffer = new char[9];
                // Splits off the remainder row. With 20 characters, (20-1)/9 = 2 full rows take
                // 18, leaving 2 in lastLine; with 18 there is 1 full row and 9 left over, so
                // lastLine is never empty.
                this.lastLine = new char[text.length - (text.length - 1) / 9 * 9];
                for (int i = 0; i < this.lastLine.length; ++i) {
                    this.lastLine[i] = text[i + (text.length - 1) / 9 * 9];
                }
                break;
            }
            case 6: {
                // Mode 6 starts in state 1 with everything visible and returns early, so startPos,
                // lastColor and the 610-pixel layout below are not reset.
                this.textColor = 16777215;
                this.text = text;
                this.state = 1;
                this.pageIndex = 0;
                this.readPos = 0;
                this.blinkTimer = 0;
                this.tickCount = 0;
                this.charsPerLine = 160 / TextMetrics.charWidth;
                this.leftMargin = 160 - TextMetrics.charWidth * this.charsPerLine >> 1;
                this.pageChars = this.charsPerLine << 1;
                Controller.cancelPending = true;
                return;
            }
        }
        this.text = text;
        this.lastColor = this.textColor;
        this.tickCount = 0;
        this.pageIndex = 0;
        this.readPos = 0;
        this.startPos = 0;
        this.state = 0;
        this.blinkTimer = 0;
        // With charWidth 20 this gives 30 characters per line, leftMargin (610 - 600) >> 1 = 5 and
        // pageChars 60.
        this.charsPerLine = 610 / TextMetrics.charWidth;
        this.leftMargin = 610 - TextMetrics.charWidth * this.charsPerLine >> 1;
        this.pageChars = this.charsPerLine << 1;
        Controller.cancelPending = true;
        // Starting one short of the end makes the next render reveal the last character and reach
        // state 1, so the whole text appears within one frame.
        if (type == 12) {
            this.readPos = this.text.length - 1;
        }
    }
    
    public final void setPanel(final int startPos) {
        this.mode = 9;
        this.state = 1;
        // Two icons per row at 14 pixels each, plus a heading and padding: 3 icons give (4 >> 1) *
        // 14 = 28, plus lineHeight, plus 22.
        this.panelHeight = (GameData.rewardIcons[startPos].length + 1 >> 1) * 14 + TextMetrics.lineHeight + 22;
        this.startPos = startPos;
        Controller.cancelPending = true;
    }
    
    public final void setTextWithCaption(final int type, final char[] text, final String caption) {
        // Only this method assigns caption, so it stays in place for later setText calls until
        // replaced.
        this.caption = caption;
        this.setText(type, text);
    }
    
    public final void setRubyText(final char[] text, final short[] rubyOffsets, final int unused) {
        // Unlike setText, this leaves leftMargin, startPos and tickCount as they were; mode 7
        // draws the whole text regardless of readPos.
        this.mode = 7;
        this.pageIndex = 0;
        this.readPos = 0;
        this.state = 0;
        this.blinkTimer = 0;
        this.text = text;
        this.rubyOffsets = rubyOffsets;
        this.textColor = 16777215;
        this.lastColor = 16777215;
        this.accentColor = 16711680;
        this.charsPerLine = 610 / TextMetrics.charWidth;
        this.pageChars = this.charsPerLine << 1;
        Controller.cancelPending = true;
    }
    
    /**
     * Same as setRubyText, but the accent colour comes from the caller and altText is drawn beside
     * the icons.
     */
    public final void setAltRuby(final char[] text, final short[] rubyOffsets, final char[] altText, final int accentColor) {
        this.mode = 10;
        this.pageIndex = 0;
        this.readPos = 0;
        this.state = 0;
        this.blinkTimer = 0;
        this.text = text;
        this.rubyOffsets = rubyOffsets;
        this.altText = altText;
        this.textColor = 16777215;
        this.lastColor = 16777215;
        this.accentColor = accentColor;
        this.charsPerLine = 610 / TextMetrics.charWidth;
        this.pageChars = this.charsPerLine << 1;
        Controller.cancelPending = true;
    }
    
    public final void setDoubleRuby(final char[] text, final char[] lastLine, final short[] leftRubyOffsets, final short[] rightRubyOffsets, final int rubyValue, final char[] secondaryText) {
        this.mode = 11;
        this.pageIndex = 0;
        this.readPos = 0;
        this.state = 0;
        this.blinkTimer = 0;
        this.text = text;
        this.lastLine = lastLine;
        this.leftRubyOffsets = leftRubyOffsets;
        this.rightRubyOffsets = rightRubyOffsets;
        this.rubyValue = rubyValue;
        this.secondaryText = secondaryText;
        this.textColor = 16777215;
        this.lastColor = 16777215;
        this.accentColor = 16711680;
        this.charsPerLine = 610 / TextMetrics.charWidth;
        this.pageChars = this.charsPerLine << 1;
        Controller.cancelPending = true;
    }
    
    public final void setLines(final char[] text, final char[] lineBuffer) {
        this.mode = 4;
        this.pageIndex = 0;
        this.readPos = 0;
        this.state = 0;
        this.blinkTimer = 0;
        this.text = text;
        this.lineBuffer = lineBuffer;
        this.textColor = 16777215;
        this.lastColor = 16777215;
        this.charsPerLine = 610 / TextMetrics.charWidth;
        this.pageChars = this.charsPerLine << 1;
        Controller.cancelPending = true;
    }
    
    /**
     * Leaves the dialogue state alone; the banner runs alongside it while Controller.titleActive
     * stays set.
     */
    public final void setTitle(final String nameTop, final String nameBottom, final int fadeStep, final int titleMode) {
        this.titleColor = 16777215;
        this.nameTop = nameTop;
        this.nameBottom = nameBottom;
        this.fadeStep = fadeStep;
        this.titleMode = titleMode;
        Controller.titleActive = true;
    }
    
    public final void renderTitle(final Graphics graphics) {
        switch (this.titleMode) {
            case 0: {
                // Box eight characters wide, centred on x 320.
                MenuScreen.getInstance().drawColorBox(graphics, 26, 320 - (TextMetrics.charWidth << 2), 11, TextMetrics.charWidth << 3, 30);
                graphics.setColor(this.titleColor);
                graphics.drawString(this.nameTop, 320, 26 - TextMetrics.ascent, 17);
                break;
            }
            case 1: {
                graphics.setColor(0);
                graphics.drawLine(320 - (TextMetrics.charWidth << 2), 60, 320 + (TextMetrics.charWidth << 2), 60);
                graphics.drawLine(320 - (TextMetrics.charWidth << 2), 61, 320 + (TextMetrics.charWidth << 2), 61);
                // The two names slide apart from the centre line, each clipped to its half
                graphics.setClip(0, 0, 640, 60);
                // The slide factor is min(20, 40 - fadeStep) / 20. At fadeStep 40 each name is
                // offset a full line height toward the centre line, at 30 by half, and from 20
                // down it sits in its final place 4 pixels from the line.
                Draw.drawText(graphics, this.nameTop, 320, 60 + TextMetrics.lineHeight - 4 - TextMetrics.lineHeight * ((40 - this.fadeStep > 20) ? 20 : (40 - this.fadeStep)) / 20, 33, 3083577, 13511234);
                graphics.setClip(0, 60, 640, 60);
                Draw.drawText(graphics, this.nameBottom, 320, 60 - TextMetrics.lineHeight + 4 + TextMetrics.lineHeight * ((40 - this.fadeStep > 20) ? 20 : (40 - this.fadeStep)) / 20, 17, 3083577, 13511234);
                graphics.setClip(0, 0, 640, 360);
                break;
            }
        }
        // Counts down once per call; when it drops below zero it is held at 0 and titleActive is
        // cleared, ending the banner.
        if (--this.fadeStep < 0) {
            this.fadeStep = 0;
            Controller.titleActive = false;
        }
    }
}
